package app.callback;

/**
 * Execute returns T from a V context and D arguments, which validate checks.
 */
public interface CommandTask<T, V, D> {

    T execute(V context, D... args);

    boolean validate(D arg);

    boolean isDone();

    boolean cancel();

    int transceive(byte[] command, int length, byte[] response, long timeout);
}
