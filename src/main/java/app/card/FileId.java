package app.card;

/**
 * The enum FileId.
 */
public enum FileId
{
    /** The card info. */
    CardInfo((byte)0x00),
    /** The pin. */
    PIN((byte)0x01),
    /** The text1. */
    Text1((byte)0x02),
    /** The text2. */
    Text2((byte)0x03),
    /** The finger print. */
    FingerPrint((byte)0x04),
    /** The photo. */
    Photo((byte)0x05),
    /** The balance1. */
    Balance1((byte)0x06),
    /** The balance2. */
    Balance2((byte)0x07),
    /** The balance3. */
    Balance3((byte)0x08);

	public final byte code;

	/**
	 * The Constructor.
	 */
	FileId(byte code)
	{
		this.code = code;
	}

    /**
     * Convert to code.
     *
     * @return the code as a decimal string
     */
    @Override
    public String toString(){
		// Returns the code in decimal, e.g. Photo gives "5", so use name() where the constant's
		// label is wanted.
		return String.valueOf(code);
	}
}
