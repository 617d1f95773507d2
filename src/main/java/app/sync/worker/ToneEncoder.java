/*
 * Frames a byte message, turns it into a square-wave sample buffer through WaveBuilder, hands the
 * buffer to SendThread, then polls the volatile action and stage fields that other threads set
 * until a result ends the call. configure must run first so that the recorder, the player and the
 * FrameSyncer worker exist. When a send times out, the whole buffer is sent again while retries
 * last. After that, encode tries decoding outputQueue at stepped amplitudes, and stage 2 sends a
 * short one-bit tone. The static sequence byte goes into each framed message and advances on every
 * return.
 */
package app.sync.worker;

import android.os.SystemClock;

import core.paths.SyncerFactory;
import app.audio.common.AudioConfig;
import app.audio.common.ByteUtils;
import audio.device.AudioDevice;
import app.audio.placeholder.Placeholder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;

/**
 * 数据编码，然后通过SendThread发送出去
 */
public class ToneEncoder extends Observable {
	public int phase = 0;
	public int retries = 0;
	
	/**
	 * Other threads write this and encode polls it: -1 marks a send timeout, 2 requests the short
	 * tone, and 1 skips the give-up step after a decode.
	 */
	public volatile int stage = 0;
	/**
	 * Action 1 returns the received bytes and -3 or -1 end the call with -3. Actions 3 and 4 wait
	 * for the reader to stall, then move on to -1 or back to 0.
	 */
	public volatile int action = 0;
	public int contentLength = 0;
	public int elapsedTicks = 0;
	/**
	 * When action becomes 1, the first contentLength bytes hold the reply. With autoCheck on, its
	 * first frameBytes bytes are skipped when copying.
	 */
	public byte[] buffer = new byte[2048];
	public boolean idle = true;
	public LinkedList sampleQueue = new LinkedList();
	public LinkedList outputQueue = new LinkedList();
	public FrameSyncer worker = null;
	public SendThread sender = new SendThread(this); //发送数据
	public PcmReaderThread watcher = new PcmReaderThread(this); // 数据监听
	public WaveBuilder waveBuilder = new WaveBuilder();
	public int modulation = 0;
	
	public short[] signal = null;
	public int cursor = 0;
	public boolean started = true;
	public Object lock = new Object();
	/**
	 * All instances share this byte. It goes into the frame header and is incremented on every
	 * return from encode, wrapping from 127 to -128.
	 */
	public static byte sequence = 0;
	public int sampleRate;
	public int totalSamples = 0;

	/**
	 * Blocks until a result arrives: the byte count copied into out, or -3. All per-call fields
	 * are reset first, so values from an earlier call cannot steer the polling loop.
	 */
	public int encode(byte[] content, int length, byte[] out, int modulation) {
		cursor = 0;
		started = true;
		this.outputQueue.clear();
		AudioConfig.peakAmplitude = 0;
		this.phase = 0;
		this.action = 0;
		this.stage = 0;
		// syncDevice releases the audio device only on the retry pass where retries equals 3.
		this.retries = 5;
		
		int frameBytes = 0;
		
		byte[] segment;
		// With autoCheck on, the frame starts with -1 and the current sequence, so frameBytes is
		// 2.
		if (AudioConfig.autoCheck) {
			byte[] wrap = new byte[length + 2];
			frameBytes = wrap.length - length;
			wrap[0] = -1;

			wrap[1] = sequence;

			System.arraycopy(content, 0, wrap, 2, length);
			segment = wrap;
		} else {
			byte[] wrap = new byte[length];
			System.arraycopy(content, 0, wrap, 0, length);
			segment = wrap;
		}

		int frame = segment.length;
		byte payload[];
		if (frame <= segment.length && frame >= 1) {
			// CRC-16 校验，低字节在前追加到末尾
			char crc = '\uffff';
			for (int i = 0; i < frame; i++) {
				byte mixed = (byte) (segment[i] ^ (byte) (crc & 0xff));
				char term = (char) ((byte) (mixed ^ mixed << 4) & 0xff);
				crc = (char) (crc >> 8 ^ term << 8 ^ term << 3 ^ term >> 4);
			}
			payload = new byte[frame + 2];
			System.arraycopy(segment, 0, payload, 0, frame);
			payload[frame] = (byte) (crc & 0xff);
			payload[frame + 1] = (byte) (crc >> 8 & 0xff);
		} else {
			payload = null;
		}

		// 数据转为波形：前导、每4字节一组（组头+逐位符号）、结束标志、静音
		WaveBuilder builder = this.waveBuilder;
		int span = builder.lookupSpan(modulation, this.sampleRate);
		short[] signal;
		if (span == -1) {
			signal = null;
		} else {
			int payloadLength = payload.length;
			// Worked size, modulation 0 at 44100 Hz (span 24) with an 8-byte payload: preamble
			// 64*24=1536, two groups of 2*24+4*8*24=816, end mark 72 and silence 300*24=7200,
			// which gives 10440 samples.
			int preamble = WaveBuilder.preambleBlocks * span;
			int silence = WaveBuilder.silenceBlocks * span;
			int groupHead = span * 2;
			int endMark = span * 3;
			int total = preamble;
			int index = 0;
			// Mirrors the writing loop below, with one group head for every four bytes or fewer,
			// so the array size matches exactly.
			do {
				total += groupHead;
				for (int n = 0; n < 4 && index < payloadLength; index++, n++) {
					total = span * 8 + total;
				}
			} while (index < payloadLength);
			signal = new short[total + endMark + silence];
			int pos = 0;
			for (int i = 0; i < WaveBuilder.preambleBlocks; i++) {
				pos = builder.writeSymbol(0, signal, pos, span);
			}
			int byteIndex = 0;
			do {
				pos = builder.writeStart(signal, pos, span);
				for (int n = 0; n < 4 && byteIndex < payload.length; byteIndex++, n++) {
					byte bits = payload[byteIndex];
					// Bits are written least significant first.
					for (int bit = 0; bit < 8; bit++) {
						pos = (bits & 1) == 1 ? builder.writeSymbol(1, signal, pos, span) : builder.writeSymbol(0, signal, pos, span);
						bits >>= 1;
					}
				}
			} while (byteIndex < payload.length);
			int end = builder.writeEnd(signal, pos, span);
			// Silence is 210 spans of 0 symbols and 90 spans of flat zero samples, which fills the
			// 300 spans reserved above.
			for (int i = 0; i < WaveBuilder.silenceBlocks * 7 / 10; i++) {
				end = builder.writeSymbol(0, signal, end, span);
			}
			for (int i = 0; i < WaveBuilder.silenceBlocks * 3 / 10; i++) {
				for (int j = 0; j < span; j++) {
					signal[end + j] = 0;
				}
				end += span;
			}
		}

		this.signal = signal;
		AudioDevice.lastTime = SystemClock.elapsedRealtime();
		// The empty block only waits until no other thread holds the Placeholder class monitor.
		synchronized (Placeholder.class) {
		}
		this.sender.enqueue(this.signal);
		// Every exit from this loop is a return inside an action branch.
		while (true) {
			if (action != 0) {
				if (action == -3) {
					sequence++;
					return -3;
				}
				if (action == 1) {
					contentLength -= frameBytes; // 去除自动校验的帧
					System.arraycopy(buffer, frameBytes, out, 0, contentLength);
					sequence++;
					return contentLength;
				}
				if (action == -1) {
					worker.sampleQueue.clear();
					if (watcher.getState() == Thread.State.WAITING) {
						worker.setMode(-1);
					}
					sequence++;
					return -3;
				}
				// Actions 3 and 4 take effect only once isStalled is true; until then the loop
				// spins without sleeping.
				if (action == 3) {
					if (isStalled()) {
						action = -1;
					}
				} else if (action == 4) {
					if (isStalled()) {
						action = 0;
					}
				}
			} else {
				// The timeout counts from AudioDevice.lastTime, which is refreshed on each send
				// and each decode round.
				if (SystemClock.elapsedRealtime() - AudioDevice.lastTime > AudioConfig.sendTimeoutMs) {
					stage = -1;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(stage == -1){  
				// The same signal is queued again, and action 4 holds the loop until the reader
				// stalls before timeout polling resumes.
				if (AudioConfig.autoCheck && retries > 0) {
					syncDevice();
					retries--;
					signal = this.signal;
					AudioDevice.lastTime = SystemClock.elapsedRealtime();
					stage = 0;
					this.sender.enqueue(signal);
					action = 4;
					continue;
				}
				// Retries decoding the collected output in 250-sample steps, for peakAmplitude/250
				// rounds, capped at 1500 ms. A decoder result of 1 stops the search. Each round's
				// offset is passed through AudioConfig.minAmplitude.
				if(AudioConfig.ampDecodeEnabled){
					synchronized (lock) {
						long currentTime = SystemClock.elapsedRealtime();
						ArrayList collector = new ArrayList();
						for(int i = 0; i < this.outputQueue.size(); i++) {
							short[] chunk = (short[]) this.outputQueue.get(i);

							for(int k = 0; k < chunk.length; ++k) {
								collector.add(Short.valueOf(chunk[k]));
							}
						}
						int len = collector.size();
						short[] data = new short[len];
						for(int k = 0; k < len; ++k) {
							data[k] = (Short)collector.get(k);
						}
						ByteUtils.lowpass(data, 0, len);
						// For example, a peakAmplitude of 1100 gives 4 rounds with minAmplitude 0,
						// 250, 500 and 750; a value below 250 gives no rounds.
						int rounds = AudioConfig.peakAmplitude / 250;

						for(int round = 0; round < rounds; ++round) {
							AudioDevice.lastTime = SystemClock.elapsedRealtime();
							if(SystemClock.elapsedRealtime() - currentTime > 1500L) {
								break;
							}

							DecodeCallable dec;
							if(this.modulation == 3) {
								dec = new ShortRunDecoder(this);
							} else if(this.modulation == 0) {
								dec = new LongRunDecoder(this);
							} else {
								dec = null;
							}

							int offset = 250 * round;
							// Each round decodes a clone, so every round starts from the same
							// filtered samples.
							dec.mBuff = data.clone();
							AudioConfig.minAmplitude = offset;
							Integer result = (Integer) dec.call();
							if(result.intValue() == 1) {
								break;
							}
						}	
					}
				}
				// Unless stage became 1, action 3 makes the call return -3 once the reader stalls.
				if(stage != 1){
					action = 3;
					stage = 0;
					continue;
				}
			} else if (stage == 2) {
				// The tone is a preamble, a group head, one 1 bit and an end mark, giving
				// preambleBlocks+6 spans, which matches the array size.
				if (isStalled()) {
					stage = 0;
					WaveBuilder toneBuilder = this.waveBuilder;
					if(toneBuilder != null) {
						int toneSpan = toneBuilder.lookupSpan(this.modulation, this.sampleRate);
						short[] tone;
						if(toneSpan == -1) {
							tone = null;
						} else {
							tone = new short[toneSpan * 6 + WaveBuilder.preambleBlocks * toneSpan];
							int tonePos = 0;

							for(int i = 0; i < WaveBuilder.preambleBlocks; ++i) {
								tonePos = toneBuilder.writeSymbol(0, tone, tonePos, toneSpan);
							}
							
							tonePos = toneBuilder.writeStart(tone, tonePos, toneSpan);
							tonePos = toneBuilder.writeSymbol(1, tone, tonePos, toneSpan);
							toneBuilder.writeEnd(tone, tonePos, toneSpan);
						}
						AudioDevice.lastTime = SystemClock.elapsedRealtime();
						this.sender.enqueue(tone);
					}
				}
			}	
		}
	}

	/**
	 * Every 100 ms it queues a 300-sample dummy buffer and notifies sampleQueue until the current
	 * worker is null or terminated. It then starts a new FrameSyncer from SyncerFactory, returning
	 * false if none is made or if 3000 ms pass first.
	 */
	public boolean startWorker(int mod, int sampleRate) {
		this.idle = false;
		long start = SystemClock.elapsedRealtime();
		for (short[] stray = new short[300]; ; ) {
			synchronized(this.sampleQueue) {
				this.sampleQueue.add(stray);
				this.sampleQueue.notify();
			}

			if(this.worker == null || this.worker.getState() == Thread.State.TERMINATED) {
				this.idle = true;
				FrameSyncer syncer = SyncerFactory.createSyncer(sampleRate, mod, this.sampleQueue, this);
				if(syncer != null) {
					this.modulation = mod;
					this.worker = syncer;
					syncer.start();
					return true;
				} else {
					return false;
				}
			}

			if(SystemClock.elapsedRealtime() - start > 3000L) {
				return false;
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Reads the watcher's state field under the watcher's monitor; returns true only if it is -1
	 * and the thread is WAITING.
	 */
	public final boolean isStalled() { //线程等待
		int result = 0;
		synchronized(this.watcher) {
			result = this.watcher.state;
		}
		return result == -1 && this.watcher.getState() == Thread.State.WAITING;
	}
	
	/**
	 * Returns the code from AudioDevice.startRecording. Only on 1 does it wire the player and
	 * recorder, store the rate and start the worker after a 100 ms pause.
	 */
	public int configure(int mod, int sampleRate) {
		int l = AudioDevice.startRecording(sampleRate);
		if (l == 1) {
			if (this.sender != null) {
				this.sender.player = AudioDevice.getPlayer();
			}
			
			if (this.watcher != null && this.watcher.reader != null) {
				this.watcher.reader.recorder = AudioDevice.recorder;
			}

			this.sampleRate = sampleRate;

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.startWorker(mod, sampleRate);
			return l;
		} else {
			return l;
		}
	}
	
	public ToneEncoder(int rate) {
		this.sampleRate = rate;
	}
	
	/**
	 * Spends one retry to request the short tone through stage 2. With no retries left, action 3
	 * makes encode return -3.
	 */
	public final void nextStep() {
		syncDevice();
		
		if(this.retries > 0) {
			--this.retries;
			this.stage = 2;
		} else {
			this.action = 3;
			this.stage = 0;
		}
	}
	
	/**
	 * Acts only when retries is exactly 3, releasing and then stopping the audio device under
	 * recordLock with 10 ms pauses.
	 */
	public final void syncDevice() {
		if(this.retries == 3) {
			synchronized(AudioDevice.recordLock) {
				try {
					AudioDevice.releaseAll();
					Thread.sleep(10L);
					AudioDevice.stopAll();
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
