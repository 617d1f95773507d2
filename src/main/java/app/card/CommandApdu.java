/*
 * Holds the parts of one command APDU as raw bytes and renders them for logs. The output shows
 * each header byte and Le as two hex digits, then an Lc derived from the data length, and the data
 * in hex when present.
 */
package app.card;

public class CommandApdu
{
    public byte cla;
    public byte ins;
    public byte p1;
    public byte p2;
    public byte[] data;
    public byte le;

    public CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le)
    {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
        this.le = le;
    }

    @Override
    public String toString()
    {
        try {

            String fmt;
            String datahex = "";
            byte lc = 0;
            if (this.data != null)
            {
                datahex = "Data=" + CardCrypto.bytesToHex(this.data);
                // Lc is the data length cut to one byte. For example, 300 bytes print as 2C, and
                // no data prints 00.
                lc = (byte)this.data.length;
            }
            fmt = "=>CMD: Class=%1$02X Ins=%2$02X P1=%3$02X P2=%4$02X Le=%5$02X Lc=%6$02X ";
            String str = String.format(fmt, cla, this.ins, p1, p2, le, lc);
            if (this.data != null)
                str += datahex;
            return str;
        }
        catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
