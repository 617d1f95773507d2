/*
 * Splits a reader reply into data and the two trailing status bytes, or builds a reply from a
 * status word. It also prints the status as four hex digits.
 */
package app.card;

public class ResponseApdu
{
    public byte[] data = null;
    public short statusWord;
    public byte sw1;
    public byte sw2;

    public ResponseApdu(short statusWord, byte[] data)
    {
        this.data = data;
        this.statusWord = statusWord;
        this.sw1 = (byte)(statusWord >> 8);
        this.sw2 = (byte)(statusWord & 0xFF);
    }

    /**
     * From raw bytes, data receives everything before the last two bytes. Two or fewer bytes leave
     * data null, one byte leaves sw1 zero, and an empty array throws when reading sw2.
     */
    public ResponseApdu(byte[] data)
    {
        if (data.length > 2)
        {
            this.data = new byte[data.length - 2];
            System.arraycopy(data, 0, this.data, 0, this.data.length);
        }
        if (data.length > 1)
            this.sw1 = data[data.length - 2];
        this.sw2 = data[data.length - 1];
        // sw1 is signed, so 90 00 gives the bit pattern 0x9000, which is a negative short.
        this.statusWord = (short)((this.sw1 << 8) + (this.sw2 & 0xFF));
    }

    public String formatStatus()
    {
        String status = String.format("%1$02X%2$02X",sw1, sw2);
        return status;
    }

    @Override
    public String toString()
    {
        try {

            String str = "Status: " + formatStatus();
            if (this.data != null)
                str += " Data: " + CardCrypto.bytesToHex(this.data);

            return str;
        }
        catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
