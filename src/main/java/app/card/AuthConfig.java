package app.card;

/**
 * Authentication flags for one card; valid defaults to false.
 */
public class AuthConfig
{
    public AuthMode authMode = AuthMode.None;
    public String label = "";
    public boolean pinRequired = false;
    public boolean fingerEnabled = false;
    public boolean pinEnabled = false;
    public boolean fingerRequired = false;
    public boolean valid;
}
