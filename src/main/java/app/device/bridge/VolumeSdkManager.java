/*
 * Replaces auto-detection with a search of two specific device types in the shared configuration
 * list, and falls back to probing modes 3 and 0. An explicit type sets the music stream to full
 * volume and opens a handshake session. findConfig returns the first non-default entry whose type
 * matches exactly.
 */
package app.device.bridge;

import android.content.Context;
import android.media.AudioManager;

import app.audio.common.AudioConfig;
import app.config.MobileConfig;
import app.util.AudioCommands;
import app.util.ConfigHelper;

import audio.control.AudioController;

public class VolumeSdkManager extends SdkManager {
    @Override
    public boolean connect(String type) {
        if (type != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The music stream is set to its maximum with no UI flags.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            return openSession(type, 3000);
        } else if (sdkList == null || sdkList.size() <= 0) {
            return false;
        } else {
            try {
                // Configurations are looked up for "A10071623" and "A100071142"; an entry for the
                // first type is tried before one for the second.
                MobileConfig acMobileConfig = findConfig("A10071623");
                MobileConfig acMobileConfig3 = findConfig("A100071142");
                DeviceBridge deviceBridge;
                String cardConfigInfo;
                if (acMobileConfig != null) {
                    deviceBridge = new DeviceBridge(acMobileConfig);
                    AudioCommands.applyConfig(deviceBridge, acMobileConfig);
                    cardConfigInfo = AudioCommands.queryDevice(deviceBridge);
                    current = deviceBridge;
                    // A reply of "A10071623" keeps this bridge, and "A100071142" swaps in a bridge
                    // for that configuration when one exists. Any other non-empty reply still
                    // returns true with the first bridge as current.
                    if (cardConfigInfo.equals("A10071623")) {
                        AudioCommands.checkDevice(deviceBridge);
                    } else if (cardConfigInfo.equals("A100071142") && acMobileConfig3 != null) {
                        deviceBridge.releaseAudio();
                        DeviceBridge deviceBridge2 = new DeviceBridge(acMobileConfig3);
                        deviceBridge2.initAudio();
                        AudioCommands.checkDevice(deviceBridge2);
                        current = deviceBridge2;
                    }
                    return !cardConfigInfo.equals("");
                } else if (acMobileConfig3 != null) {
                    deviceBridge = new DeviceBridge(acMobileConfig3);
                    AudioCommands.applyConfig(deviceBridge, acMobileConfig3);
                    cardConfigInfo = AudioCommands.queryDevice(deviceBridge);
                    current = deviceBridge;
                    return !cardConfigInfo.equals("");
                } else {
                    AudioController.setMinAmplitude(3000);
                    // Amplitude decoding is turned off globally before the mode probes.
                    AudioConfig.ampDecodeEnabled = false;
                    if (AudioController.setMode(3)) {
                        cardConfigInfo = AudioCommands.probeDeviceInfo();
                        // current is replaced even when the reply is empty, but true is returned
                        // only for a non-empty reply.
                        if (cardConfigInfo != null) {
                            MobileConfig mobileConfig = ConfigHelper.prepareDefault(sdkList, cardConfigInfo);
                            current = new DeviceBridge(mobileConfig);
                            try {
                                current.setAmpDecodeEnabled(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!cardConfigInfo.equals("")) {
                                return true;
                            }
                        }
                    }
                    // Reached when mode 3 could not be set or its probe returned null or an empty
                    // string.
                    if (AudioController.setMode(0)) {
                        cardConfigInfo = AudioCommands.probeDeviceInfo();
                        if (cardConfigInfo != null) {
                            MobileConfig mobileConfig2 = ConfigHelper.prepareDefault(sdkList, cardConfigInfo);
                            current = new DeviceBridge(mobileConfig2);
                            try {
                                current.setAmpDecodeEnabled(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!cardConfigInfo.equals("")) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns null before the list is loaded. Entries without a device type are skipped, and
     * matching is exact and case-sensitive.
     */
    public MobileConfig findConfig(String deviceType) {
        if (sdkList == null) {
            return null;
        }
        int i = 0;
        while (i < sdkList.size()) {
            MobileConfig info = sdkList.get(i);
            if (info.deviceType != null) {
                if (info.deviceType.equals(deviceType) && !info.defaultSDK) {
                    return info;
                }
                i++;
            } else {
                i++;
            }
        }
        return null;
    }
}
