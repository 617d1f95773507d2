package app.sync.worker;

import app.audio.common.DebugLog;
import app.audio.common.RecorderParams;
import java.util.LinkedList;

public class LongRunCoder extends FrameSyncer {


	public LongRunCoder(LinkedList queue, ToneEncoder handler) {
		super(queue, handler);
		// The search window is 3 * (3 + 12) = 45 samples.
		span=12;
	}

	@Override
	public int computeScore(RecorderParams pattern) {
		int score = pattern.level - pattern.count;

		StringBuilder debug= new StringBuilder();
		debug.append(score).append("/").append(symCount).append("/").append(symStart);
		DebugLog.append(debug.toString());

		// Any width up to 16 gives one symbol, 17–28 give two and 29–40 give three. Wider runs
		// push 0 and return 0, which ends syncing.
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
