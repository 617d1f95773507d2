/*
 * Wraps one AudioRecord built through AudioDevice.createAudioRecord. The constructor creates and
 * starts it at once through init. release stops and drops the record, so a later init builds a new
 * one. Every method locks the recorder.
 */
package audio.device;

import android.media.AudioRecord;
import android.os.SystemClock;

public class AudioRecorder {
    public AudioRecord record = null;
    public AudioConfig config;

    public AudioRecorder(AudioConfig config) {
        this.config = config;
        init();
    }

    /**
     * Creates and starts a record only when none exists, then busy-polls up to 2 s for
     * RECORDSTATE_RECORDING; false if it never gets there.
     */
    public synchronized boolean init() {
        if(record == null) {
            // A null result makes startRecording throw; the exception is caught below and init
            // returns false.
            record = AudioDevice.createAudioRecord(config);

            try {
                startRecording();
                long startTime = SystemClock.elapsedRealtime();

                do {
                    if(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        System.out.println("录音资源准备完成");
                        return true;
                    }
                } while(SystemClock.elapsedRealtime() - startTime <= 2000L);

                System.out.println("recording resource is occupied.");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // An existing record is kept, and true is returned without checking its state.
        return true;
    }

    public synchronized boolean release() {
        if(record != null) {
            record.stop();
            record.release();
            record = null;
        }
        return true;
    }

    public synchronized void startRecording() throws Exception {
        // AudioDevice.startRecording turns this exception into -6.
        if(record == null || record.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw new Exception("startRecording failed!");
        } else {
            record.startRecording();
        }
    }



}
