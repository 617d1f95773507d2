package app.card;

/**
 * The enum FileType.
 */
public enum FileType
{
    /** The standard data file. */
    STANDARD_DATA_FILE,
    /** The backup data file. */
    BACKUP_DATA_FILE,
    /** The value file. */
    VALUE_FILE,
    /** The linear record file. */
    LINEAR_RECORD_FILE,
    /** The cyclic record file. */
    CYCLIC_RECORD_FILE
}
