// Stand-in for an OpenFeint score: submitting answers whether it beats the best that this run
// submitted to that leaderboard.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Score {
	private static final Map<String, Long> best = new HashMap<String, Long>();
	public final long score;

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
	}

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		boolean newHighScore;
		synchronized (best) {
			Long old = best.get(leaderboard.resourceID);
			newHighScore = old == null || score > old;
			if (newHighScore) {
				best.put(leaderboard.resourceID, score);
			}
		}
		cb.onSuccess(newHighScore);
	}
}
