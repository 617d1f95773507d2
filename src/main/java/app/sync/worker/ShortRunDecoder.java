package app.sync.worker;

import app.audio.common.DebugLog;
import app.audio.common.RecorderParams;

//短游程
public class ShortRunDecoder extends DecodeCallable {


	public ShortRunDecoder(ToneEncoder handler) {
		super(handler);
		mDepth=3;
	}

	@Override
	public int advance() {
		// findMatch fills mCandidate with the next run. A return of -1 means no sign change in the
		// window, so decoding goes back to idle.
		int step = findMatch();
		if (step == -1) {
			setMode(MODE_IDLE);
			return 0;
		}
		step = computeScore(mCandidate);
		if (step == 0) {
			setMode(MODE_IDLE);
			return 0;
		}
		//更新同步状态
		mCandidate.isActive=true;

		// Swapping reuses the old pattern as the next candidate instead of allocating one.
		RecorderParams temp=mCurrentPattern;
		mCurrentPattern=mCandidate;
		mCandidate=temp;

        mCurrentIndex=mCurrentPattern.level;

		return 0;
	}



	@Override
	public int computeScore(RecorderParams pattern) {
		// Inclusive width: count=10 and level=13 give 4, which is one symbol. 5–7 give two
		// symbols, 8–11 give three, and anything wider pushes 0.
		int score = pattern.level - pattern.count +1;

		StringBuilder debug= new StringBuilder();
		debug.append(score).append("/").append(mHistoryLen).append("/").append(mHistoryIndex);
		DebugLog.append(debug.toString());

		if (score <= 4) {
			pushSymbol(pattern.isReady ? 1 : -1);
			return 1;
		}
		if (score <= 7) {
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			return 2;
		}
		if (score <= 11) {
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			return 3;
		}

		pushSymbol(0);
		return 0;

	}
}
