/*
 * Groups six 16-byte key arrays, several fixed-size byte arrays named for blocks, a MAC, CRCs, a
 * buffer and an IV, and key number 3, a key setting and two flags, all preset when created.
 */
package app.card;

public class SessionKeys
{
    //DesFire
    public byte[] key1 = new byte[16];
    public byte[] key2 = new byte[16];
    public byte[] key3 = new byte[16];
    public byte[] key4 = new byte[16];
    public byte[] key5 = new byte[16];
    public byte[] key6 = new byte[16];

    public byte[] block1 = new byte[8];
    public byte[] block2 = new byte[8];
    public byte[] mac = new byte[6];
    public byte[] block3 = new byte[8];
    public byte[] block4 = new byte[8];
    public byte[] buffer = new byte[10];
    public byte[] crc1 = new byte[2];
    public byte[] crc2 = new byte[2];
    public byte[] iv = new byte[8];

    public byte keyNo = (byte)3;
    public byte keySetting = (byte)0;
    public boolean valid = false;
    public boolean changed = false;
}
