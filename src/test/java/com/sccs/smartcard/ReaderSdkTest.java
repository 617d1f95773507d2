package com.sccs.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.card.CardCrypto;
import app.device.bridge.SdkManager;
import app.device.bridge.VolumeSdkManager;
import app.device.router.ConnectorHolder;
import usb.device.UsbCallback;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.whty.audio.driver.I.DovilaSDKInterface;

import stubs.AudioJackReader;
import stubs.BluetoothRange;
import stubs.CardReaderStandIn;
import stubs.DesfireCardStandIn;
import stubs.UsbPort;

/** The reader SDK's other transports, through ConnectorHolder as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSdkTest {

    private static final String ADDRESS = "00:1B:35:65:43:21";

    @After
    public void tearDown() {
        BluetoothRange.clear();
        AudioJackReader.unplug();
    }

    private static String exchange(ConnectorHolder<Boolean, Context, Object> sdk, String apdu) throws Exception {
        byte[] command = CardCrypto.hexToBytes(apdu);
        byte[] response = new byte[300];
        int length = sdk.transceive(command, command.length, response, 3000);
        return CardCrypto.bytesToHex(Arrays.copyOf(response, Math.max(length, 0)));
    }

    @Test
    public void usbReaderOpensConnectsExchangesCancelsAndCloses() throws Exception {
        CardReaderStandIn reader = new CardReaderStandIn(ADDRESS, "USB Reader");
        reader.slots[CardReaderStandIn.CONTACT] = new DesfireCardStandIn(new byte[]{4, 1, 2, 3, 4, 5, 6});
        UsbPort.plug(reader);
        List<String> events = new CopyOnWriteArrayList<>();
        UsbCallback callback = (UsbCallback) Proxy.newProxyInstance(UsbCallback.class.getClassLoader(),
                new Class<?>[]{UsbCallback.class}, (proxy, method, args) -> events.add(method.getName()));
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        assertTrue(sdk.execute(RuntimeEnvironment.getApplication(), "USBDevice", null, null, callback));
        Screens.waitFor(UsbPort::permissionAsked);
        UsbPort.answerPermission(true);
        Screens.waitFor(() -> events.contains("onConnected"));
        assertEquals("9000", exchange(sdk, "F0B1000200"));
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        Screens.waitFor(() -> events.contains("onCardInserted"));
        assertTrue(Screens.withClock(sdk::cancel));
        assertTrue(sdk.isDone());
        assertTrue(events.contains("onClosed"));
    }

    @Test
    public void bleReaderOpensConnectsExchangesCancelsAndCloses() throws Exception {
        CardReaderStandIn reader = new CardReaderStandIn(ADDRESS, "BLE Reader");
        reader.slots[CardReaderStandIn.CONTACTLESS] = new DesfireCardStandIn(new byte[]{4, 1, 2, 3, 4, 5, 6});
        BluetoothRange.add(reader);
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        assertTrue(sdk.execute(RuntimeEnvironment.getApplication(), "BleDevice"));
        assertTrue(sdk.validate(ADDRESS));
        assertEquals("9000", exchange(sdk, "F0B1000300"));
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        assertTrue(Screens.withClock(sdk::cancel));
        assertTrue(sdk.isDone());
    }

    /** Plugs an audio-jack reader with a card in its contact slot into the headset jack. */
    private static AudioJackReader plugAudioReader() {
        AudioJackReader reader = new AudioJackReader("A10071623");
        reader.slots[CardReaderStandIn.CONTACT] = new DesfireCardStandIn(new byte[]{4, 1, 2, 3, 4, 5, 6});
        AudioJackReader.plug(reader);
        return reader;
    }

    @Test
    public void audioJackReaderIsDetectedExchangesCancelsAndReleases() throws Exception {
        plugAudioReader();
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        assertTrue(sdk.execute(RuntimeEnvironment.getApplication(), "AudioDevice"));
        assertTrue(sdk.validate(""));
        assertEquals(DovilaSDKInterface.class, SdkManager.current.mobileDevice);
        assertEquals("9000", exchange(sdk, "F0B1000200"));
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        assertEquals("0401010104" + "1A0591AF", exchange(sdk, "90AF000000"));
        assertEquals("04010203040506" + "00000000003019" + "9100", exchange(sdk, "90AF000000"));
        assertTrue(sdk.cancel());
        assertTrue(sdk.isDone());
    }

    @Test
    public void audioJackReaderOpensThroughTheDriverItPrefers() throws Exception {
        plugAudioReader();
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        assertTrue(sdk.execute(RuntimeEnvironment.getApplication(), "AudioDevice", "ICBC_DRIVER"));
        assertTrue(sdk.delegate instanceof VolumeSdkManager);
        assertTrue(sdk.validate(""));
        assertEquals(DovilaSDKInterface.class, SdkManager.current.mobileDevice);
        assertTrue(sdk.isDone());
    }

    @Test
    public void audioJackReplyWithBadCrcIsAskedForAgain() throws Exception {
        AudioJackReader reader = plugAudioReader();
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();
        assertTrue(sdk.execute(RuntimeEnvironment.getApplication(), "AudioDevice"));
        assertTrue(sdk.validate("A10071623"));

        reader.corruptNextReply = true;
        assertEquals("9000", Screens.withClock(() -> exchange(sdk, "F0B1000200")));
        assertFalse(reader.corruptNextReply);
        assertTrue(sdk.isDone());
    }
}
