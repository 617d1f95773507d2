package app.sync.worker;

import app.audio.reader.AudioReader;
import audio.device.AudioDevice;

/**
 * Reads PCM while holding AudioDevice.trackLock and hands that lock back and forth with the player
 * thread.
 */
public class PcmReaderThread extends Thread {
	public AudioReader reader = new AudioReader();
	
	public ToneEncoder encoder = null;
    public int state = 0; // -1 waiting, 1 running
    public short[] pcm = new short[4096];

    public PcmReaderThread(ToneEncoder encoder) {
        this.encoder = encoder;
    }
	
	@Override
	public void run() {
		int count;
		while (true) {
			synchronized (AudioDevice.trackLock) {
				if (!AudioDevice.ready) {
					try {
						setState(-1);
						AudioDevice.trackLock.wait();
						setState(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				// An empty block only waits until no other thread holds the lock.
				synchronized (AudioDevice.recordLock) {
					
				}
				count = reader.read(pcm, 0, pcm.length);
				emitSamples(count);

				synchronized (encoder.lock) {
					
				}
				if (encoder.phase == 2){
					signalAndWait();
					continue;
				}
				int action;
				synchronized (encoder) {
					action = encoder.action;
				}
				if (action == 4) {
					signalAndWait();
					continue;
				}
				if (encoder.phase == 1) {
					encoder.action = 1;
					signalAndWait();
				}
				checkFinished();
			}
		}
	}
	
	public final void checkFinished() {
		int action;
		synchronized (encoder) {
			action = encoder.action;
		}
		if (action == 3) {
			AudioDevice.ready = false;
			signalAndWait();
		}
	}
			
	/**
	 * Must be called holding trackLock. It wakes one waiter and releases the lock while waiting.
	 */
	public final void signalAndWait() {
		AudioDevice.trackLock.notify();
		try {
			setState(-1);
			AudioDevice.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * pcm is reused on the next read, so each queue gets its own copy. Nothing is queued unless
	 * status is 0 and count is positive.
	 */
	public final void emitSamples(int count) {
        if (encoder.phase != 0 || count <= 0)
            return;
        encoder.totalSamples += count;
        
        short[] asample = new short[count];
        System.arraycopy(pcm, 0, asample, 0, count);
        
        synchronized (encoder.sampleQueue) {
        	encoder.outputQueue.add(asample.clone());
        	encoder.sampleQueue.add(asample);
			encoder.sampleQueue.notify();
		}
    }
	
	public synchronized void setState(int state) {
		this.state = state;
	}
}
