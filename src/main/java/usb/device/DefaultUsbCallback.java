package usb.device;

/**
 * The callback UsbCardPlugin uses when its caller gives none: it ignores every event.
 */
public class DefaultUsbCallback implements UsbCallback {
    @Override
    public void onClosed() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onCardInserted() {
    }

    @Override
    public void onCardAbsent() {
    }
}
