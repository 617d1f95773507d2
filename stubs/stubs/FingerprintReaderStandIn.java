package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the BLE fingerprint reader, on the GATT serial service. Requests and replies are
 * a 12-byte header (command D0, sub-command, data length, status, checksum) and data. Enroll
 * (sub-command 1) takes the finger on the sensor, reports progress (status 1) and answers a grey
 * image of 126 x 165 and the finger's template (status 0); verify (sub-command 2) compares the
 * finger with the templates it is sent (status 0 match, 1 no match). With no finger on the sensor
 * it answers status 2.
 */
public class FingerprintReaderStandIn extends GattSerial {

    public static final int IMAGE_SIZE = 0x05136;
    public static final int TEMPLATE_SIZE = 256;

    public final String address;
    public final String name;
    /** The finger on the sensor; empty for none. */
    public volatile String finger = "";

    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ExecutorService sensor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "fingerprint reader");
        thread.setDaemon(true);
        return thread;
    });

    public FingerprintReaderStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** One written piece; a whole request goes to the sensor. */
    @Override
    synchronized void written(byte[] piece) {
        request.write(piece, 0, piece.length);
        byte[] bytes = request.toByteArray();
        if (bytes.length < 12) {
            return;
        }
        int length = (bytes[6] & 0xFF) | (bytes[7] & 0xFF) << 8;
        if (bytes.length >= 12 + length) {
            request.reset();
            byte[] packet = Arrays.copyOf(bytes, 12 + length);
            sensor.execute(() -> handle(packet));
        }
    }

    private void handle(byte[] packet) {
        int command = packet[1];
        if (packet[0] != (byte) 0xD0 || command < 1 || command > 2) {
            reply(command, 0xFF, new byte[0]);
        } else if (finger.isEmpty()) {
            reply(command, 2, new byte[0]);
        } else if (command == 1) {
            for (int percent = 25; percent < 100; percent += 25) {
                reply(1, 1, new byte[]{(byte) percent});
            }
            byte[] image = new byte[IMAGE_SIZE];
            for (int i = 0; i < image.length; i++) {
                image[i] = (byte) (0x60 + (i % 126 + i / 126) % 8 * 16);
            }
            byte[] template = template();
            byte[] data = Arrays.copyOf(image, IMAGE_SIZE + TEMPLATE_SIZE);
            System.arraycopy(template, 0, data, IMAGE_SIZE, TEMPLATE_SIZE);
            reply(1, 0, data);
        } else {
            boolean match = false;
            for (int i = 12; i + TEMPLATE_SIZE <= packet.length; i += TEMPLATE_SIZE) {
                match |= Arrays.equals(Arrays.copyOfRange(packet, i, i + TEMPLATE_SIZE), template());
            }
            reply(2, match ? 0 : 1, new byte[0]);
        }
    }

    /** The template of the finger on the sensor. */
    private byte[] template() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(finger.getBytes(StandardCharsets.UTF_8));
            byte[] template = new byte[TEMPLATE_SIZE];
            for (int i = 0; i < template.length; i++) {
                template[i] = digest[i % digest.length];
            }
            return template;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends header and data as notifications of 20 bytes. */
    private void reply(int command, int status, byte[] data) {
        byte[] packet = new byte[12 + data.length];
        packet[0] = (byte) 0xD0;
        packet[1] = (byte) command;
        packet[6] = (byte) data.length;
        packet[7] = (byte) (data.length >> 8);
        packet[10] = (byte) status;
        for (int i = 0; i < 11; i++) {
            packet[11] += packet[i];
        }
        System.arraycopy(data, 0, packet, 12, data.length);
        notify(packet);
    }
}
