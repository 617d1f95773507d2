package audio.device;

public class AudioConfig {
    public int audioSource = 3;
    public int sampleRate = 44100;
    public int channelConfig = 2;
    public int audioFormat = 2;
    public int streamType = 1;
    public int trackBufferSize = 0;
    public int recordSampleRate = 44100;
    public int recordChannelConfig = 2;
    public int recordAudioFormat = 2;
    public int recordSource = 1;
    public int recordBufferSize = 0;

    /**
     * Playback and recording use the one rate given here; other fields keep their defaults.
     */
    public AudioConfig(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }
}
