package app.sync.worker;

import android.media.AudioTrack;
import audio.device.AudioDevice;
import audio.device.AudioPlayer;
import java.util.LinkedList;

/**
 * Plays the most recent queued buffer, then passes trackLock to the reader thread.
 */
public class SendThread extends Thread {

	public LinkedList queue = new LinkedList();
	public ToneEncoder encoder = null;
	
	public int loops = 0;
    public AudioPlayer player = AudioDevice.getPlayer();
    public String name = "SendThread";
    
    public SendThread(ToneEncoder cEncoder) {
    	encoder = cEncoder;
    }
    
    /**
     * Replaces any pending buffer, so only the latest one gets played.
     */
    public synchronized void enqueue(short[] src) {
		synchronized (queue) {
			queue.clear();
			queue.add(src);
		}
	}
    
	@Override
	public void run() {
		while (true) {
			loops++;
			short[] buf2 = null;
			if (encoder.phase == 0) {
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (player == null) {
						player = AudioDevice.getPlayer();
						continue;
					}
					buf2 = (short[]) queue.poll();
				}
				if (player != null) {
					int trackState;
					synchronized (player) {
						if (player.track == null) {
							trackState = -1;
						} else {
							trackState = player.track.getState();
						}
					}
					// -1 means no track yet, so the loop retries after 20 ms; the buffer waits for it
					// unless a newer one has been queued.
					if (trackState == -1) {
						synchronized (queue) {
							if (buf2 != null && queue.isEmpty()) {
								queue.add(buf2);
							}
						}
						try {
							sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					if (buf2 != null && player != null) {
						synchronized (AudioDevice.trackLock) {
							// Reset before playback so that counting starts from the start of this
							// buffer.
							encoder.elapsedTicks = 0;
							encoder.action = 0;
							AudioPlayer player2 = player;
							synchronized (player2) {
								if (player2.track != null) {
									player2.track.play();
								}
							}
							int end = buf2.length;
							int start = 0;
							// write may accept fewer samples than asked, so the loop goes on until
							// all are written, playback stops or an error code is returned.
							while (start < end && player != null && player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
								int len = player.write(buf2, start, end - start);
								if (AudioTrack.ERROR_INVALID_OPERATION == len || AudioTrack.ERROR_BAD_VALUE == len) {
									break;
								}
								start += len;
							}
							
							player.flush();
							player.stop();
							// signal and wait
							AudioDevice.ready = true;
							AudioDevice.trackLock.notify();
							try {
								AudioDevice.trackLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
