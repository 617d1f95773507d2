/*
 * Wraps one AudioTrack built from an AudioConfig. The constructor creates it through
 * AudioDevice.createAudioTrack, and init recreates it only after release has set it to null. Every
 * method locks the player and allows a null track.
 */
package audio.device;

import android.media.AudioTrack;

public class AudioPlayer {
    public AudioTrack track = null;
    public AudioConfig config;

    public AudioPlayer (AudioConfig config) {
        this.config = config;
        init();
    }

    /**
     * Returns 0 when there is no track or write throws; otherwise it returns AudioTrack.write's
     * result.
     */
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        try {
            if(track == null) {
                return 0;
            } else {
                int written = track.write(audioData, offsetInShorts, sizeInShorts);
                return written;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * True whenever creation was attempted, even if createAudioTrack returned null.
     */
    public synchronized boolean init() {

        if(track == null) {
            track = AudioDevice.createAudioTrack(config);
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean release() {
        if(track == null) {
            return true;
        } else if(track != null) {
            track.stop();
            track.release();
            track = null;
            return true;
        } else {
            return false;
        }
    }


    /**
     * -1 stands for no track.
     */
    public synchronized int getPlayState() {
        return track == null?-1:track.getPlayState();
    }

    public synchronized void stop() {
        if(track != null) {
            track.stop();
        }
    }

    public synchronized void flush() {
        if(track != null) {
            track.flush();
        }

    }
}
