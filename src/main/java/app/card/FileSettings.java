package app.card;

/**
 * FileSettings For Desfire Card.
 */
public class FileSettings
{
    /** The file no. */
    public byte fileNo = 0x00;

    /** The name. */
    public String name = "";

    /** The record size. */
    public int recordSize = 1;

    /** The record count. */
    public int recordCount = 1;

    /** The file type. */
    public FileType fileType = FileType.STANDARD_DATA_FILE;

    /** The upper limit. */
    public int upperLimit = 1000;

    /** The lower limit. */
    public int lowerLimit = 0;

    /** The enabled. */
    public boolean enabled = true;
}
