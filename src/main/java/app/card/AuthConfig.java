package app.card;

/**
 * The flags of a card's CardInfo file: which parts have been saved to it, and whether it is
 * valid (false by default).
 */
public class AuthConfig
{
    public AuthMode authMode = AuthMode.None;
    public String label = "";
    public boolean hasText = false;
    public boolean hasPin = false;
    public boolean hasFingerprint = false;
    public boolean hasPhoto = false;
    public boolean valid;
}
