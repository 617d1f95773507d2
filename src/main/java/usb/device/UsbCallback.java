package usb.device;

/**
 * USB reader events, called from UsbEventHandler and UsbCardPlugin.
 */
public interface UsbCallback {
    void onClosed();

    void onConnected();

    void onPermissionDenied();

    void onDetached();

    void onCardInserted();

    void onCardAbsent();
}
