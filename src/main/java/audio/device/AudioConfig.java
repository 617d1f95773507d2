/*
 * Bundles the playback and recording parameters that AudioDevice uses to build an AudioTrack and
 * an AudioRecord. The constructor gives both directions one sample rate.
 */
package audio.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {
    public int streamType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 44100;
    public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int trackMode = AudioTrack.MODE_STREAM;
    /**
     * Filled by AudioDevice.createAudioTrack; 0 means the platform reported an error.
     */
    public int trackBufferSize = 0;
    public int recordSampleRate = 44100;
    public int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int recordSource = MediaRecorder.AudioSource.MIC;
    /**
     * Filled by AudioDevice.createAudioRecord with the platform minimum, raised to at least 4096.
     */
    public int recordBufferSize = 0;

    public AudioConfig(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }
}
