package app.sync.worker;

import app.audio.common.AudioConfig;
import app.audio.common.ByteUtils;
import app.audio.common.DebugLog;
import app.audio.common.RecorderParams;
import audio.device.AudioDevice;
import java.util.LinkedList;

/**
 * Decoding thread: queued sample blocks become -1/0/1 values, edges found in them become symbols,
 * and symbols become bits and bytes. The mode field selects the step: -1 resets buffer positions,
 * 0 scans for an edge, 1 follows edges.
 */
public abstract class FrameSyncer extends Thread {
	public LinkedList sampleQueue;
	
	public short[] sampleBuf;
	
	public int readPos,
	           sampleTotal;
	
	public int mode;
	
	public RecorderParams current,
						  candidate;
	
	public int[] symbols;
	
	public int symCount,
			   symStart,
			   phase,
			   lastSymbol;
	
	public byte[] outBuf;
	
	public int outLen,
			   bitCount,
			   bitBuf[];
	
	public int syncCount;
	
	public ToneEncoder encoder;
	
	
	
	public FrameSyncer(LinkedList ll, ToneEncoder cEncoder) {
	    readPos = 0;
	    sampleTotal = 0;
	    sampleBuf = new short[8192];
	    mode = 0;
	    current = new RecorderParams();
	    candidate = new RecorderParams();
	    symbols = new int[6];
	    symCount = 0;
	    symStart = 0;
	    phase = 0;
	    lastSymbol = 0;
	    outBuf = new byte[2048];
	    outLen = 0;
	    bitCount = 0;
	    bitBuf = new int[8];
	    syncCount = 0;
		sampleQueue = ll;
		encoder = cEncoder;
	    encoder.elapsedTicks = 0;
	}
	
    /**
     * Maps each sample to its sign when its magnitude is above AudioConfig.minAmplitude, else to 0.
     * Example: with a threshold of 500, -800 gives -1 and 300 gives 0. The largest magnitude seen
     * is kept in AudioConfig.peakAmplitude. Math.abs of a short is taken as an int, so -32768 gives
     * 32768 without overflow.
     */
    public static void thresholdSamples(short b[]) {
        for (int j = 0; j < b.length; j++) {
        	try {
	            int absVal = Math.abs(b[j]);
	            if (AudioConfig.peakAmplitude < absVal){
	            	AudioConfig.peakAmplitude = absVal; 
	            }
	            if (absVal > AudioConfig.minAmplitude) {
	                b[j] = (short) (b[j] > 0 ? 1 : -1);
	            } else {
	                b[j] = 0;
	            }
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + j);
			}
        }
    }
    
	@Override
	public void run() {
		while (encoder.idle) {
			LinkedList ll = sampleQueue;
			synchronized (ll) {
				try {
					if (sampleQueue.isEmpty()) {
						sampleQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Compaction: the unread tail moves to index 0, and the current positions are
				// shifted by the same amount so they still index sampleBuf. elapsedTicks adds up
				// the dropped samples, so elapsedTicks + index stays an absolute position.
				// Example: readPos 8000 and sampleTotal 8050 move 50 samples to 0..49 and add 8000
				// to elapsedTicks.
				if (sampleTotal - readPos < 100) {
					encoder.elapsedTicks += readPos;
					int k2 = 0;
					for (int l2 = readPos; l2 < sampleTotal; l2++) {
						sampleBuf[k2++] = sampleBuf[l2];
					}
					current.sampleRate -= readPos;
					current.count -= readPos;
					current.level -= readPos;
					sampleTotal -= readPos;
					readPos = 0;
					try {
						if (!sampleQueue.isEmpty()) {
			                short b[] = (short[])sampleQueue.poll();
			                ByteUtils.lowpass(b, 0, b.length);
			                thresholdSamples(b);
			                System.arraycopy(b, 0, sampleBuf, sampleTotal, b.length);
			                sampleTotal += b.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				switch (mode) {
					case -1:
						readPos = 0;
						sampleTotal = 0;
						encoder.elapsedTicks = 0;
						setMode(0);
						break;
						
					case 0:
						if (scanPattern()) {
							setMode(1);
						}
						break;
					case 1:
						advance();
						break;
				}
			}
		}
	}
    /**
     * The edge that findMatch puts in candidate is taken only when computeScore is nonzero. Any
     * failure drops back to scanning. The swap reuses both objects, so no allocation happens per
     * edge.
     */
    public int advance() {
        if (candidate == null) {
            setMode(0);
            return 0;
        }
        if (findMatch() == -1) {
            setMode(0);
            return 0;
        }
        if (computeScore(candidate) == 0) {
            setMode(0);
            return 0;
        }
        candidate.isActive = true;
        RecorderParams recorderparams = current;
        current = candidate;
        candidate = recorderparams;
        readPos = current.level;
        return 0;
    }

    public abstract int computeScore(RecorderParams recorderparams);

    public synchronized void setMode(int i) {
        mode = i;
    }

    public void reportError(String s) {
        DebugLog.dump();
        setMode(0);
        outLen = 0;
        bitCount = 0;
        lastSymbol = 0;
        phase = 0;
    }

    /**
     * Symbols are kept from symStart to symCount and shifted to the front on every call. A sync
     * frame is a a b -b with a and b nonzero and a != b, e.g. 1 1 -1 1.
     */
    public void pushSymbol(int i) {
        symbols[symCount++] = i;
        switch (phase) {
        case 0: // waiting for a sync frame
            if (symCount < symStart + 4) {
                break;
            }
            int j;
            for (j = symStart; j <= symCount - 4; j++) {
                if (symbols[j] != 0 && symbols[j] == symbols[j + 1] && symbols[j + 2] != 0 && symbols[j + 2] + symbols[j + 3] == 0 && symbols[j + 1] != symbols[j + 2]) {
                    symStart = j + 4;
                    lastSymbol = symbols[j + 3];
                    phase = 1;
                    break;
                }
            }

            // With no sync frame found, leading zeros from the last tried start are dropped so the
            // next search does not repeat them.
            if (phase == 0) {
                int k;
                for (k = j; k < symCount && symbols[k] == 0; k++) {
                }
                symStart = k;
            }
            break;

        // Each pair x -x with x nonzero is one bit. It is 1 when x equals the previous pair's
        // second symbol. Example: lastSymbol 1 and pair 1 -1 give 1, then lastSymbol is -1, so
        // another 1 -1 gives 0.
        case 1: // decoding bits until a stop frame
            if (lastSymbol == STREAM_NONE) {
                reportError("lastETUEndWith == NONE");
                break;
            }
            if (symCount < symStart + 2) {
                break;
            }
            if (symbols[symStart] == 0 || symbols[symStart] + symbols[symStart + 1] != 0) {
                if (symbols[symStart] == 0) {
                    reportError("buff none");
                    break;
                }
                // Any other pair must start a stop frame x y y -y, which ends the message.
                if (symCount >= symStart + 4) {
                    if (symbols[symStart + 2] != 0 && symbols[symStart + 2] + symbols[symStart + 3] == 0) {
                        if (symbols[symStart + 2] == symbols[symStart + 1]) {
                            flushOutput();
                            symStart += 4;
                            phase = 0;
                        } else {
                            reportError("\u7B49\u5F85\u505C\u6B62\u5E27\u51FA\u9519 2\u548C3\u4E0D\u76F8\u7B49");
                        }
                    } else {
                        reportError("\u7B49\u5F85\u505C\u6B62\u5E27\u51FA\u9519 3\u548C4\u4E0D\u76F8\u53CD");
                    }
                }
                break;
            }
            if (symbols[symStart] == lastSymbol) {
                emitBit(1);
            } else {
                emitBit(0);
            }
            lastSymbol = symbols[symStart + 1];
            symStart += 2;
            break;

        // After every fourth byte the next four symbols must be x x y -y with x == -lastSymbol. y
        // == x means stop, otherwise decoding goes on.
        case 2: // after every 4 bytes: a sync or a stop frame
            if (symCount < symStart + 4) {
                break;
            }
            if (symbols[symStart] != 0 && symbols[symStart] + lastSymbol == 0 && symbols[symStart + 1] == symbols[symStart] && symbols[symStart + 2] != 0 && symbols[symStart + 2] + symbols[symStart + 3] == 0) {
                if (symbols[symStart + 1] == symbols[symStart + 2]) {
                    flushOutput();
                } else {
                    phase = 1;
                }
                lastSymbol = symbols[symStart + 3];
                symStart += 4;
            } else {
                StringBuilder builder = new StringBuilder("\u7B49\u5F85\u540C\u6B65\u5E27/\u505C\u6B62\u5E27 \u51FA\u9519 12\u76F8\u7B49 34\u76F8\u53CD \u4E0D\u6210\u7ACB , ");
                builder.append(lastSymbol).append(" ");
                builder.append(symbols[symStart]).append(" ");
                builder.append(symbols[symStart + 1]).append(" ");
                builder.append(symbols[symStart + 2]).append(" ");
                builder.append(symbols[symStart + 3]);
                reportError(builder.toString());
            }
            break;
        }
        // move the unconsumed symbols to the front
        int k = 0;
        for (int l = symStart; l < symCount; l++) {
            symbols[k++] = symbols[l];
        }

        symCount -= symStart;
        symStart = 0;
    }

    public static final int STREAM_NONE = 0;


    /**
     * Bits arrive least significant first: 1 then seven 0s give 0x01. outBuf holds at most 2048
     * bytes.
     */
    public final void emitBit(int i) {
        bitBuf[bitCount] = i;
        bitCount++;
        if (bitCount >= 8) { //8 bit
            i = 0;
            for (int j = 0; j < 8; j++) {
                i <<= 1;
                i |= bitBuf[7 - j];
            }

            if (outLen >= outBuf.length) {
                reportError("frame too long");
                return;
            }
            outBuf[outLen++] = (byte) i;
            bitCount = 0;
       }
        if (outLen != 0 && outLen % 4 == 0 && bitCount == 0) {
            phase = 2;
        }
    }
    /**
     * With no bytes, mode goes back to scanning. Otherwise the bytes are handed to the encoder
     * under its lock only if ByteUtils.verifyCrc passes and, with autoCheck, if byte 1 equals
     * ToneEncoder.sequence. The final two bytes are left out of outLength. A failed check calls
     * doNextStep. Pending blocks are then dropped and mode -1 resets the buffer positions.
     */
    public final void flushOutput() {
        if (outLen == 0) {
            if (bitCount == 1 && bitBuf[0] == 0) { // single 0 bit
            	AudioDevice.updateTimestamp();
            }
            setMode(STREAM_SYNC);
        } else {
    		ToneEncoder cEncoder = encoder;
            byte[] buff = outBuf;
            int used = outLen;
			synchronized (cEncoder) {
	            if (buff != null && used > 0) {
	            	// validation
	            	if (ByteUtils.verifyCrc(buff, used)) {
	            		if(!AudioConfig.autoCheck) {
		            		cEncoder.phase = 1;
		            		System.arraycopy(buff, 0, cEncoder.buffer, 0, used);
		            		cEncoder.contentLength = used - 2;
	            		} else {
                            byte svrSeq  = ToneEncoder.sequence;
                            int i = used;
                            boolean success = false;
                            if(i > 2)
                                if(svrSeq == buff[1])
                                	success = true;
                            if(!success) {
                            	cEncoder.nextStep();
                            }else {
	            			    cEncoder.phase = 1;
	            			    System.arraycopy(buff, 0, cEncoder.buffer, 0, used);
	            			    cEncoder.contentLength = used - 2;
                            }
	            		}
	            	} else {
	            		cEncoder.nextStep();
	            	}
	            } else {
	            	cEncoder.phase = -3;
	            }
			}
        	DebugLog.dump();

    		syncCount++;
    		sampleQueue.clear();
    		setMode(STREAM_IDLE);
        }
        outLen = 0;
        bitCount = 0;
        lastSymbol = 0;
        phase = 0;
    }
    
    private static final int STREAM_IDLE = -1;
    private static final int STREAM_SYNC = 0;
    /**
     * Searches at most (span + 3) * 3 = 45 samples for 1 1 followed by -1 at offsets 3 to 5, or
     * the same with signs reversed. k stays below sampleTotal - 5, so k + 5 is always readable.
     * isReady records the polarity: false for falling, true for rising. With no match, a 0 symbol
     * is pushed and the window moves on by span.
     */
    public boolean scanPattern() {
        boolean foundMatch = false;
        // look for a (1, 1, _, -1) or (-1, -1, _, 1) edge within the search window
        int k;
        for (k = readPos; k < readPos + (span + 3) * 3 && k < sampleTotal - 5
        		&& (sampleBuf[k] != 1 || sampleBuf[k + 1] != 1 || sampleBuf[k + 3] != -1
        		&& sampleBuf[k + 4] != -1 && sampleBuf[k + 5] != -1) && (
        		sampleBuf[k] != -1 || sampleBuf[k + 1] != -1 || sampleBuf[k + 3] != 1
        		&& sampleBuf[k + 4] != 1 && sampleBuf[k + 5] != 1); k++);
        if (k < readPos + (span + 3) * 3 && k < sampleTotal - 5) {
            if (sampleBuf[k] == 1 && sampleBuf[k + 1] == 1 && (sampleBuf[k + 3] == -1 || sampleBuf[k + 4] == -1 || sampleBuf[k + 5] == -1)) {
                current.sampleRate = k + 4;
                current.bitDepth = sampleBuf[k + 4];
                current.count = k + 3;
                current.level = k + 5;
                current.timeout = 1;
                current.isActive = true;
                current.isReady = false;
                pushSymbol(1);
                pushSymbol(-1);
            } else {
                current.sampleRate = k + 4;
                current.bitDepth = sampleBuf[k + 4];
                current.count = k + 3;
                current.level = k + 5;
                current.timeout = 1;
                current.isActive = true;
                current.isReady = true;
                pushSymbol(-1);
                pushSymbol(1);
            }
            readPos = k + 5;
            foundMatch = true;
        }
        if (!foundMatch) {
            pushSymbol(STREAM_NONE);
            readPos += span;
        } else if (encoder.started) {
        	encoder.started = false;
        	encoder.cursor = encoder.elapsedTicks + readPos;
        }
        return foundMatch;
    }
    
    /**
     * From current.level + 1, the first nonzero sample whose sign matches current.isReady opens a
     * run, and zeros inside the run are skipped. The run ends before the first sample of opposite
     * sign. Example: level 10, isReady true, samples 0 1 1 -1 at 11..14 give count 12, level 13
     * and isReady false. Returns -1 if the run does not end within the window.
     */
    public int findMatch() {
        if (current == null) {
            return -1;
        }
        
        if (!current.isActive) {
            return -1;
        }
        int start = current.level;
        int k = start;
        int end = Math.min(start + (span + 3) * 3, sampleTotal);
        int l = k + 1;
        boolean isFirst = true;
        boolean bitDepth = false;
        int nextLevelStart = start;
        do {
            if (l >= end) {
                break;
            }
            short sample = sampleBuf[l];
            if(Math.abs(sample) == 1) {
                if (isFirst) {
                    if ((sample > 0) == current.isReady) {
                        start = l;
                        bitDepth =  sample > 0;
                        isFirst = false;
                    }
                } else if ((sample > 0) != bitDepth) {
                    nextLevelStart = l - 1;
                    break;
                }
            }
            l++;
        } while (true);
        if (l < end) {
            candidate.count = start;
            candidate.level = nextLevelStart;
            candidate.sampleRate = k;
            candidate.bitDepth = sampleBuf[k];
            candidate.isReady = !current.isReady;
            return k;
        } else {
            return -1;
        }
    }
    
    public static int span = 12;
}
