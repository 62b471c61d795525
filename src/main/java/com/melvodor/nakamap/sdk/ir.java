package com.melvodor.nakamap.sdk;

/** Sends a ranking score. */
public final class ir {
	public static void a(String rankingUid, long score, boolean isAscending, Nakamap.NakamapApiCallback callback) {
		Nakamap.call("/1/ranking/" + rankingUid + "/score",
				Nakamap.params("score", String.valueOf(score), "order", isAscending ? "asc" : "desc"), null, callback);
	}
}
