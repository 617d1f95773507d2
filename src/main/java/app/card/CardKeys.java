package app.card;

/**
 * Keys, application ids and counters start as zeroed fixed-size arrays; uid stays null until
 * assigned.
 */
public class CardKeys
{
    public byte[] uid;
    public byte[] keyA = new byte[16];
    public byte[] keyB = new byte[16];
    public byte[] keyC = new byte[16];
    public byte[] keyD = new byte[16];
    public byte[] keyE = new byte[16];
    public byte[] keyF = new byte[16];
    public byte[] appId = new byte[3];
    public byte[] masterAppId = new byte[3];
    public byte[] counter3 = new byte[3];
    public byte version = 0;
}
