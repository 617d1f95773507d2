/*
 * Sends commands to an audio-linked reader, either through a DeviceBridge or through the static
 * AudioController. createDevice and applyConfig build a bridge and push the set MobileConfig
 * values into it. readResponse and readResponseDirect send the type query and parse the reply with
 * the shared static parser. initDevice, probeDeviceInfo, queryDevice and checkDevice change the
 * timeout, auto-check or command prefix for their exchange and put the timeout back to 3000 and
 * auto-check or prefix back to true in finally. The direct paths also stop running AudioDevice
 * playback and set AudioState.state to 1 first.
 */
package app.util;

import app.config.MobileConfig;
import app.device.bridge.DeviceBridge;
import audio.control.AudioController;
import audio.device.AudioDevice;
import audio.engine.AudioState;
import protocol.frame.Packet;
import protocol.frame.PacketParser;

public class AudioCommands {

    /** The reader type query (FE 01 01 03 00); its reply is TLV data. */
    public static byte[] typeQuery = new byte[]{(byte) 0xfe, (byte) 0x01, (byte) 0x01, (byte) 0x03, (byte) 0x00};
    public static PacketParser parser = new PacketParser(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

    /**
     * Makes at most two tries, each with a 1000 ms timeout. The reply must be longer than 2 bytes
     * and end in 0x90 0x00. Those two status bytes are dropped, the rest is parsed, and the first
     * packet's data, with spaces removed, is appended to response. Example: a 12-byte reply gives
     * a 10-byte payload. If both tries fail, response is left unchanged. cache must be large
     * enough for the reply; callers here pass 300 bytes.
     */
    public static void readResponse(DeviceBridge dev, StringBuffer response, byte[] cache) {

        for (int idx = 0; idx < 2; ++idx) {
            int length = dev.transmitCommand(typeQuery, typeQuery.length, cache, 1000);
            // a valid response ends with the status bytes 0x90 0x00
            if (length <= 2 || cache[length - 2] != (byte) 0x90 || cache[length - 1] != 0){
                continue;
            }
            byte[] payload = new byte[length - 2];
            System.arraycopy(cache, 0, payload, 0, payload.length);
            Packet[] packets = parser.parse(payload);
            // Only the first packet is used. An empty or missing payload counts as a failed try,
            // so the loop tries again.
            if (null != packets && packets.length != 0 && packets[0].data != null && packets[0].data.length > 0) {
                response.append(new String(packets[0].data).replaceAll(" ", ""));
                break;
            }
        }
    }


    /**
     * Same retry and parse steps as readResponse, but sent through AudioController, so it uses the
     * controller's current timeout (1500 when called from probeDeviceInfo).
     */
    public static void readResponseDirect(StringBuffer response, byte[] cache) {

        for (int loop = 0; loop < 2; ++loop) {

            int length = AudioController.transceive(typeQuery, typeQuery.length, cache);
            if (length <= 2 || cache[length - 2] != (byte) 0x90 || cache[length - 1] != 0) {
                continue;
            }
            byte[] payload = new byte[length - 2];
            System.arraycopy(cache, 0, payload, 0, payload.length);
            Packet[] packets = parser.parse(payload);
            if (null != packets && packets.length != 0 && packets[0].data != null && packets[0].data.length > 0) {
                response.append(new String(packets[0].data).replaceAll(" ", ""));
                break;
            }
        }
    }


    /**
     * For a non-default SDK, applyConfig sets the baud rate again. It also replaces minAmplitude
     * with config.minAmplitude when that value is set, so the argument only takes effect when the
     * config holds null or "n". A non-numeric config value throws out of this method.
     */
    public static DeviceBridge createDevice(MobileConfig config, int minAmplitude) {

        DeviceBridge device = new DeviceBridge(config);
        device.initSdk();
        device.initAudio();
        // the settings are not applied for the default SDK
        if (!config.defaultSDK) {
            device.setBaudRate(config.baudrate);
            device.setMinAvailableAmplitude(minAmplitude);
            device.setAutoCheck(false);
            applyConfig(device, config);
        }
        return device;
    }


    /**
     * Returns an empty string when the query fails or throws. Timeout and auto-check are restored
     * afterwards, but ampDecodeEnabled stays false after return.
     */
    public static String probeDeviceInfo() {
        StringBuffer result = new StringBuffer();
        try {
            AudioController.reset();
            if (AudioState.running) {
                AudioDevice.stopAll();
                AudioState.state = 1;
            }

            AudioController.setAutoCheck(false);
            AudioController.setTimeout(1500);
            app.audio.common.AudioConfig.ampDecodeEnabled = false;
            byte[] band = new byte[300];
            readResponseDirect(result, band);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AudioController.setTimeout(3000);
            AudioController.setAutoCheck(true);
        }
        return result.toString();
    }

    /**
     * A null dev selects the static AudioController path, and any other value uses the bridge.
     * Both paths send the two headers with values 300 and 100 and a 200 ms timeout, ignore the
     * replies, and then set the pre-length and end-length to 100. The null path ends by stopping
     * AudioState, and the bridge path ends by releasing its audio.
     */
    public static void initDevice(DeviceBridge dev) {
        if (null == dev) {
            try {
                AudioController.setAmpDecodeEnabled(false);

                if (AudioState.running) {
                    AudioDevice.stopAll();
                    AudioState.state = 1;
                }

                byte[] build0 = ByteUtils.buildCommandHeader(300);
                byte[] build1 = ByteUtils.buildAltCommandHeader(100);
                byte[] band = new byte[300];
                AudioController.setAutoCheck(false);
                AudioController.setTimeout(200);

                AudioController.transceive(build0, build0.length, band);
                AudioController.transceive(build1, build1.length, band);

                // Each setter has its own try, so a failing preamble length does not skip the tail
                // length.
                try {
                    AudioState.setPreambleLength(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    AudioState.setTailLength(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AudioController.setTimeout( 3000);
                AudioController.setAutoCheck(true);
                AudioState.stop();
            }
        } else {
            try {
                dev.initAudio();
                byte[] build0 = ByteUtils.buildCommandHeader(300);
                byte[] build1 = ByteUtils.buildAltCommandHeader(100);
                byte[] band =  new byte[300];
                dev.setCmdPrefix(false);
                dev.transmitCommand(build0, build0.length, band, 200);
                dev.transmitCommand(build1, build1.length, band, 200);
                dev.setPreLength(100);
                dev.setEndLength(100);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dev.setTimeout(3000);
                dev.setCmdPrefix(true);
                dev.releaseAudio();
            }
        }
    }


    // Applies the config values that are set (not "n") to the device.
    public static void applyConfig(DeviceBridge dev, MobileConfig config) {
        // Each parse uses Integer.valueOf, so a value that is neither "n" nor numeric throws
        // NumberFormatException to the caller.
        dev.setBaudRate(config.baudrate);
        if (  null != config.minAmplitude && !config.minAmplitude.equals("n")) {
            dev.setMinAvailableAmplitude(Integer.valueOf(config.minAmplitude));
        }

        if (null != config.sampleRate &&!config.sampleRate.equals("n")) {
            int methodArgs = Integer.valueOf(config.sampleRate);
            // Called by reflection on dev.mobileDevice. If the method is missing, invokeMethod
            // prints the error and returns null, and the sample rate is left as it was.
            ReflectionUtils.invokeMethod("changeSampleRate", dev.mobileDevice, new Object[]{methodArgs}, int.class);
        }
        if (null != config.playDelay && !config.playDelay.equals("n")) {
            int methodArgs = Integer.valueOf(config.playDelay);
            ReflectionUtils.invokeMethod("setPlayDelay", dev.mobileDevice, new Object[]{methodArgs}, int.class);
        }
        if (null != config.maxAmplitude && !config.maxAmplitude.equals("n")) {
            dev.setMaxAmpDecodeTime(Integer.valueOf(config.maxAmplitude));
        }
        // getPreLength first raises values below 10 to "10". Only values above 100 reach the
        // device: "150" is applied, while "80" or "5" are ignored.
        if (null != config.getPreLength() && !config.getPreLength().equals("n")) {

            int t = Integer.valueOf(config.getPreLength());
            if (t > 100) {
                dev.setPreLength(t);
            }
        }
    }


    /**
     * Releasing and then initializing the audio gives a fresh session, and the prefix is turned
     * off so the raw query bytes go out. Audio stays initialized after return. Returns an empty
     * string on failure.
     */
    public static String queryDevice(DeviceBridge device) {
        StringBuffer devInfo = new StringBuffer();
        try {
            device.releaseAudio();
            device.initAudio();
            device.setCmdPrefix(false);
            byte[] band = new byte[300];
            readResponse(device, devInfo, band);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            device.setCmdPrefix(true);
        }
        return devInfo.toString();
    }

    /**
     * Runs configure with a 10 ms timeout. Returns false for a null device or when configure
     * throws. The finally block restores the prefix and timeout before the result reaches the
     * caller.
     */
    public static boolean checkDevice(DeviceBridge device) {
        if (null != device) {
            try {
                device.setCmdPrefix(false);
                device.setTimeout(10);
                return device.configure();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                device.setCmdPrefix(true);
                device.setTimeout(3000);
            }
        }
        return false;
    }
}
