package protocol.frame;

import java.util.ArrayList;

public class PacketParser {
    public byte[] tags;

    public PacketParser(byte[] tags) {
        this.tags = tags;
    }

    public Packet[] parse(byte[] data) {
        ArrayList<Packet> arrayList = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            byte tag = data[i];
            int tagIndex = i;
            for (int t = 0; t < this.tags.length; t++) {
                if (tag == this.tags[t]) {
                    // Tag byte is followed by a one-byte length and the value
                    i++;
                    int length = data[i] & 0xFF;
                    byte[] value = new byte[length];
                    int start = i + 1;
                    System.arraycopy(data, start, value, 0, length);
                    Packet packet = new Packet();
                    packet.data = value;
                    arrayList.add(packet);
                    i = start + length;
                }
            }
            // A tag that matches none is skipped with its length and value.
            if (i == tagIndex) {
                i += 2 + (data[i + 1] & 0xFF);
            }
        }
        return arrayList.toArray(new Packet[0]);
    }
}
