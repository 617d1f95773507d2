package stubs;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for a card reader plugged into the headset jack. It hears what the app plays on its
 * AudioTrack (Track, the shadow named in robolectric.properties, takes the samples of each write)
 * and reads the request from the tones as they are written: a level per half symbol, every
 * symbol flips at its middle, bit 0 also at its start, bytes LSB first; a constant span and a 0
 * symbol open each group of up to 4 bytes, three constant spans end the frame. It checks the
 * CRC (reflected 0x8408, from FFFF, low byte first), answers, and plays the reply at the rate it
 * heard into what the app's AudioRecord reads, as the app's decoder takes it: a sync x x -x x
 * opening each group of 4 bytes, a stop x x x -x after the last, x being the opposite of the
 * last level. A request that starts FF seq gets a reply that starts with the same two bytes;
 * the same such request heard again (the app's resend) gets the same reply again. It answers the
 * type query FE 01 01 03 00 with its type (tag 1), the link test F0 C3 with its data and 90 00,
 * and every other command as CardReaderStandIn does. What the app reads is paced at 44100
 * samples a second, as a microphone gives them.
 */
public class AudioJackReader extends CardReaderStandIn {

    private static final int RATE = 44100;
    private static final byte[] TYPE_QUERY = {(byte) 0xFE, 1, 1, 3, 0};
    private static final int PREAMBLE = 32, TAIL = 8;
    private static volatile AudioJackReader plugged;

    public final String type;
    /** When set, the next reply goes out with a wrong CRC (a resend gets it right). */
    public volatile boolean corruptNextReply;
    private byte[] lastRequest;
    private byte[] lastReply;
    private short[] playing = new short[0];
    private int playingPosition;

    public AudioJackReader(String type) {
        super("", "Audio reader " + type);
        this.type = type;
    }

    /** What the app's AudioRecord reads: the reply being played, else silence. */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            try {
                Thread.sleep(size * 1000L / RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Arrays.fill(buffer, offset, offset + size, (short) 0);
            AudioJackReader reader = plugged;
            if (reader != null) {
                reader.play(buffer, offset, size);
            }
            return size;
        }
    };

    /** Plugs the reader into the jack: it hears the app's track and feeds its recorder. */
    public static void plug(AudioJackReader reader) {
        plugged = reader;
        ShadowAudioRecord.setSourceProvider(record -> MICROPHONE);
    }

    public static void unplug() {
        plugged = null;
    }

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] audioData, int offset, int size, int format, boolean isBlocking) {
            AudioJackReader reader = plugged;
            if (reader != null) {
                reader.heard(Arrays.copyOfRange(audioData, offset, offset + size));
            }
            return size;
        }
    }

    private synchronized void play(short[] buffer, int offset, int size) {
        int n = Math.min(size, playing.length - playingPosition);
        System.arraycopy(playing, playingPosition, buffer, offset, n);
        playingPosition += n;
    }

    /** One transmission of the app: its request is answered when it is whole and its CRC holds. */
    synchronized void heard(short[] samples) {
        int start = 0;
        while (start < samples.length && samples[start] == 0) {
            start++;
        }
        int halfSpan = start;
        while (halfSpan < samples.length && samples[halfSpan] == samples[start]) {
            halfSpan++;
        }
        halfSpan -= start;
        byte[] frame = halfSpan == 0 ? null : demodulate(samples, start, halfSpan);
        if (frame == null || frame.length < 3 || crc(frame, frame.length - 2) != (frame[frame.length - 2] & 0xFF
                | (frame[frame.length - 1] & 0xFF) << 8)) {
            return;
        }
        boolean prefixed = frame[0] == (byte) 0xFF;
        if (!prefixed || !Arrays.equals(frame, lastRequest)) {
            int header = prefixed ? 2 : 0;
            byte[] answer = command(Arrays.copyOfRange(frame, header, frame.length - 2));
            byte[] reply = Arrays.copyOf(frame, header + answer.length + 2);
            System.arraycopy(answer, 0, reply, header, answer.length);
            int crc = crc(reply, reply.length - 2);
            reply[reply.length - 2] = (byte) crc;
            reply[reply.length - 1] = (byte) (crc >> 8);
            lastRequest = frame;
            lastReply = reply;
        }
        byte[] reply = lastReply.clone();
        if (corruptNextReply) {
            corruptNextReply = false;
            reply[reply.length - 1] ^= 1;
        }
        playing = modulate(reply, halfSpan);
        playingPosition = 0;
    }

    /**
     * The most bytes in one reply chunk (0: no limit). A longer reply goes out in chunks; each but
     * the last ends with the next chunk's index (high, low) and 88 81, and F0 80 00 00 index asks
     * for that chunk.
     */
    public volatile int maxChunk;
    private byte[] chunked;

    private byte[] chunk(int index) {
        int from = index * maxChunk;
        if (from + maxChunk >= chunked.length) {
            byte[] last = Arrays.copyOfRange(chunked, from, chunked.length);
            chunked = null;
            return last;
        }
        byte[] part = Arrays.copyOfRange(chunked, from, from + maxChunk + 4);
        part[maxChunk] = (byte) ((index + 1) >> 8);
        part[maxChunk + 1] = (byte) (index + 1);
        part[maxChunk + 2] = (byte) 0x88;
        part[maxChunk + 3] = (byte) 0x81;
        return part;
    }

    @Override
    byte[] command(byte[] apdu) {
        if (chunked != null && apdu.length == 5 && apdu[0] == (byte) 0xF0 && apdu[1] == (byte) 0x80) {
            return chunk(apdu[4] & 0xFF);
        }
        byte[] reply = answerWhole(apdu);
        if (maxChunk == 0 || reply.length <= maxChunk) {
            return reply;
        }
        chunked = reply;
        return chunk(0);
    }

    private byte[] answerWhole(byte[] apdu) {
        if (Arrays.equals(apdu, TYPE_QUERY)) {
            byte[] value = type.getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[value.length + 4];
            reply[0] = 1;
            reply[1] = (byte) value.length;
            System.arraycopy(value, 0, reply, 2, value.length);
            reply[reply.length - 2] = (byte) 0x90;
            return reply;
        }
        if (apdu.length >= 5 && apdu[0] == (byte) 0xF0 && apdu[1] == (byte) 0xC3) {
            byte[] echo = Arrays.copyOfRange(apdu, 5, apdu.length + 2);
            echo[echo.length - 2] = (byte) 0x90;
            return echo;
        }
        return super.command(apdu);
    }

    /** The bytes of the frame in samples from start, or null when its end mark is not there. */
    private static byte[] demodulate(short[] samples, int start, int halfSpan) {
        int[] levels = new int[(samples.length - start) / halfSpan + 1];
        int count = 0;
        for (int i = start; i < samples.length && samples[i] != 0; ) {
            int end = i;
            while (end < samples.length && samples[end] == samples[i]) {
                end++;
            }
            for (int n = Math.round((end - i) / (float) halfSpan); n > 0; n--) {
                levels[count++] = Integer.signum(samples[i]);
            }
            i = end;
        }
        int p = 1;
        while (p + 1 < count && levels[p] != levels[p + 1]) {
            p++;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int bits = 0, value = 0;
        for (; p + 3 < count; ) {
            if (levels[p] != levels[p + 1]) {
                value |= (levels[p] == levels[p - 1] ? 1 : 0) << bits;
                p += 2;
                if (++bits == 8) {
                    bytes.write(value);
                    bits = 0;
                    value = 0;
                }
            } else if (levels[p + 2] != levels[p + 3]) {
                p += 4;
            } else {
                return bytes.toByteArray();
            }
        }
        return null;
    }

    private static short[] modulate(byte[] data, int halfSpan) {
        int[] levels = new int[PREAMBLE + (data.length + 3) / 4 * 4 + data.length * 16 + 4 + TAIL];
        int n = 0;
        for (; n < PREAMBLE; n++) {
            levels[n] = n % 2 == 0 ? 1 : -1;
        }
        for (int i = 0; i < data.length; i++) {
            if (i % 4 == 0) {
                int x = -levels[n - 1];
                levels[n++] = x;
                levels[n++] = x;
                levels[n++] = -x;
                levels[n++] = x;
            }
            for (int bit = 0; bit < 8; bit++) {
                int x = (data[i] >> bit & 1) == 1 ? levels[n - 1] : -levels[n - 1];
                levels[n++] = x;
                levels[n++] = -x;
            }
        }
        int x = -levels[n - 1];
        levels[n++] = x;
        levels[n++] = x;
        levels[n++] = x;
        levels[n++] = -x;
        while (n < levels.length) {
            levels[n] = -levels[n - 1];
            n++;
        }
        short[] samples = new short[levels.length * halfSpan];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = levels[i / halfSpan] > 0 ? (short) 16383 : (short) -16384;
        }
        return samples;
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
