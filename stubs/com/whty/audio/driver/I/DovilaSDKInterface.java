package com.whty.audio.driver.I;

import audio.control.AudioController;
import audio.device.AudioDevice;
import audio.engine.AudioState;

/**
 * Stand-in for the reader maker's audio driver (the library can't be had), under the class name
 * that config.xml gives: the static members that DeviceBridge calls by reflection, each doing its
 * work through the app's own audio engine (AudioController, AudioState).
 */
public class DovilaSDKInterface {

    /** The engine starts when AudioController loads. */
    public static boolean initDovilaSDK() {
        return AudioController.initialized;
    }

    /** Reopens the player and recorder that uninitAudio released. */
    public static void initAudio() {
        if (AudioController.initialized && AudioState.running) {
            AudioDevice.stopAll();
            AudioState.state = 1;
        }
    }

    public static void uninitAudio() {
        AudioState.stop();
    }

    public static int transCommand(byte[] command, int length, byte[] response) {
        return AudioController.transceive(command, length, response);
    }

    public static void changeBaudrate(int mode) {
        AudioController.setMode(mode);
    }

    public static void setCmdPrefix(boolean enabled) {
        AudioController.setAutoCheck(enabled);
    }

    public static void setAutoCheck(boolean enabled) {
        AudioController.setAutoCheck(enabled);
    }

    public static void setTimeOut(int timeoutMs) {
        AudioController.setTimeout(timeoutMs);
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        AudioController.setMinAmplitude(amplitude);
    }

    public static void setEnableAmpDecode(boolean enabled) {
        AudioController.setAmpDecodeEnabled(enabled);
    }

    /** The engine bounds its amplitude decoding to 1500 ms itself. */
    public static void setMaxAmpDecodeTime(long timeMs) {
    }

    public static void setPreLength(int length) {
        AudioState.setPreambleLength(length);
    }

    public static void setEndLength(int length) {
        AudioState.setTailLength(length);
    }
}
