/*
 * Holds the process-wide audio objects: the current config, player and recorder, plus the last
 * AudioTrack and AudioRecord built. startRecording replaces the config, releases the old player
 * and recorder, and builds new ones. Their constructors create the track and record through
 * createAudioTrack and createAudioRecord. startRecording, getPlayer, stopAll and releaseAll lock
 * AudioDevice.class, so a restart and a getPlayer call never overlap. releaseAll empties the
 * player and recorder while keeping them, and stopAll rebuilds whichever has been emptied.
 */
package audio.device;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

public class AudioDevice {

    public static AudioTrack track;
    public static int minBufferSize;
    public static AudioRecord audioRecord;
    public static int recordBufferSize = 4096;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    public static AudioPlayer player;
    public static AudioConfig currentConfig;
    public static AudioRecorder recorder;
    public static boolean ready = false;
    public static long lastTime;

    public AudioDevice() {
    }

    /**
     * Returns 1 once the recorder reports RECORDSTATE_RECORDING, and -5 if that does not happen
     * within 2000 ms. It returns -6 if any step throws, including startRecording when the recorder
     * holds no initialized record.
     */
    public static synchronized int startRecording(int sampleRate) {
        currentConfig = new AudioConfig(sampleRate);

        try {
            // the player and recorder of an earlier start give up their track and microphone
            releaseAll();
            player = new AudioPlayer(currentConfig);
            recorder = new AudioRecorder(currentConfig);
            recorder.startRecording();
            long startTime = SystemClock.elapsedRealtime();



            // Busy-polls without sleeping; a null record counts as state -3, so the loop keeps
            // waiting instead of throwing.
            do {
                AudioRecord record = recorder.record;
                int state = record == null ? -3 : record.getRecordingState();
                if(state == AudioRecord.RECORDSTATE_RECORDING) {
                    return 1;
                }
            } while( SystemClock.elapsedRealtime() - startTime <= 2000L);

            return -5;
        } catch (Exception e) {
            e.printStackTrace();
            return -6;
        }
    }

  public static AudioTrack createAudioTrack(AudioConfig config) {
        // The platform minimum is used directly as the track buffer size.
        minBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
        config.trackBufferSize = minBufferSize;
      // trackBufferSize 0 records the failure.
      if (minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            config.trackBufferSize = 0;
            return null;
        } else {
            try {
                track = new AudioTrack(config.streamType, config.sampleRate, config.channelConfig, config.audioFormat, minBufferSize, config.trackMode);
            } catch (IllegalArgumentException e) {
                track = null;
            }

            // A track that did not reach STATE_INITIALIZED is released and null is returned; the
            // static track field always equals the return value.
            if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
                if (track != null) {
                    track.release();
                    track = null;
                }
            }

            return track;
        }
    }

    public static AudioRecord createAudioRecord(AudioConfig config) {
        recordBufferSize = 4096;
        // The buffer is at least 4096 bytes even when the platform minimum is smaller; an error
        // code is kept for the check below.
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);
        if(config.recordBufferSize >= 0 && config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }

        // Error codes are negative, so the floor above skips them: a minimum of 3000 becomes 4096,
        // while ERROR_BAD_VALUE stays negative and makes this return null.
        if(config.recordBufferSize == AudioRecord.ERROR || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        } else {
            try {
                audioRecord = new AudioRecord(config.recordSource, config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat, config.recordBufferSize);
            } catch (IllegalArgumentException e) {
                audioRecord = null;
            }

            // Null unless the record reached STATE_INITIALIZED; one that did not is released.
            if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
            }
            return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED?audioRecord:null;
        }
    }

    public static synchronized AudioPlayer getPlayer() {
        return player;
    }

    public static void updateTimestamp() {
        lastTime = SystemClock.elapsedRealtime();
    }

    /**
     * Despite the name, calls init on each object; init creates a track or record only where one
     * was released, and leaves existing ones alone. Returns false only if an exception escapes.
     */
    public static synchronized boolean stopAll() {
        try {
            if(player != null) {
                player.init();
            }

            if(recorder != null) {
                recorder.init();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops and releases the track and record but keeps the player and recorder objects, so
     * stopAll or their init can rebuild them.
     */
    public static synchronized boolean releaseAll() {
        try {
            if(player != null) {
                player.release();
            }

            if(recorder != null) {
                recorder.release();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
