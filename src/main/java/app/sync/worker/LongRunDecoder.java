package app.sync.worker;

import app.audio.common.RecorderParams;

public class LongRunDecoder extends DecodeCallable {


	public LongRunDecoder(ToneEncoder handler) {
		super(handler);
		mDepth=12;
	}

	@Override
	public int computeScore(RecorderParams pattern) {
		int score = pattern.level - pattern.count;

		// Up to 16 gives one symbol, 17–28 give two and 29–40 give three. Wider runs push 0 and
		// return 0.
		if (score <= 16) {
			pushSymbol(pattern.isReady ? 1 : -1);
			return 1;
		}
		if (score <16) {
			pushSymbol(0);
			return 0;
		}
		if (score <= 28) {
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			return 2;
		}
		if (score <= 40) {
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			return 3;
		}

		pushSymbol(0);
		return 0;

	}
}
