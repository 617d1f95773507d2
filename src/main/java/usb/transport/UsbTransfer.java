/*
 * Sends command frames to a USB device over bulk endpoints and returns the byte count written to
 * the caller's response array, or a negative status. transceiveRaw and exchange share one path:
 * choose the frame, find the bulk endpoints of interface 0, claim it, write through bulkWrite, and
 * wait for one queued 1024-byte read. They then decode the reply header, polling again while the
 * device reports busy. request sends one fixed command through transceiveRaw.
 */
package usb.transport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import usb.hex.CommandFrame;
import usb.hex.HexUtil;

import java.nio.ByteBuffer;

public class UsbTransfer {
    /**
     * Set by each synchronized entry point before any transfer; bulkWrite and the busy loop use
     * it.
     */
    public static long timeout;

    /**
     * Returns the payload length, or 10 when the reply's first byte is 0x81. Otherwise it returns
     * -7 for no connection, -2 for a short write, -6 when another request completed, -3 when busy
     * past the timeout, -4 when the reply does not fit, or -5 on an exception. init sends the init
     * packet and ignores command. raw sends command unchanged. Otherwise buildFrame wraps command.
     */
    public static synchronized int transceiveRaw(byte[] command, int length, byte[] response, long timeoutMillis, UsbDevice device, UsbDeviceConnection connection, boolean init, boolean raw) {
        int result;
        if (connection == null) {
            result = -7;
        } else {
            try {
                timeout = timeoutMillis;
                byte[] frame;
                if (init) {
                    frame = CommandFrame.initPacket;
                    length = CommandFrame.initPacket.length;
                } else if (raw) {
                    frame = command;
                } else {
                    frame = CommandFrame.buildFrame(command, length);
                    // Only header plus payload is sent, not the 1024-byte frame: a 20-byte payload
                    // sends 30 bytes.
                    length += 10;
                }
                // ********************************* start usb ***************
                UsbInterface usbInterface = device.getInterface(0);
                UsbEndpoint outEndpoint = null, inEndpoint = null;
                // If several bulk endpoints share a direction, the last one wins; a direction with
                // none stays null.
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    if ((usbInterface.getEndpoint(i)).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if ((usbInterface.getEndpoint(i)).getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = usbInterface.getEndpoint(i);
                        } else {
                            outEndpoint = usbInterface.getEndpoint(i);
                        }
                    }
                }
                // Setting force to true lets Android detach a kernel driver bound to the
                // interface.
                connection.claimInterface(usbInterface, true);
                if (!bulkWrite(connection, outEndpoint, frame, length, timeout)) {
                    result = -2;
                } else {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                    UsbRequest usbRequest = new UsbRequest();
                    usbRequest.initialize(connection, inEndpoint);
                    // One read of up to 1024 bytes is queued; requestWait returns whichever
                    // request on the connection completes first.
                    usbRequest.queue(byteBuffer, 1024);
                    if (connection.requestWait() != usbRequest)
                        return -6;
                    byte[] reply = byteBuffer.array();
                    if (reply != null && reply.length > 4) {
                        // A first byte of 0x81 marks a ten-byte reply copied whole, so response
                        // needs at least ten bytes.
                        if (HexUtil.toHex(reply, 1).equals("81")) {
                            System.arraycopy(reply, 0, response, 0, 10);
                            return 10;
                        }
                        // The length sits little-endian in header bytes 1..3; the payload starts
                        // at offset 10.
                        int count = HexUtil.parseLength(reply);
                        // Zero length with 0x80 at byte 7 is the busy marker that starts polling.
                        if (count == 0 && HexUtil.toHexRange(reply, 7, 1).equals("80")) {
                            // The device is busy: keep reading until data arrives or the timeout expires
                            byte[] chunk = new byte[1024];
                            long start = SystemClock.elapsedRealtime();
                            boolean timedOut;
                            while (true) {
                                // The time is counted from the last busy reply, so repeated busy
                                // replies can run past the caller's timeout.
                                if (SystemClock.elapsedRealtime() - start > timeout) {
                                    timedOut = true;
                                    break;
                                }
                                // a read that gets nothing within the timeout goes round to the timeout check
                                if (connection.bulkTransfer(inEndpoint, chunk, chunk.length, (int) timeout) < 0)
                                    continue;
                                // A first byte of 0x80 with a nonzero length means the data has
                                // arrived.
                                if (chunk != null && HexUtil.parseLength(chunk) > 0 && HexUtil.toHexRange(chunk, 0, 1).equals("80")) {
                                    timedOut = false;
                                    break;
                                }
                                if (chunk != null && HexUtil.parseLength(chunk) == 0 && HexUtil.toHexRange(chunk, 7, 1).equals("80")) {
                                    // Still busy: restart the timeout
                                    start = SystemClock.elapsedRealtime();
                                    continue;
                                }
                                // A chunk that matches none of the three tests is read again
                                // without restarting the timer.
                                if (chunk != null && HexUtil.toHex(chunk, 1).equals("81")) {
                                    System.arraycopy(chunk, 0, response, 0, 10);
                                    return 10;
                                }
                            }
                            if (timedOut)
                                return -3;
                            int received = HexUtil.parseLength(chunk);
                            // Example: a length of 1015 exceeds the 1014 bytes left after the
                            // header, so the call returns -4.
                            if (!fits(chunk, 10, response, received))
                                return -4;
                            System.arraycopy(chunk, 10, response, 0, received);
                            return received;
                        }
                        // A zero length here copies nothing and returns 0.
                        if (!fits(reply, 10, response, count))
                            return -4;
                        System.arraycopy(reply, 10, response, 0, count);
                        return count;
                    }
                    result = -4;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // Any exception, such as an arraycopy into a response under ten bytes, is printed
                // and becomes -5.
                result = -5;
            }
        }
        return result;
    }

    /**
     * Returns true only if the transfer results add up to length. Example: length 300 gives 3
     * chunks of 128, 128 and 44 bytes, taken from offsets 0, 128 and 256.
     */
    public static boolean bulkWrite(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data, int length, long timeoutMillis) {
        int chunks = HexUtil.ceilDiv(length, 128);
        int sent;
        if (chunks > 1) {
            sent = 0;
            for (int k = 0; k < chunks; k++) {
                int size;
                if (k == chunks - 1) {
                    int remainder = length % 128;
                    // A remainder of zero means the last chunk is full: length 256 gives two
                    // 128-byte chunks.
                    size = remainder == 0 ? 128 : remainder;
                } else {
                    size = 128;
                }
                byte[] part = new byte[size];
                // Each chunk gets its own array because this bulkTransfer overload sends from
                // index 0.
                System.arraycopy(data, k * 128, part, 0, size);
                sent += connection.bulkTransfer(endpoint, part, size, (int) timeoutMillis);
            }
        } else {
            sent = connection.bulkTransfer(endpoint, data, length, (int) timeoutMillis);
        }
        return (sent == length);
    }

    /**
     * Mirrors transceiveRaw, with mode in place of raw. Mode 0 sends command unchanged, mode 1
     * sends a ten-byte header-only frame, and other values use buildFrame. In mode 1 the ten
     * header bytes are returned in place of a payload, both after polling and for a zero-length
     * first reply.
     */
    public static synchronized int exchange(byte[] command, int length, byte[] response, long timeoutMillis, UsbDevice device, UsbDeviceConnection connection, boolean init, int mode) {
        int result;
        if (connection == null) {
            result = -7;
        } else {
            try {
                timeout = timeoutMillis;
                // Start of the copy in the final chunk; mode 1 moves it to 0.
                int dataOffset = 10;
                byte[] frame;
                if (init) {
                    frame = CommandFrame.initPacket;
                    length = CommandFrame.initPacket.length;
                } else if (mode == 0) {
                    frame = command;
                } else if (mode == 1) {
                    // Only the first byte is set, matching buildFrame's first byte with a zero
                    // length.
                    frame = new byte[10];
                    frame[0] = 111;
                    length = 10;
                } else {
                    frame = CommandFrame.buildFrame(command, length);
                    length += 10;
                }
                // ********************************* start usb ***************
                UsbInterface usbInterface = device.getInterface(0);
                UsbEndpoint outEndpoint = null, inEndpoint = null;
                for (int b = 0; b < usbInterface.getEndpointCount(); b++) {
                    if ((usbInterface.getEndpoint(b)).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if ((usbInterface.getEndpoint(b)).getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = usbInterface.getEndpoint(b);
                        } else {
                            outEndpoint = usbInterface.getEndpoint(b);
                        }
                    }
                }
                connection.claimInterface(usbInterface, true);
                if (!bulkWrite(connection, outEndpoint, frame, length, timeout)) {
                    result = -2;
                } else {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                    UsbRequest usbRequest = new UsbRequest();
                    usbRequest.initialize(connection, inEndpoint);
                    usbRequest.queue(byteBuffer, 1024);
                    if (connection.requestWait() != usbRequest)
                        return -6;
                    byte[] reply = byteBuffer.array();
                    if (reply != null && reply.length > 4) {
                        if (HexUtil.toHex(reply, 1).equals("81")) {
                            System.arraycopy(reply, 0, response, 0, 10);
                            return 10;
                        }
                        int count = HexUtil.parseLength(reply);
                        if (count == 0 && HexUtil.toHexRange(reply, 7, 1).equals("80")) {
                            // The device is busy: keep reading until data arrives or the timeout expires
                            byte[] chunk = new byte[1024];
                            long start = SystemClock.elapsedRealtime();
                            boolean timedOut;
                            while (true) {
                                if (SystemClock.elapsedRealtime() - start > timeout) {
                                    timedOut = true;
                                    break;
                                }
                                // a read that gets nothing within the timeout goes round to the timeout check
                                if (connection.bulkTransfer(inEndpoint, chunk, chunk.length, (int) timeout) < 0)
                                    continue;
                                if (chunk != null && HexUtil.parseLength(chunk) > 0 && HexUtil.toHexRange(chunk, 0, 1).equals("80")) {
                                    timedOut = false;
                                    break;
                                }
                                if (chunk != null && HexUtil.parseLength(chunk) == 0 && HexUtil.toHexRange(chunk, 7, 1).equals("80")) {
                                    // Still busy: restart the timeout
                                    start = SystemClock.elapsedRealtime();
                                    continue;
                                }
                                if (chunk != null && HexUtil.toHex(chunk, 1).equals("81")) {
                                    System.arraycopy(chunk, 0, response, 0, 10);
                                    return 10;
                                }
                            }
                            if (timedOut)
                                return -3;
                            int received = HexUtil.parseLength(chunk);
                            if (mode == 1) {
                                received = 10;
                                dataOffset = 0;
                            }
                            if (!fits(chunk, dataOffset, response, received))
                                return -4;
                            System.arraycopy(chunk, dataOffset, response, 0, received);
                            return received;
                        }
                        // Reached only when the first reply was not busy.
                        if (count == 0 && mode == 1) {
                            System.arraycopy(reply, 0, response, 0, 10);
                            return 10;
                        }
                        if (!fits(reply, 10, response, count))
                            return -4;
                        System.arraycopy(reply, 10, response, 0, count);
                        return count;
                    }
                    result = -4;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                result = -5;
            }
        }
        return result;
    }

    private static boolean fits(byte[] source, int offset, byte[] target, int count) {
        // Example: for a 1024-byte source at offset 10, a count of 1014 passes and 1015 fails; a
        // negative count or offset fails.
        return count >= 0 && offset >= 0 && count <= source.length - offset && count <= target.length;
    }

    /**
     * Sends a fixed ten-byte command unchanged and returns transceiveRaw's result, or -1 if an
     * exception reaches here.
     */
    public static synchronized int request(byte[] response, long timeoutMillis, UsbDevice device, UsbDeviceConnection connection) {
        try {
            byte[] command = new byte[]{98, 0, 0, 0, 0, 0, 36, 0, 0, 0};
            int length = command.length;
            return transceiveRaw(command, length, response, timeoutMillis, device, connection, false, true);
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }
}
