package app.core.card.desfire.transport;

import app.card.ApduTransceiver;

/**
 * Sends one ISO 7816 wrapped DESFire command through the card reader and returns the card's
 * answer: its data followed by SW1 SW2.
 */
public class ApduTransport {
    public final ApduTransceiver transceiver;

    public ApduTransport(ApduTransceiver transceiver) {
        this.transceiver = transceiver;
    }

    public byte[] transmit(byte[] apdu) throws Exception {
        return transceiver.transmitData(apdu);
    }
}
