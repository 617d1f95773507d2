package app.sync.worker;

import app.audio.common.DebugLog;
import app.audio.common.RecorderParams;
import java.util.LinkedList;

//短游程
public class ShortRunCoder extends FrameSyncer {


	/**
	 * span sets how far findMatch and scanPattern search, 3 * (3 + span) samples, which is 18
	 * here.
	 */
	public ShortRunCoder(LinkedList queue, ToneEncoder handler) {
		super(queue, handler);
		span=3;
	}

	@Override
	public int advance() {
		int step = findMatch();
		if (step == -1) {
			setMode(0);
			return 0;
		}
		step = computeScore(candidate);
		if (step == 0) {
			setMode(0);
			return 0;
		}
		//更新同步状态
		candidate.isActive=true;

		// Swapping the two records reuses the old current pattern as the next candidate, so no
		// record is allocated per run.
		RecorderParams temp=current;
		current=candidate;
		candidate=temp;

        readPos=current.level;

		return 0;
	}



	@Override
	public int computeScore(RecorderParams pattern) {
		// The run width counts both ends: count=10 and level=13 give 4, which is one symbol. 5–7
		// give two symbols, 8–11 give three, and wider runs push 0.
		int score = pattern.level - pattern.count +1;

		StringBuilder debug= new StringBuilder();
		debug.append(score).append("/").append(symCount).append("/").append(symStart);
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
