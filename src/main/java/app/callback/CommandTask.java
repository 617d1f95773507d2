package app.callback;

/**
 * A reader connector: open it on a V context with D arguments, connect it to a device, exchange
 * commands with transceive, cancel a wait, and close it.
 */
public interface CommandTask<T, V, D> {

    T open(V context, D... args);

    boolean connect(D target);

    boolean close();

    boolean cancel();

    int transceive(byte[] command, int length, byte[] response, long timeout);
}
