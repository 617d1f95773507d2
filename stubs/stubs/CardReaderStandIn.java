package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Stand-in for the card reader device, over an RFCOMM socket and over the BLE serial service. It
 * takes the reader's frames (a 10-byte header: 6F with the APDU that follows, 72 abort) and
 * answers them (80 with data, 81 status). It answers its own
 * commands (F0 8A sub-application parameters, F0 B1 card slot, F0 D4 display text) and hands
 * other APDUs to the card in the selected slot; with no card there it answers 6F 00.
 */
public class CardReaderStandIn extends GattSerial {

    /** A card in one of the reader's slots: takes an APDU, answers data and SW1 SW2. */
    public interface Card {
        byte[] transmit(byte[] apdu);
    }

    public static final int CONTACT = 2, CONTACTLESS = 3;

    public final String address;
    public final String name;
    /** Whether it answers connects to its serial service record; else only to its channel. */
    public boolean serviceRecord = true;
    public int channel = 5;
    /** The sub-application parameter block: command format F0E8A6EB, no extra entries. */
    public byte[] subAppParams = subAppParams();
    public final Card[] slots = new Card[4];
    public volatile int selectedSlot;
    public volatile String display = "";
    public volatile byte[] lastApdu;

    public CardReaderStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    private static byte[] subAppParams() {
        byte[] params = new byte[32];
        System.arraycopy(new byte[]{(byte) 0xF0, (byte) 0xE8, (byte) 0xA6, (byte) 0xEB}, 0, params, 4, 4);
        Arrays.fill(params, 11, 27, (byte) 0xFF);
        params[31] = 1;
        return params;
    }

    /** Whether a connect to RFCOMM channel port (0: by service UUID) is answered. */
    public boolean accepts(int port) {
        return port > 0 ? port == channel : serviceRecord;
    }

    private final ByteArrayOutputStream fromCentral = new ByteArrayOutputStream();
    /** Over BLE: whether each reply comes after a time-extension frame (80 .. 80 at byte 7). */
    public volatile boolean keepAlive;
    /** Over BLE: the most data bytes in one reply frame (0: no limit); a longer reply is chained. */
    public volatile int maxFrameData;
    private byte[] chainRest;

    /**
     * Over the BLE serial service each reply is a data frame; an abort's status frame goes inside
     * one. A chained reply's next frame is asked for with an empty 72 frame.
     */
    @Override
    synchronized void written(byte[] piece) {
        fromCentral.write(piece, 0, piece.length);
        byte[] frame;
        while ((frame = nextFrame(fromCentral)) != null) {
            byte[] reply;
            if (chainRest != null && frame[0] == 0x72) {
                reply = nextPart(chainRest, false);
            } else {
                reply = answer(frame);
                if (reply[0] != (byte) 0x80) {
                    reply = dataFrame(reply);
                } else if (maxFrameData > 0 && reply.length - 10 > maxFrameData) {
                    reply = nextPart(Arrays.copyOfRange(reply, 10, reply.length), true);
                }
            }
            if (keepAlive) {
                byte[] withTimeExtension = Arrays.copyOf(new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0, 0}, 10 + reply.length);
                System.arraycopy(reply, 0, withTimeExtension, 10, reply.length);
                reply = withTimeExtension;
            }
            notify(reply);
        }
    }

    /** One frame of a chained reply; byte 9 is 1 for the first, 3 for a middle one, 2 for the last. */
    private byte[] nextPart(byte[] data, boolean first) {
        int n = Math.min(maxFrameData, data.length);
        chainRest = n < data.length ? Arrays.copyOfRange(data, n, data.length) : null;
        byte[] part = dataFrame(Arrays.copyOf(data, n));
        part[9] = (byte) (first ? 1 : chainRest != null ? 3 : 2);
        return part;
    }

    /** Serves one connection until the input ends or the thread is interrupted. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int n;
            try {
                n = fromApp.read(buffer);
            } catch (InterruptedIOException e) {
                return;
            } catch (IOException e) {
                // the app's writing thread ended; the next write comes from another thread
                continue;
            }
            if (n < 0) {
                break;
            }
            pending.write(buffer, 0, n);
            byte[] frame;
            while ((frame = nextFrame(pending)) != null) {
                try {
                    toApp.write(answer(frame));
                    toApp.flush();
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    static byte[] nextFrame(ByteArrayOutputStream pending) {
        byte[] bytes = pending.toByteArray();
        if (bytes.length < 10) {
            return null;
        }
        int length = bytes[0] == 0x6F ? (bytes[1] & 0xFF) | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF) << 16 : 0;
        if (bytes.length < 10 + length) {
            return null;
        }
        pending.reset();
        pending.write(bytes, 10 + length, bytes.length - 10 - length);
        return Arrays.copyOf(bytes, 10 + length);
    }

    /**
     * The reply frame to one request frame. An empty 6F frame asks for the slot status: byte 7 of
     * the reply is 1 with a card in the reader, 2 without.
     */
    public byte[] answer(byte[] frame) {
        if (frame[0] == 0x6F && frame.length == 10) {
            byte[] status = dataFrame(new byte[0]);
            status[7] = 2;
            for (Card card : slots) {
                if (card != null) {
                    status[7] = 1;
                }
            }
            return status;
        }
        if (frame[0] != 0x6F) {
            byte[] status = new byte[10];
            status[0] = (byte) 0x81;
            return status;
        }
        return dataFrame(command(Arrays.copyOfRange(frame, 10, frame.length)));
    }

    private static byte[] dataFrame(byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) 0x80;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }

    byte[] command(byte[] apdu) {
        lastApdu = apdu;
        if (apdu.length >= 4 && apdu[0] == (byte) 0xF0) {
            switch (apdu[1] & 0xFF) {
                case 0x8A:
                    return apdu[2] == 1 ? withOk(subAppParams) : sw(0x6A, 0x86);
                case 0xB1:
                    int slot = apdu[3];
                    if (slot < 0 || slot >= slots.length || slots[slot] == null) {
                        return sw(0x6A, 0x82);
                    }
                    selectedSlot = slot;
                    return sw(0x90, 0x00);
                case 0xD4:
                    display = apdu[3] == 1 && apdu.length > 5
                            ? new String(apdu, 5, apdu[4] & 0xFF, Charset.forName("GBK")) : "";
                    return sw(0x90, 0x00);
                default:
                    return sw(0x6D, 0x00);
            }
        }
        Card card = selectedSlot > 0 ? slots[selectedSlot] : null;
        return card == null ? sw(0x6F, 0x00) : card.transmit(apdu);
    }

    private static byte[] withOk(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }
}
