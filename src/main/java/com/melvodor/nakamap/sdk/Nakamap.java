/*
 * Exposes the SDK to a host app as static calls on one shared client. Request calls build their
 * parameters with params, which adds the current user's token, and send them through get or call
 * to Api. JsonCallback turns each outcome into a code and JSON for the caller's
 * NakamapApiCallback. Calls that change the user wrap that callback in UserCallback, so the user
 * in the answer becomes the current one. Screen calls start GroupListActivity, RankingActivity, a
 * share chooser or a UriHandler route from the client's context, each in a new task.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.activity.ranking.RankingActivity;
import com.melvodor.libnakamap.value.UserValue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's API facade: each call goes to the server through Api and hands its callback the code (0 on success) and the server's JSON. */
public class Nakamap {

	/**
	 * code is 0 on success, the HTTP status on an error answer, or -1 when no answer came or the
	 * image could not be read; json is null when there is nothing to parse.
	 */
	public interface NakamapApiCallback {
		void onResult(int code, JSONObject json);
	}

	/**
	 * type is sent as the server's "type" parameter.
	 */
	public enum RankingRange {
		ALL("all"), FRIENDS("friends");
		final String type;
		RankingRange(String type) { this.type = type; }
	}

	/**
	 * origin is sent as the "origin" parameter of ranking entry requests.
	 */
	public enum RankingCursorOrigin {
		TOP("top"), SELF("self");
		final String origin;
		RankingCursorOrigin(String origin) { this.origin = origin; }
	}

	/**
	 * The one shared client; its only state is the default signup name.
	 */
	private static final Nakamap client = new Nakamap();
	/**
	 * The signup name used when a caller passes an empty base name; null until it is set.
	 */
	private String newAccountBaseName;

	public static Nakamap sharedClient() {
		return client;
	}

	/** The hosting app, as the SDK finds it running (ResourceLookup). */
	public Context getContext() {
		return ResourceLookup.getContext();
	}

	public void setNewAccountBaseName(String baseName) {
		newAccountBaseName = baseName;
	}

	// account

	public static boolean isSignedIn() {
		UserValue user = AccountDatastore.getCurrentUser();
		// A stored user without a token counts as signed out.
		return user != null && !TextUtils.isEmpty(user.getToken());
	}

	public static void userReset() {
		AccountDatastore.setCurrentUser(null);
	}

	public static void signupWithBaseName(String baseName, NakamapApiCallback callback) {
		signupWithBaseName(baseName, null, null, callback);
	}

	public static void signupWithBaseName(String baseName, String encryptedExId, String iv, NakamapApiCallback callback) {
		// Falls back to the configured default when baseName is null or empty; if that default is
		// null too, params leaves the name out.
		String name = TextUtils.isEmpty(baseName) ? client.newAccountBaseName : baseName;
		call("/1/signup", params("name", name, "encrypted_ex_id", encryptedExId, "iv", iv), null, new UserCallback(callback));
	}

	/** Keeps the user the server answers with as the current user. */
	static final class UserCallback implements NakamapApiCallback {
		final NakamapApiCallback callback;
		UserCallback(NakamapApiCallback callback) { this.callback = callback; }
		@Override
		public void onResult(int code, JSONObject json) {
			// Only a success replaces the current user, and on an error the previous one stays;
			// the wrapped callback is told afterwards, so it already sees the new user.
			if (code == 0) {
				AccountDatastore.setCurrentUser(new UserValue(json.optJSONObject("user")));
			}
			callback.onResult(code, json);
		}
	}

	public static void updateEncryptedExternalID(String encryptedExId, String iv, NakamapApiCallback callback) {
		call("/1/me/ex_id", params("encrypted_ex_id", encryptedExId, "iv", iv), null, new UserCallback(callback));
	}

	public static void updateUserName(String name, NakamapApiCallback callback) {
		call("/1/me/name", params("name", name), null, new UserCallback(callback));
	}

	public static void updateUserIcon(File icon, NakamapApiCallback callback) {
		// Only the token goes as a field; call adds the icon as base64.
		call("/1/me/icon", params(), icon, new UserCallback(callback));
	}

	// groups by external id

	public static void createGroupWithExternalID(String groupExId, String name, NakamapApiCallback callback) {
		call("/1/group_ex/create", params("group_ex_id", groupExId, "name", name), null, callback);
	}

	public static void updateGroupWithExternalID(String groupExId, String description, String name, NakamapApiCallback callback) {
		call("/1/group_ex/update", params("group_ex_id", groupExId, "description", description, "name", name), null, callback);
	}

	public static void deleteGroupWithExternalID(String groupExId, NakamapApiCallback callback) {
		call("/1/group_ex/remove", params("group_ex_id", groupExId), null, callback);
	}

	public static void makeGroupWithNameAndExternalIds(String name, List<String> exIds, NakamapApiCallback callback) {
		// The external ids go as one comma-joined field; for example, ["a","b"] gives "a,b".
		call("/1/group_ex/make", params("name", name, "users", TextUtils.join(",", exIds)), null, callback);
	}

	public static void joinGroupWithExternalID(String groupExId, String exIds, NakamapApiCallback callback) {
		// exIds is sent exactly as the caller joined it.
		call("/1/group_ex/join", params("group_ex_id", groupExId, "users", exIds), null, callback);
	}

	public static void partGroupWithExternalID(String groupExId, NakamapApiCallback callback) {
		call("/1/group_ex/part", params("group_ex_id", groupExId), null, callback);
	}

	public static void addUsersWithExternalIDs(String groupExId, List<String> exIds, NakamapApiCallback callback) {
		call("/1/group_ex/add_members", params("group_ex_id", groupExId, "users", TextUtils.join(",", exIds)), null, callback);
	}

	public static void kickUserWithExternalID(String groupExId, String exIds, NakamapApiCallback callback) {
		call("/1/group_ex/kick", params("group_ex_id", groupExId, "users", exIds), null, callback);
	}

	public static void changeLeaderWithExternalID(String groupExId, String leaderExId, NakamapApiCallback callback) {
		call("/1/group_ex/change_leader", params("group_ex_id", groupExId, "user", leaderExId), null, callback);
	}

	public static void postChatWithGroupExternalID(String groupExId, String message, File image, NakamapApiCallback callback) {
		call("/1/group_ex/chat", params("group_ex_id", groupExId, "message", message), image, callback);
	}

	// friends and stamps

	public static void addFriendsWithExternalIDs(List<String> exIds, NakamapApiCallback callback) {
		call("/1/me/friends/add", params("users", TextUtils.join(",", exIds)), null, callback);
	}

	public static void removeFriendWithExternalID(String exId, NakamapApiCallback callback) {
		call("/1/me/friends/remove", params("user", exId), null, callback);
	}

	public static void unlockStamp(String stampUid, NakamapApiCallback callback) {
		call("/1/stamp/unlock", params("stamp_uid", stampUid), null, callback);
	}

	/**
	 * Read-only queries go as GET through get, while changes go as POST through call.
	 */
	public static void askStampUnlocked(String stampUid, NakamapApiCallback callback) {
		get("/1/stamp/unlocked", params("stamp_uid", stampUid), callback);
	}

	// rankings

	public static void getRankingEntries(String rankingUid, RankingRange range, RankingCursorOrigin origin, int cursor, int limit, NakamapApiCallback callback) {
		get("/1/ranking/" + rankingUid + "/", params("type", range.type, "origin", origin.origin,
				"cursor", String.valueOf(cursor), "limit", String.valueOf(limit)), callback);
	}

	public static void getRankingList(RankingRange range, NakamapApiCallback callback) {
		get("/1/rankings/", params("type", range.type), callback);
	}

	/**
	 * rankingUids is sent as given, in one field.
	 */
	public static void getRankingList(String rankingUids, RankingRange range, NakamapApiCallback callback) {
		get("/1/me/rankings", params("type", range.type, "rankings", rankingUids), callback);
	}

	// screens

	public static void showChatView() {
		showGroupList(false);
	}

	public static void showPrivateChatView() {
		showGroupList(true);
	}

	/**
	 * The flag picks the first page, true for private groups, and GroupListHelper.opensFirstPage
	 * reads it back.
	 */
	private static void showGroupList(boolean isPrivate) {
		Intent intent = new Intent(client.getContext(), GroupListActivity.class);
		intent.putExtra(GroupListHelper.EXTRA_PRIVATE, isPrivate);
		start(intent);
	}

	public static void openChatWithGroupID(String groupId) {
		openChatWithGroupID(groupId, null);
	}

	public static void openChatWithGroupID(String groupId, String groupName) {
		openChat(groupId, null);
	}

	public static void openChatWithGroupIDWithMessage(String groupId, String message) {
		openChat(groupId, message);
	}

	/**
	 * Routes through UriHandler with path "/chat", the same bundle a group row click builds, plus
	 * the message.
	 */
	private static void openChat(String groupId, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("path", "/chat");
		bundle.putString("gid", groupId);
		bundle.putString("message", message);
		UriHandler.handle(client.getContext(), bundle);
	}

	public static void showRanking() {
		Intent intent = new Intent(client.getContext(), RankingActivity.class);
		intent.putExtra("EXTRA_DISPLAY_TYPE", RankingActivity.RankingDisplayType.RANKING_LIST);
		start(intent);
	}

	public static void showRanking(String rankingId) {
		Intent intent = new Intent(client.getContext(), RankingActivity.class);
		intent.putExtra("EXTRA_DISPLAY_TYPE", RankingActivity.RankingDisplayType.RANKING_ENTRIES);
		intent.putExtra("EXTRA_RANKING_ID", rankingId);
		start(intent);
	}

	public static void showInvitation(String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		// A chooser without a title, from which the user picks the app to share the text with.
		start(Intent.createChooser(send, null));
	}

	private static void start(Intent intent) {
		// The flag lets the activity start from any context; starting one from a non-Activity
		// context without it throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		client.getContext().startActivity(intent);
	}

	// requests

	static Map<String, String> params(String... kv) {
		Map<String, String> params = new HashMap<String, String>();
		UserValue user = AccountDatastore.getCurrentUser();
		if (user != null) params.put("token", user.getToken());
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) params.put(kv[i], kv[i + 1]);
		}
		return params;
	}

	static void get(String path, Map<String, String> params, NakamapApiCallback callback) {
		Api.get(path, params, new JsonCallback(path, callback), JSON);
	}

	/** A POST; an image goes with it as a base64 form field. */
	static void call(String path, Map<String, String> params, File image, NakamapApiCallback callback) {
		// The whole file is read into memory and base64-encoded without line breaks as the "image"
		// field; a read failure answers -1 at once and sends nothing.
		if (image != null) {
			try {
				RandomAccessFile file = new RandomAccessFile(image, "r");
				byte[] bytes = new byte[(int) file.length()];
				file.readFully(bytes);
				file.close();
				params.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
			} catch (IOException e) {
				callback.onResult(-1, null);
				return;
			}
		}
		Api.post(path, params, new JsonCallback(path, callback), JSON);
	}

	/**
	 * A parser that hands the server's JSON on unchanged.
	 */
	static final Api.Parser<JSONObject> JSON = json -> json;

	/** Hands the code (0, else the HTTP status, -1 without an answer) and the server's JSON on. */
	static final class JsonCallback extends Api.Callback<JSONObject> {
		final String path;
		final NakamapApiCallback callback;
		JsonCallback(String path, NakamapApiCallback callback) {
			super(null);
			this.path = path;
			this.callback = callback;
		}
		@Override
		public void onResponse(JSONObject json) {
			// Each outcome is logged with its path at debug level.
			Log.d("nakamap-sdk", "[api] " + path + " : " + json);
			callback.onResult(0, json);
		}
		@Override
		public void onError(int status, String body) {
			Log.d("nakamap-sdk", "[api] " + path + " : " + status + " " + body);
			JSONObject json = null;
			try {
				// A body that does not parse as a JSON object leaves json null, and the status
				// still goes on.
				json = new JSONObject(body);
			} catch (JSONException e) {
				// nop : not JSON
			}
			callback.onResult(status, json);
		}
		@Override
		public void onError(Throwable t) {
			// No HTTP answer: the caller gets -1 and no JSON.
			Log.d("nakamap-sdk", "[api] " + path + " : " + t);
			callback.onResult(-1, null);
		}
	}
}
