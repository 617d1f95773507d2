package app.card;

/**
 * App Info Class For Report User.
 */
public class AppInfo
{
    public byte[] appId;
    public String uidHex = "";
    public int memorySize = 0;
    /**
     * DesfireSession.loadCardInfo clamps freeMemory so it never exceeds memorySize.
     */
    public int freeMemory = 0;
    public String versionName = "";
}
