package app.sync.worker;

import app.audio.common.RecorderParams;
import java.util.LinkedList;

//中游程
public class MediumRunCoder extends FrameSyncer {


	public MediumRunCoder(LinkedList queue, ToneEncoder handler) {
		super(queue, handler);
		span=6;
	}


	@Override
	public int computeScore(RecorderParams pattern) {
		// Width without the +1. Widths below 4 and above 20 push 0 and return 0. 4–8 give one
		// symbol, 9–15 give two, and 16–20 give three.
		int score = pattern.level - pattern.count;
		if (score < 4) {
			pushSymbol(0);
			return 0;
		}
		if (score <= 8) {
			pushSymbol(pattern.isReady ? 1 : -1);
			return 1;
		}
		if (score <= 15) {
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			return 2;
		}
		if (score <= 20) {
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			pushSymbol(pattern.isReady ? 1 : -1);
			return 3;
		}

		pushSymbol(0);
		return 0;

	}
}
