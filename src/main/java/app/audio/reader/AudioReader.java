/*
 * Reads PCM samples from the shared device recorder: it binds to the recorder on first use, starts
 * recording if it is stopped, then reads under a lock on the recorder.
 */
package app.audio.reader;

import android.media.AudioRecord;

import audio.device.AudioDevice;
import audio.device.AudioRecorder;

/**
 *
 * 音频数据读取类
 *
 */

public class AudioReader {

    public AudioRecorder recorder = null;

    public byte[] buffer = new byte[4 * 1024];

    public AudioReader() {}

    public int read(short[] buffer, int offsetInShorts, int sizeInShorts) {
        int readBytes = 0;
        boolean success = true;

        if (this.recorder == null) {
            // If no shared recorder exists yet, read returns 0 and the next call tries to bind
            // again.
            this.recorder = AudioDevice.recorder;

            if (this.recorder == null) {
                return readBytes;
            }
        }

        AudioRecord audioRecord = this.recorder.record;
        // without an AudioRecord the state is -3, so recording is not started
        int audioRecordState = audioRecord != null ? audioRecord.getRecordingState() : -3;

        // Only a stopped record is restarted; a start failure skips the read and returns 0.
        if (audioRecordState ==  AudioRecord.RECORDSTATE_STOPPED) {

            try {
                this.recorder.startRecording();
            } catch(Exception e) {
                e.printStackTrace();
                success = false;
            }
        }

        if (success) {
            synchronized(this.recorder) {

                // The record is read again here under the lock rather than taken from the local
                // copy, so a record cleared meanwhile gives ERROR_BAD_VALUE.
                if (this.recorder.record != null) {
                    // AudioRecord.read returns the number of shorts read or a negative error code.
                    readBytes = this.recorder.record.read(buffer, offsetInShorts, sizeInShorts);
                }
                else {
                    readBytes = AudioRecord.ERROR_BAD_VALUE;
                }
            }
        }

        return readBytes;
    }
}
