package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host's USB port with a card reader plugged in: a smart-card class device
 * (interface class 11, a bulk OUT and a bulk IN endpoint). What the app writes to the OUT endpoint
 * goes to the reader as frames; each reply is handed to the next IN request. The system's
 * permission prompt is answered with answerPermission. Its shadows are named in
 * robolectric.properties.
 */
public class UsbPort {

    /** The size of the IN transfers the app queues. */
    private static final int TRANSFER = 1024;
    private static CardReaderStandIn reader;
    private static UsbDevice device;
    private static PendingIntent permissionReply;
    private static final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private static final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the reader in; the app has no permission for it yet. */
    public static UsbDevice plug(CardReaderStandIn cardReader) {
        reader = cardReader;
        openFails = false;
        replies.clear();
        permissionReply = null;
        UsbInterface smartCard = new UsbInterface(0, 0, "CCID", 11, 0, 0);
        smartCard.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{smartCard});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0B81, 0x7001, 0, 0, 0, "Reader maker",
                cardReader.name, "1.00", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** When set, the system cannot open the device (it answers null, as for a busy device). */
    public static volatile boolean openFails;

    /** Pulls the reader out: the device is gone and the system says so (ACTION_USB_DEVICE_DETACHED). */
    public static void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static boolean permissionAsked() {
        return permissionReply != null;
    }

    /** The user's answer to the system's permission prompt. */
    public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        if (granted) {
            usbManager().grantPermission(device);
        }
        permissionReply.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice usbDevice, PendingIntent reply) {
            permissionReply = reply;
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice usbDevice) {
            return openFails ? null : super.openDevice(usbDevice);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (fromHost) {
                fromHost.write(buffer, 0, length);
                byte[] frame;
                while ((frame = CardReaderStandIn.nextFrame(fromHost)) != null) {
                    replies.add(reader.answer(frame));
                }
            }
            return length;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            boolean initialized = super.initialize(connection, endpoint);
            byte[] reply = replies.poll();
            if (reply != null) {
                // the host's IN request is filled whole: the reply and zeros up to its size
                shadowOf(connection).writeIncomingData(Arrays.copyOf(reply, TRANSFER));
            }
            return initialized;
        }
    }
}
