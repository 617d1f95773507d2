/*
 * Exercises the reader SDK over USB, BLE and audio-jack transports through ConnectorHolder's open,
 * connect, transceive, cancel and close. A reader object is plugged into UsbPort, added to
 * BluetoothRange or plugged into the jack first. Commands and replies pass through the exchange
 * helper as hex strings. Some tests reach past the holder into its delegate or static transport
 * state to force refused writes, lost links, corrupted replies or failed opens, and calls that
 * wait out timeouts run through Screens.withClock. tearDown clears the range and unplugs the audio
 * reader, since both are static and would carry into later tests.
 */
package com.sccs.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.DialogInterface;

import app.ble.BleDevice;
import app.bluetooth2.BluetoothConnector;
import app.bluetooth5.DeviceListBuilder;

import app.card.CardCrypto;
import app.device.bridge.SdkManager;
import app.device.bridge.VolumeSdkManager;
import app.device.router.ConnectorHolder;
import protocol.frame.Packet;
import protocol.frame.PacketParser;
import usb.device.UsbCallback;
import usb.device.UsbDeviceManager;
import usb.transport.UsbTransfer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Sends a hex command through transceive with a 300-byte reply buffer and a timeout of 3000,
     * and returns the reply as hex. A negative length, as from a failed exchange, is clamped to 0,
     * so the result is the empty string rather than a NegativeArraySizeException from copyOf.
     */
    private static String exchange(ConnectorHolder<Boolean, Context, Object> sdk, String apdu) throws Exception {
        byte[] command = CardCrypto.hexToBytes(apdu);
        byte[] response = new byte[300];
        int length = sdk.transceive(command, command.length, response, 3000);
        return CardCrypto.bytesToHex(Arrays.copyOf(response, Math.max(length, 0)));
    }

    /** Plugs the USB reader in and opens the SDK on it up to the permission prompt; returns its callback's calls. */
    private static List<String> openUsb(CardReaderStandIn reader, ConnectorHolder<Boolean, Context, Object> sdk) {
        UsbPort.plug(reader);
        List<String> events = new CopyOnWriteArrayList<>();
        // A dynamic proxy records the name of each UsbCallback method called. It uses a
        // copy-on-write list because callbacks write to it while the test thread polls it.
        UsbCallback callback = (UsbCallback) Proxy.newProxyInstance(UsbCallback.class.getClassLoader(),
                new Class<?>[]{UsbCallback.class}, (proxy, method, args) -> events.add(method.getName()));
        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "USBDevice", null, null, callback));
        // Returns as soon as permission is requested, leaving each test to answer it.
        Screens.waitFor(UsbPort::permissionAsked);
        return events;
    }

    @Test
    public void usbReaderOpensConnectsExchangesCancelsAndCloses() throws Exception {
        CardReaderStandIn reader = new CardReaderStandIn(ADDRESS, "USB Reader");
        // The card sits in the contact slot, so the USB replies below come from it.
        reader.slots[CardReaderStandIn.CONTACT] = new DesfireCardStandIn(new byte[]{4, 1, 2, 3, 4, 5, 6});
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();
        List<String> events = openUsb(reader, sdk);
        // Granting permission lets the SDK open the device, after which onConnected arrives
        // through the proxy.
        UsbPort.answerPermission(true);
        Screens.waitFor(() -> events.contains("onConnected"));
        assertEquals("9000", exchange(sdk, "F0B1000200"));
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        Screens.waitFor(() -> events.contains("onCardInserted"));
        // cancel waits on the held clock, so withClock advances it until cancel returns.
        assertTrue(Screens.withClock(sdk::cancel));

        byte[] response = new byte[300];
        byte[] select = CardCrypto.hexToBytes("F0B1000300");
        // UsbTransfer.exchange is called directly on the device and connection the SDK opened and
        // returns the reply length, 2 here. The two calls differ in their last argument: 2 with a
        // bare five-byte command, 0 with a five-byte command behind a ten-byte header.
        assertEquals(2, UsbTransfer.exchange(select, select.length, response, 2000, UsbDeviceManager.device,
                UsbDeviceManager.connection, false, 2));
        assertEquals("6A82", CardCrypto.bytesToHex(Arrays.copyOf(response, 2)));
        byte[] framed = CardCrypto.hexToBytes("6F050000000000000000" + "F0B1000200");
        assertEquals(2, UsbTransfer.exchange(framed, framed.length, response, 2000, UsbDeviceManager.device,
                UsbDeviceManager.connection, false, 0));
        assertEquals("9000", CardCrypto.bytesToHex(Arrays.copyOf(response, 2)));

        assertTrue(sdk.close());
        // onClosed is already recorded when close returns, so it is checked without waiting;
        // onDetached comes only after unplugging and is waited for.
        assertTrue(events.contains("onClosed"));
        UsbPort.unplug();
        Screens.waitFor(() -> events.contains("onDetached"));
        assertFalse(UsbDeviceManager.connected);
    }

    @Test
    public void aUsbReaderThatCannotBeOpenedIsNotReportedConnected() throws Exception {
        List<String> events = openUsb(new CardReaderStandIn(ADDRESS, "USB Reader"), new ConnectorHolder<>());
        // openFails is set after the permission request but before the grant, so it is the open
        // following the grant that fails.
        UsbPort.openFails = true;
        UsbPort.answerPermission(true);
        Screens.idle();
        // A single idle runs the grant's handling; onConnected must not have been reported.
        assertFalse(events.contains("onConnected"));
    }

    @Test
    public void bleReaderOpensConnectsExchangesCancelsAndCloses() throws Exception {
        CardReaderStandIn reader = new CardReaderStandIn(ADDRESS, "BLE Reader");
        // The card goes in the contactless slot, which this transport reads.
        reader.slots[CardReaderStandIn.CONTACTLESS] = new DesfireCardStandIn(new byte[]{4, 1, 2, 3, 4, 5, 6});
        BluetoothRange.add(reader);
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        // BLE needs open and then connect with the reader's address, whereas USB connects once
        // permission is granted.
        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "BleDevice"));
        assertTrue(sdk.connect(ADDRESS));
        assertEquals("9000", exchange(sdk, "F0B1000300"));
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        assertTrue(Screens.withClock(sdk::cancel));
        assertTrue(sdk.close());
    }

    private static ConnectorHolder<Boolean, Context, Object> bleReaderConnected(CardReaderStandIn reader) {
        reader.slots[CardReaderStandIn.CONTACTLESS] = new DesfireCardStandIn(new byte[]{4, 1, 2, 3, 4, 5, 6});
        BluetoothRange.add(reader);
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();
        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "BleDevice"));
        assertTrue(sdk.connect(ADDRESS));
        return sdk;
    }

    @Test
    public void bleRepliesAfterATimeExtensionOrInSeveralFramesArriveWhole() throws Exception {
        CardReaderStandIn reader = new CardReaderStandIn(ADDRESS, "BLE Reader");
        ConnectorHolder<Boolean, Context, Object> sdk = bleReaderConnected(reader);
        // With keepAlive the reader sends time extensions before its reply; waiting through them
        // uses the clock, hence withClock, and the reply must match the one without them.
        reader.keepAlive = true;
        assertEquals("9000", Screens.withClock(() -> exchange(sdk, "F0B1000300")));
        reader.keepAlive = false;
        // maxFrameData 4 splits the nine-byte reply 0401010100 1A0591AF into frames of 4, 4 and 1
        // data bytes, which must be rejoined into one reply.
        reader.maxFrameData = 4;
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        assertTrue(sdk.close());
    }

    @Test
    public void bleRefusedWriteAndLostLinkEndWithoutHanging() throws Exception {
        ConnectorHolder<Boolean, Context, Object> sdk = bleReaderConnected(new CardReaderStandIn(ADDRESS, "BLE Reader"));
        // The delegate is the BleDevice; making its GATT write fail turns the exchange into a
        // failure, which exchange returns as the empty string, with withClock moving any timeout
        // along.
        BleDevice ble = (BleDevice) sdk.delegate;
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        assertEquals("", Screens.withClock(() -> exchange(sdk, "F0B1000300")));
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertEquals("9000", exchange(sdk, "F0B1000300"));

        // A disconnect callback with status 8 must clear the connected flag and the GATT handle,
        // and a fresh connect to the same address must then work.
        ble.gattCallback.onConnectionStateChange(ble.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(ble.connected);
        assertNull(ble.gatt);
        assertTrue(sdk.connect(ADDRESS));
        assertEquals("9000", exchange(sdk, "F0B1000300"));
        assertTrue(sdk.close());
    }

    @Test
    public void bleScanFillsInANameHeardLater() {
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();
        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "BleDevice"));
        BleDevice ble = (BleDevice) sdk.delegate;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // A first scan result from a device with no name still enters the list.
        ble.scanCallback.onLeScan(device, -60, new byte[0]);
        Screens.waitFor(() -> DeviceListBuilder.scanResults.size() == 1);
        // The name is set only after the first sighting; the second scan result must update entry
        // 0 with it.
        shadowOf(device).setName("BLE Reader");
        ble.scanCallback.onLeScan(device, -60, new byte[0]);
        Screens.waitFor(() -> "BLE Reader".equals(DeviceListBuilder.scanResults.get(0).deviceName));
    }

    @Test
    public void cancellingTheAudioRetryPromptEndsTheConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With fail.xml in the files directory, the connect shows a retry prompt, which the wait
        // below looks for.
        File failMarker = new File(app.getFilesDir(), "fail.xml");
        assertTrue(failMarker.createNewFile());
        // ensureConnected blocks until the prompt is answered, so it runs on a worker while the
        // main looper idles.
        FutureTask<Boolean> connect = new FutureTask<>(() -> BluetoothConnector.ensureConnected(new ConnectorHolder<>(), app, true));
        new Thread(connect).start();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(connect::isDone);
        // Declining makes the connect return false and leaves the marker file in place.
        assertFalse(connect.get());
        assertTrue(failMarker.exists());
    }

    @Test
    public void theReaderInfoParserSkipsUnknownTagsAndReadsLongValues() {
        // Two entries fill the 206 bytes: tag 9 with length 2 and value 00 00, then tag 1 with
        // length 200 and 200 bytes of 0x41.
        byte[] data = new byte[2 + 2 + 2 + 200];
        data[0] = 9;
        data[1] = 2;
        data[4] = 1;
        data[5] = (byte) 200;
        Arrays.fill(data, 6, data.length, (byte) 0x41);
        // The parser is given tags 1 and 2, so the tag-9 entry is skipped. The length byte 200 is
        // negative as a signed byte, so a packet with 200 data bytes shows it is read unsigned.
        Packet[] packets = new PacketParser(new byte[]{1, 2}).parse(data);
        assertEquals(1, packets.length);
        assertEquals(200, packets[0].data.length);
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
        AudioJackReader reader = plugAudioReader();
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "AudioDevice"));
        // The audio reader connects with an empty address, and the driver found is read back
        // through SdkManager.current.
        assertTrue(sdk.connect(""));
        assertEquals(DovilaSDKInterface.class, SdkManager.current.mobileDevice);
        assertEquals("9000", exchange(sdk, "F0B1000200"));
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        // Each further 90AF command gets the next part of the card's reply in turn.
        assertEquals("0401010104" + "1A0591AF", exchange(sdk, "90AF000000"));
        assertEquals("04010203040506" + "00000000003019" + "9100", exchange(sdk, "90AF000000"));
        // maxChunk 3 makes the reader send each reply in pieces of at most three bytes, which must
        // arrive as the same reply.
        reader.maxChunk = 3;
        assertEquals("0401010100" + "1A0591AF", exchange(sdk, "9060000000"));
        assertTrue(sdk.cancel());
        assertTrue(sdk.close());
    }

    @Test
    public void audioJackReaderOpensThroughTheDriverItPrefers() throws Exception {
        plugAudioReader();
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();

        // A third open argument names the preferred driver; with it the delegate is a
        // VolumeSdkManager, and the driver reached is the same interface class as without it.
        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "AudioDevice", "ICBC_DRIVER"));
        assertTrue(sdk.delegate instanceof VolumeSdkManager);
        assertTrue(sdk.connect(""));
        assertEquals(DovilaSDKInterface.class, SdkManager.current.mobileDevice);
        assertTrue(sdk.close());
    }

    @Test
    public void audioJackReplyWithBadCrcIsAskedForAgain() throws Exception {
        AudioJackReader reader = plugAudioReader();
        ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();
        assertTrue(sdk.open(RuntimeEnvironment.getApplication(), "AudioDevice"));
        assertTrue(sdk.connect("A10071623"));

        // The reader corrupts the CRC of its next reply. Asking again consumes the flag, so it is
        // false afterwards, and the retry's wait on the clock needs withClock.
        reader.corruptNextReply = true;
        assertEquals("9000", Screens.withClock(() -> exchange(sdk, "F0B1000200")));
        assertFalse(reader.corruptNextReply);
        assertTrue(sdk.close());
    }
}
