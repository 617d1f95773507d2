/*
 * Holds the engine state shared with AudioController: running, a state code (-9 at start, 1 when
 * ready, -4 when stopped), sample rate, mode and the ToneEncoder. configure locks
 * AudioState.class, the same monitor AudioController takes around encoding. The length setters
 * store a base block count in WaveBuilder, along with a count scaled by the current mode.
 */
package audio.engine;

import android.os.SystemClock;

import app.audio.common.AudioConfig;
import app.sync.worker.ToneEncoder;
import app.sync.worker.WaveBuilder;
import audio.device.AudioDevice;

public class AudioState {
    public static boolean running = false;
    public static int state = -9;
    public static int sampleRate = 44100;
    public static int mode = 0;
    public static ToneEncoder codec;

    public AudioState() {
    }

    /**
     * Mode changes and lengths are rescaled only when the worker restarts at the current
     * sampleRate; with no codec, it returns false.
     */
    public static synchronized boolean configure(int newMode) {
        if(codec != null) {
            if(codec.startWorker(newMode, sampleRate)) {
                mode = newMode;
                setPreambleLength(WaveBuilder.initialBlocks);
                setTailLength(WaveBuilder.tailBlocks);
                return true;
            }
        }

        return false;
    }

    /**
     * E.g. value 100 gives silenceBlocks 735 in mode 3 and 184 in mode 0, and value 10 in mode 0
     * gives 18 after integer division; other modes leave silenceBlocks unchanged.
     */
    public static void setTailLength(int value) {
        WaveBuilder.tailBlocks = value;
        switch(mode) {
            case 0:
                WaveBuilder.silenceBlocks = value * 184 / 100;
                break;
            case 3:
                WaveBuilder.silenceBlocks = value * 735 / 100;
                break;
            default:
        }

    }

    /**
     * Same scaling as setTailLength.
     */
    public static void setPreambleLength(int value) {
        WaveBuilder.initialBlocks = value;
        switch(mode) {
            case 0:
                WaveBuilder.preambleBlocks = value * 184 / 100;
                break;
            case 3:
                WaveBuilder.preambleBlocks = value * 735 / 100;
                break;
            default:
        }

    }

    /**
     * Releases the player and recorder, resets the encoder phase and sets state to -4, so
     * transceive returns -4 until a reconfigure sets state back to 1.
     */
    public static void stop() {
        if(running) {
            AudioDevice.releaseAll();
            codec.phase = 0;

            AudioDevice.lastTime = SystemClock.elapsedRealtime() - AudioConfig.sendTimeoutMs;
            state = -4;
        }
    }
}
