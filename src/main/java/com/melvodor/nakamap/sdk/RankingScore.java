/*
 * Posts one score to a ranking through Nakamap.call, sending the sort order as "asc" or "desc".
 */
package com.melvodor.nakamap.sdk;

/** Sends a ranking score. */
public final class RankingScore {
	public static void send(String rankingUid, long score, boolean isAscending, Nakamap.NakamapApiCallback callback) {
		Nakamap.call("/1/ranking/" + rankingUid + "/score",
				Nakamap.params("score", String.valueOf(score), "order", isAscending ? "asc" : "desc"), null, callback);
	}
}
