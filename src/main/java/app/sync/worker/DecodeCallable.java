package app.sync.worker;

import app.audio.common.AudioConfig;
import app.audio.common.ByteUtils;
import app.audio.common.DebugLog;
import app.audio.common.RecorderParams;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/**
 * update() hands over a LinkedList, and call() decodes mBuff until mStatus becomes 1 (decoded) or
 * 2 (finished).
 */
public abstract class DecodeCallable implements Observer, Callable {
	public LinkedList mQueue = new LinkedList();

    public ToneEncoder mOwner;

	//支持模式
	public final static int MODE_IDLE = 0;

	public final static int MODE_BUSY= -1;
    private final static int MODE_SYNCING =1;

	//输入缓冲
	public short[] mBuff;
	//当前读取位置
	public int mCurrentIndex;
	//采样总数
	public int mCurrentSampleCount;
	public int mMode;
	public int mDepth;

	// 两个可复用的记录
	public RecorderParams mCurrentPattern;
	public RecorderParams mCandidate;
	public String mToken;

	//执行状态 0 继续执行, 1 解码成功, 2 结束
	public int mStatus;

	/**
	 * pushSymbol shifts unconsumed entries to the front after every push, so only pending symbols
	 * occupy the array.
	 */
	public  int mHistoryList[];
	public int mHistoryLen,mHistoryIndex;


	//解码阶段  0 搜索同步帧 1 读取数据位 2 每4个字节后校验同步帧/停止帧
	public  int mComparePhase;

	public int mLastDoneSymbol;

	public byte[] mDecodeLine;
	public int mDecodeLineIndex,mDecodeBitBuffIndex;
	/**
	 * One entry per bit; emitBit packs eight of them into one byte of mDecodeLine.
	 */
	public  int []mDecodeBitBuff;

	public DecodeCallable(ToneEncoder owner) {
        mOwner =owner;
		mOwner.elapsedTicks=0;

		mDepth=3;
		mBuff = new short[8192];
		mCurrentIndex =0;

		mCurrentPattern =new RecorderParams();
		mCandidate =new RecorderParams();
		mToken = "DecodeCallable";
		mStatus =0;

        mHistoryList=new int[6];
        mHistoryLen=0;
        mHistoryIndex=0;
		mComparePhase =0;
		mLastDoneSymbol =0;

		mDecodeLine=new byte[2048];
		mDecodeLineIndex=0;
		mDecodeBitBuffIndex=0;
		mDecodeBitBuff=new int[8];
	}

	@Override
	public  synchronized void update(Observable o, Object arg) {
		// The argument must be a LinkedList, or the cast throws ClassCastException.
		mQueue=(LinkedList) arg;
	}

	public abstract int computeScore(RecorderParams pattern);

	// 按阈值把采样归一化为 1 / -1 / 0
    public static void thresholdSamples(short[] mBuff) {
        for (int mCurrentIndex = 0; mCurrentIndex < mBuff.length; mCurrentIndex++) {
            try {
                // Samples above AudioConfig.minAmplitude in magnitude become +1 or -1 by sign, and
                // all others become 0. The later matchers rely on only these three values.
                if(Math.abs(mBuff[mCurrentIndex])>AudioConfig.minAmplitude){
                    mBuff[mCurrentIndex] = (short)(mBuff[mCurrentIndex] > 0 ? 1 : -1);
                }else{
                    mBuff[mCurrentIndex]=0;
                }

            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + mCurrentIndex);
            }
        }
    }

	public synchronized void setMode(int mode) {
        mMode=mode;

	}
	public void reportError(String str) {
		DebugLog.dump();

		// Status 2 only after more than 8 bytes. Otherwise the loop goes on scanning for a new
		// sync.
		if (mDecodeLineIndex > 8) {
			mStatus = 2;
		}

		setMode(0);
		// 丢弃当前解码数据
		mDecodeLineIndex=0;
		mDecodeBitBuffIndex=0;
		mLastDoneSymbol =0;
		mComparePhase =0;
	}

	@Override
	public synchronized Object call() {
        thresholdSamples( mBuff);

        // Every call adds the whole buffer length, whether or not the samples were read.
        mCurrentSampleCount +=mBuff.length;

        while (mStatus == 0) {
            int readableSampleCount = mCurrentSampleCount - mCurrentIndex;

            //已无可读采样，结束本次执行
            if (readableSampleCount <= 0) {
		            // The switch still runs once more in this pass before the loop test sees the
		            // new status.
		            mStatus = 2;
            }

            switch (mMode) {
                // flushDecode sets this mode after handing off data, so the next pass rewinds
                // positions and the owner score.
                case MODE_BUSY:
                    mCurrentIndex =0;
                    mCurrentSampleCount =0;
					mOwner.elapsedTicks=0;
                    setMode(MODE_IDLE);
                    break;
                case MODE_IDLE:
                    if (scanPattern())
                        setMode(MODE_SYNCING);
                    break;
                case MODE_SYNCING:
                    advance();
                    break;
            }
        }// end of while

        return mStatus;
    }

    /**
     * A run starts at the first nonzero sample whose sign is positive exactly when isReady is set,
     * and it ends before the first nonzero sample of the other sign. Zeros inside a run are
     * skipped. It returns -1 if the pattern is null, inactive or has no sign change in the window.
     */
    public int findMatch() {
        RecorderParams pattern = mCurrentPattern;
        if (pattern == null) return -1;
        if (!pattern.isActive) return -1;

        int indexAhead = pattern.level;
        // With mDepth=3, the window covers 18 samples past the end of the current pattern.
        int indexLimit = pattern.level + 3 * (3 + mDepth);
        if (indexLimit > mBuff.length) indexLimit = mBuff.length;

        int mCurrentIndex = pattern.level;
         int shortCount=1;

		int signedRead=0;

        indexAhead++;
         int temp;
        int j;
        for (j = indexAhead; j < indexLimit; j++) {
            if (j >= mBuff.length) break;
			temp = mBuff[j];
            if (Math.abs(temp) == 1) {
                if (shortCount ==1 && (temp > 0 == mCurrentPattern.isReady)) {
                    //开始记录
                    shortCount = 0;
                    mCurrentIndex = j;

					signedRead= temp > 0  ? 1 : 0;
                } else if (shortCount ==0) {
					int currentSign=temp > 0  ? 1 : 0;
					if(currentSign!=signedRead){
						//结束 记录
						indexAhead=j-1;
						break;
					}

                }
            }
        }// end of for
        // Because indexLimit never exceeds mBuff.length, j is below it only after the break on a
        // sign change.
        if (j < indexLimit) {
            // count is the first sample of the run and level is the last, so computeScore can take
            // level - count as the width.
            mCandidate.count =mCurrentIndex;
            mCandidate.level =indexAhead ;
            mCandidate.sampleRate = pattern.level;
            mCandidate.bitDepth= mBuff[pattern.level];
            mCandidate.isReady = !mCurrentPattern.isReady;

            return pattern.level;
        }

        return -1;
    }

	/**
	 * The edge looks for two equal nonzero samples at i and i+1 and the opposite sign at i+5.
	 * Stopping 5 short of mCurrentSampleCount keeps i+5 readable.
	 */
	public boolean scanPattern() {
		int currentIndex = mCurrentIndex;

		int count = currentIndex + 3 * (mDepth +3);
		boolean found = false;
		int beginInt;

		int upCountStart,upCountEnd,downCountStart,downCountEnd;
		for (; currentIndex < count &&currentIndex<mCurrentSampleCount-5; currentIndex++) {
			upCountStart=currentIndex;
			upCountEnd=currentIndex+1;
			downCountStart=currentIndex+3;
			downCountEnd=currentIndex+4;
			beginInt=currentIndex+5;
			//检测到上升沿

			int upStartVal= mBuff[upCountStart];
			int upEndVal= mBuff[upCountEnd];
			int downStartVal= mBuff[downCountStart];
			int downndVal= mBuff[downCountEnd];
			int beginVal= mBuff[beginInt];

			// A pattern that starts positive leaves isReady false, and one that starts negative
			// sets it true.
			if (upStartVal==1&&upEndVal==1&&beginVal==-1) {
				mCurrentPattern.count =downCountStart;
				mCurrentPattern.level =beginInt;
				mCurrentPattern.sampleRate =downCountEnd;
				mCurrentPattern.bitDepth= mBuff[downCountEnd];
				mCurrentPattern.timeout = 1;
				mCurrentPattern.isActive =true;
				mCurrentPattern.isReady=false;

				pushSymbol(1);
				pushSymbol(-1);

				mCurrentIndex =beginInt;
				found = true;
				break;
			}
			if (upStartVal==-1&&upEndVal==-1&&beginVal==1) {
				//第一个是-1
				mCurrentPattern.count =downCountStart;
				mCurrentPattern.level =beginInt;
				mCurrentPattern.sampleRate =downCountEnd;
				mCurrentPattern.bitDepth= mBuff[downCountEnd];
				mCurrentPattern.timeout = 1;
				mCurrentPattern.isActive =true;
				mCurrentPattern.isReady=true;

				pushSymbol(-1);
				pushSymbol(1);

				mCurrentIndex =beginInt;
				found = true;
				break;
			}
		}

		if (!found) {
			//未找到时 index 后移 mDepth 个单位
			pushSymbol(0);
			// A miss advances by only mDepth, not by the whole scanned window, so later windows
			// overlap.
			mCurrentIndex += mDepth;
		}

		return found;
	}

	public void pushSymbol(int symbol) {
        mHistoryList[mHistoryLen++] = symbol;

		switch (mComparePhase) {
			// A sync frame is a, a, -a, a with a nonzero, for example 1, 1, -1, 1. It sets
			// mLastDoneSymbol to the fourth symbol and starts reading bits.
			case 0:
				// 搜索同步帧：12相等 34相反 且2和3不相等
                if (mHistoryLen >= mHistoryIndex + 4) {
					int i = mHistoryIndex;
					for (; i <= mHistoryLen - 4; i++) {
						boolean matched = (mHistoryList[i] != 0)
								&& (mHistoryList[i] == mHistoryList[i + 1])
								&& (mHistoryList[i + 2] != 0)
								&& (mHistoryList[i + 2] + mHistoryList[i + 3] == 0)
								&& (mHistoryList[i + 1] != mHistoryList[i + 2]);
						if (matched) {
							mHistoryIndex = i + 4;
							mLastDoneSymbol = mHistoryList[i + 3];
							mComparePhase = 1;
							break;
						}
					}
					if (mComparePhase == 0) {
						// 跳过空信号
						mHistoryIndex = i;
						while (mHistoryIndex < mHistoryLen && mHistoryList[mHistoryIndex] == 0) {
							mHistoryIndex++;
						}
					}
				}// end of if
				break;
			case 1:
				if (mLastDoneSymbol == 0) {
					// A value of 0 means no frame has ended, so there is no reference for the next
					// bit.
					reportError( "lastETUEndWith == NONE");
				} else {
					if (mHistoryLen - mHistoryIndex >= 2) {
						// 相邻两位相反为一个数据位
						boolean oddAndEvenEqual = (mHistoryList[mHistoryIndex ] != 0)
								&& (mHistoryList[mHistoryIndex ] == -mHistoryList[mHistoryIndex + 1]);
						// For a pair x, -x, the bit is 1 when x equals the previous symbol. For
						// example, with last=1 the pair 1, -1 gives 1, and last becomes -1.
						if (oddAndEvenEqual) {

							// 与上一位相同记1，否则记0
							if (mHistoryList[mHistoryIndex] == mLastDoneSymbol) {
								emitBit(1);
							} else {
								emitBit(0);
							}
							mLastDoneSymbol = mHistoryList[mHistoryIndex + 1 ];
							mHistoryIndex += 2;
						} else {
							// 检查停止帧：34相反 且2和3相等
							if (mHistoryList[mHistoryIndex ] != 0) {
								// Waits until four symbols are present. A stop frame has its
								// second and third symbols equal and its fourth opposite to the
								// third.
								if (mHistoryLen >= mHistoryIndex + 4) {
									if (mHistoryList[mHistoryIndex + 2 ] != 0
											&& mHistoryList[mHistoryIndex + 2] + mHistoryList[mHistoryIndex + 3] == 0) {
										boolean stopFrameMatched = mHistoryList[mHistoryIndex + 2] == mHistoryList[mHistoryIndex + 1];

										if (stopFrameMatched) {
											flushDecode();
											mHistoryIndex += 4;
											mComparePhase =0;
										} else {
											reportError( "等待停止帧出错 2和3不相等");
										}
									} else {
										reportError( "等待停止帧出错 3和4不相反");
									}
								}
							} else {
								reportError( "buff none");
							}
						}
					}
				}
				break;
			case 2:
				// 12相等且与上一位相反 34相反，2和3相等为停止帧
                if (mHistoryLen - mHistoryIndex >= 4) {
						// Runs after every fourth byte. It needs x, x, y, -y with x opposite to
						// the last symbol. If the second equals the third it is a stop, otherwise
						// a sync that resumes bit reading.
						boolean matched = 
						(mHistoryList[mHistoryIndex ] != 0)
							&& (mHistoryList[mHistoryIndex ] + mLastDoneSymbol == 0)
							&& (mHistoryList[mHistoryIndex + 1 ] ==mHistoryList[mHistoryIndex ])
                            && (mHistoryList[mHistoryIndex + 2 ] != 0)
							&& (mHistoryList[mHistoryIndex + 2 ] + mHistoryList[mHistoryIndex + 3 ] == 0) ;


					if(matched) {
						if(mHistoryList[mHistoryIndex + 1 ] == mHistoryList[mHistoryIndex + 2])
							flushDecode();
						else{
							mComparePhase=1;
						}
						mLastDoneSymbol = mHistoryList[mHistoryIndex + 3];
						mHistoryIndex += 4;
					}else {
						reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + mLastDoneSymbol + " " + mHistoryList[mHistoryIndex ] + " " + mHistoryList[mHistoryIndex + 1 ] + " " + mHistoryList[mHistoryIndex + 2] + " " + mHistoryList[mHistoryIndex + 3]);
					}
				}
				break;
		}// end of switch

		// Moves unconsumed symbols to index 0 so the next push starts matching from mHistoryIndex
		// 0.
		for(int j=0,k=mHistoryIndex;k<mHistoryLen;j++,k++){
			mHistoryList[j]=mHistoryList[k];
		}
		mHistoryLen=mHistoryLen-mHistoryIndex;
		mHistoryIndex=0;
	}

	// 解码结束：校验并把数据交给 owner
	public final void flushDecode() {
		int lineIndex = mDecodeLineIndex;
		if (lineIndex == 0) {
			// No complete byte was decoded, so there is nothing to hand off.
			setMode(0);
			mStatus = 2;
		} else {
			int result = -1;
			setMode(MODE_BUSY);
			ToneEncoder owner = mOwner;
			byte[] line = mDecodeLine;
			int length = mDecodeLineIndex;
			// Locks the owner while its buffer, length and result code are written.
			synchronized (owner) {
				if (line != null && length > 0) {
					if (!ByteUtils.verifyCrc(line, length)) {
						Arrays.fill(owner.buffer, (byte) 0);
						owner.contentLength = 0;
					} else {
						owner.phase = 1;
						System.arraycopy(line, 0, owner.buffer, 0, length);
						// Two bytes are left out of dataLength. For example, 6 bytes give 4.
						// Status becomes 1 only when the CRC passes and more than two bytes
						// arrived.
						result = length - 2;
						owner.contentLength = result;
					}
				} else {
					result = -3;
					owner.phase = -3;
				}
			}
			if (result > 0) {
				mStatus = 1;
			} else {
				mStatus = 2;
			}
		}
		mDecodeLineIndex = 0;
		mDecodeBitBuffIndex = 0;
		mLastDoneSymbol = 0;
		mComparePhase = 0;
	}

    public int advance() {
	    if (null == mCandidate) {
		    setMode(MODE_IDLE);
		    return 0;
	    } else if (findMatch() == -1) {
		    setMode(MODE_IDLE);
		    return 0;
	    } else {
		    int score = computeScore(mCandidate);
		    if (score == 0) {
			    setMode(MODE_IDLE);
			    return 0;
		    } else {
			    //更新同步状态
			    mCandidate.isActive =true;

			    RecorderParams temp = mCurrentPattern;
			    mCurrentPattern = mCandidate;
			    mCandidate = temp;

			    mCurrentIndex=mCurrentPattern.level;
		    }
	    }

	    return 0;
    }

	public final void emitBit(int value) {
		mDecodeBitBuff[mDecodeBitBuffIndex++] = value;

		if (mDecodeBitBuffIndex >= 8) {// bit buffer is full

			int i=0,data=0;
			for(;i<8;i++){
				// mDecodeBitBuff[0] lands in the lowest bit, so bits 1,0,0,0,0,0,0,0 give 0x01.
				data=(data<<1)|mDecodeBitBuff[7-i];
			}

			mDecodeLine[mDecodeLineIndex++]= (byte)data;
			mDecodeBitBuffIndex =0;
		}//  已处理8个bit

		//每4个字节切换到停止帧检验模式
		if(mDecodeLineIndex!=0 && mDecodeLineIndex % 4 == 0 && mDecodeBitBuffIndex==0){
				mComparePhase =2;
		}
	}


}
