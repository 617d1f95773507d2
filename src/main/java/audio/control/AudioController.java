/*
 * Runs a tone-encoding audio transceiver over state shared in AudioState. The static initializer
 * runs once at class load: it either brings an already running engine to mode 3 at 44100 Hz, or
 * creates the encoder, starts recording and playback, and launches the sender, watcher and worker
 * threads. After that, transceive encodes caller data through the codec under the AudioState.class
 * lock. When an encoded chunk carries a marker, it requests further chunks and appends each one to
 * the caller's buffer. The setters write fields of app.audio.common.AudioConfig, and reset stops
 * the engine.
 */
package audio.control;

import app.audio.common.AudioConfig;
import core.paths.SyncerFactory;
import app.sync.worker.ToneEncoder;
import app.sync.worker.WaveBuilder;
import audio.device.AudioDevice;
import audio.engine.AudioState;

public class AudioController {
    /**
     * Default mode; setMode changes it only after AudioState.configure accepts the new mode.
     */
    public static int mode = 3;
    public static int sampleRate = 44100;
    public static boolean initialized;

    static {
        AudioConfig.enabled = true;
        AudioFlags.enabled = true;

        // initialized starts false and is set true at the end of this block, so the setup below
        // runs once per class load.
        if(!initialized) {
            mode = 3;
            sampleRate = 44100;
            try {
                // An interrupt during this 100 ms pause is printed and ignored, and setup
                // continues.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An engine that is already running is not rebuilt; only its mode and sample rate are
            // brought to 3 and 44100.
            if(AudioState.running) {
                if(AudioState.mode != mode) {
                    AudioState.configure(mode);
                }

                if(AudioState.sampleRate != 44100) {
                    // Same lock as AudioState.configure and transceive, so encoding never runs
                    // during the rate change.
                    synchronized(AudioState.class) {
                        AudioState.stop();
                        if(AudioState.codec != null) {
                            AudioState.sampleRate = 44100;
                            // A codec.configure result of 1 marks the engine ready; any other
                            // result leaves state at -4, which transceive then returns.
                            if(AudioState.codec.configure(AudioState.mode, AudioState.sampleRate )==1) {
                                AudioState.state=1;
                            } else {
                                AudioState.state = -4;
                            }
                        }
                    }
                }
            } else {
                int status1;
                // Mode must be set before the two length setters, because they scale by
                // AudioState.mode; in mode 3, a preamble of 20 blocks becomes 20*735/100 = 147.
                AudioState.mode = mode;
                AudioState.setPreambleLength(WaveBuilder.initialBlocks);
                AudioState.setTailLength(WaveBuilder.tailBlocks);
                AudioState.sampleRate = 44100;
                int result = -4;
                if(AudioState.codec == null) {
                    // An encoder left from an earlier setup is reused instead of replaced.
                    AudioState.codec = new ToneEncoder(AudioState.sampleRate);
                }

                ToneEncoder codec = AudioState.codec;
                // 1 when the microphone reaches the recording state, -5 after a 2 s timeout, -6 on
                // failure.
                status1 = AudioDevice.startRecording(44100);
                codec.modulation = 3;
                codec.sender.start();
                // startRecording has just replaced the player, so fetching it here gives the
                // sender the current one.
                codec.sender.player = AudioDevice.getPlayer();
                codec.watcher.start();
                (codec.worker = SyncerFactory.createSyncer(44100, 3, codec.sampleQueue, codec)).start();
                // wait needs the codec's monitor, and each call releases it for up to 10 ms, so
                // this pause lasts at most about 30 ms.
                synchronized(codec) {
                    try {
                        // give the started threads a moment to reach their waiting states
                        if(codec.sender.getState() != Thread.State.TIMED_WAITING) {
                            codec.wait(10L);
                        }
                        if(codec.watcher.getState() != Thread.State.BLOCKED) {
                            codec.wait(10L);
                        }
                        if(codec.watcher.getState() != Thread.State.BLOCKED) {
                            codec.wait(10L);
                        }
                        result = status1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The state is startRecording's code, or -4 if a wait was interrupted; running
                // becomes true only on 1.
                AudioState.state = result;
                if(result ==1) {
                    AudioState.running =true;
                }
            }

            // These fields belong to app.audio.common.AudioConfig, not to
            // audio.device.AudioConfig.
            AudioConfig.autoCheck = true;
            AudioConfig.enabled = true;
            AudioConfig.mode = 0;
            initialized = true;
        }
    }

    /**
     * Returns -11 if predata has fewer than 5 bytes, -12 if the output is null or shorter than 250
     * bytes, and -13 if predatalen is outside 1..predata.length. Otherwise it returns the number
     * of bytes written into outputPcmData, or a non-positive engine or encoder code.
     */
    public static int transceive(byte[] predata, int predatalen, byte[] outputPcmData) {
        int voice_len = predata.length;
        if(voice_len < 5) {
            return -11;
        } else if((outputPcmData != null) && (outputPcmData.length >= 250)) {
            if(predatalen > 0 && predatalen <= voice_len) {
                byte[] voiceData = predata;
                voice_len = predatalen;
                int heading = 0;

                int size;
                byte[] pcmData;
                while(true) {
                    // A fresh 300-byte buffer for each round, so bytes from an earlier chunk never
                    // carry over.
                    pcmData = new byte[300];
                    synchronized(AudioState.class) {
                        // If state is not 1, its value becomes the result; only 44100, 22050 and
                        // 11025 Hz can be encoded, and any other rate gives -5.
                        if(AudioState.state != 1) {
                            size = AudioState.state;
                        } else if(AudioState.sampleRate != 44100 && AudioState.sampleRate != 22050 && AudioState.sampleRate != 11025) {
                            size = -5;
                        } else {
                            size = AudioState.codec.encode(voiceData, voice_len, pcmData, AudioState.mode);
                        }
                    }

                    // A non-positive result ends the call, even when bytes from earlier chunks are
                    // already in the output.
                    if(size <= 0) {
                        return size;
                    }

                    // a chunk ending in 0x88 0x81 carries the index of the following chunk before that marker
                    if(pcmData[size - 2] != -120 || pcmData[size - 1] != -127) {
                        break;
                    }

                    // Payload is size minus 4 trailer bytes. E.g. size 20 ending 00 02 88 81 gives
                    // 16 payload bytes and next chunk 2. Both index bytes are unsigned.
                    int lastChunkSize = size - 4;
                    int nextChunk = pcmData[size - 3] & 0xff | (pcmData[lastChunkSize] & 0xff) << 8;
                    int overflow;
                    if(nextChunk > 0) {
                        int end = heading + lastChunkSize;
                        overflow = end - outputPcmData.length;
                        // The test is strict, so a chunk that exactly fills the output goes to the
                        // cut-off path below; that path copies the whole chunk and returns the
                        // output length.
                        if(overflow < 0) {
                            System.arraycopy(pcmData, 0, outputPcmData, heading, lastChunkSize);
                            heading = end;
                            // request the next chunk
                            voiceData = new byte[]{-16, -128, 0, 0, (byte) nextChunk};
                            voice_len = 5;
                            continue;
                        }
                    } else {
                        if(nextChunk != 0) {
                            continue;
                        }
                        // Index 0 marks the final chunk of the sequence.
                        int end = heading + lastChunkSize;
                        overflow = end - outputPcmData.length;
                        if(overflow < 0) {
                            System.arraycopy(pcmData, 0, outputPcmData, heading, lastChunkSize);
                            return end;
                        }
                    }

                    // a chunk that does not fit is cut at the end of the output
                    System.arraycopy(pcmData, 0, outputPcmData, heading, lastChunkSize - overflow);
                    return outputPcmData.length;
                }

                // an unmarked chunk is the last one, after those already appended
                int copied = Math.min(size, outputPcmData.length - heading);
                System.arraycopy(pcmData, 0, outputPcmData, heading, copied);
                return heading + copied;
            } else {
                return -13;
            }
        } else {
            return -12;
        }
    }

    /**
     * Returns true once the field is assigned; the same pattern holds for setMinAmplitude and
     * setTimeout.
     */
    public static boolean setAutoCheck(boolean enable) {
        try {
            AudioConfig.autoCheck = enable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void setAmpDecodeEnabled(boolean enable) {
        AudioConfig.ampDecodeEnabled = enable;
    }

    public static boolean setMinAmplitude(int amplitude) {
        try {
            AudioConfig.minAmplitude = amplitude;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean setTimeout(int timeoutMs) {
        try {
            AudioConfig.sendTimeoutMs = timeoutMs;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Still returns true when configure declines, for example with no codec or a worker that fails
     * to start; in that case AudioController.mode is left unchanged.
     */
    public static boolean setMode(int mode) {
        try {
                if(AudioState.configure(mode)) {
                   AudioController.mode = mode;
                }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Has no effect unless AudioState.running is true.
     */
    public static void reset() {
        AudioState.stop();
    }
}
