package app.comm.model;

/**
 * Represents an abstract message.
 *
 */
public abstract class AbstractMessage extends ParcelableMessage {
}
