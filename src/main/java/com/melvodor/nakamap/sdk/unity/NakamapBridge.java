/*
 * Static glue between a Unity game and the Nakamap SDK. Unity calls the public static methods,
 * which forward to Nakamap, NakamapApp or RankingScore. Results travel back as JSON strings
 * through sendUnityMessage, which finds UnityPlayer.UnitySendMessage by reflection. Each
 * asynchronous call carries a game object name, a method name and a requestId, and the reply
 * echoes that requestId. Three pairs of static name fields hold observer targets for unread
 * counts, chat view close and app links; the unread and jump register/unregister methods also call
 * the Application hook, so setApplication must run before them. App links that arrive with no jump
 * observer wait in KeyValueStore until NakamapGetJumpObserverMessage reads them.
 */
package com.melvodor.nakamap.sdk.unity;

import android.text.TextUtils;
import android.util.Log;

import com.melvodor.nakamap.sdk.KeyValueStore;
import com.melvodor.nakamap.sdk.Nakamap;
import com.melvodor.nakamap.sdk.NakamapApp;
import com.melvodor.nakamap.sdk.RankingScore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all bridge state in static fields, so every caller in the process shares one set of
 * observer targets and one Application hook.
 */
public final class NakamapBridge {
	
	/**
	 * The private constructor means no instance is ever made; every member is reached through the
	 * class.
	 */
	private NakamapBridge() {}
	
	
	
	// -------------------------------------------------------------------------
	//
	// Bridge
	//
	// -------------------------------------------------------------------------
	
	/**
	 * application
	 */
	private static Application application = null;
	
	/**
	 * Hooks into the host application for observer registration.
	 */
	public static interface Application {
		/**
		 * register unread observer
		 */
		void registerUnreadObserver(boolean notify);
		/**
		 * Called after NakamapUnregisterUnreadObserver has already cleared the unread names, so
		 * updateUnreadCount returns early from that point on.
		 */
		void unregisterUnreadObserver();
		/**
		 * Called after the jump names are stored, so any link the host passes to onAppLinkData
		 * during registration is sent directly.
		 */
		void registerJumpObserver();
		void unregisterJumpObserver();
	}
	
	/**
	 * Must be called before NakamapRegister/UnregisterUnreadObserver and
	 * NakamapRegister/UnregisterJumpObserver, because those dereference the field with no null
	 * check; the chat view close pair never uses it.
	 */
	public static void setApplication(Application app) {
		application = app;
	}
	
	/**
	 * Set and cleared as a pair; updateUnreadCount forwards only while both are non-empty.
	 */
	private static String unreadObjectName = null;
	private static String unreadMethodName = null;
	
	/**
	 * call on unread count update
	 */
	public static void updateUnreadCount(String numUnread) {
		// TextUtils.isEmpty treats null and "" alike, so an observer registered with a blank
		// object or method name drops every count silently.
		if(TextUtils.isEmpty(unreadObjectName) || TextUtils.isEmpty(unreadMethodName)) return;
		// The count is passed through as the string it arrived as, for example "3", with no
		// parsing or formatting.
		sendUnityMessage(unreadObjectName, unreadMethodName, numUnread);
	}
	
	/**
	 * Unlike the unread and jump names, these have no Application hook; only the two register
	 * methods below change them.
	 */
	private static String chatViewCloseObjectName = null;
	private static String chatViewCloseMethodName = null;
	
	public static void onChatViewClose() {
		// Without a registered target, a chat view close is dropped rather than stored for later.
		if(TextUtils.isEmpty(chatViewCloseObjectName) || TextUtils.isEmpty(chatViewCloseMethodName)) return;
		// The close event carries no payload, so the message is the empty string.
		sendUnityMessage(chatViewCloseObjectName, chatViewCloseMethodName, "");
	}
	
	private static String jumpObjectName = null;
	private static String jumpMethodName = null;
	
	public static void onAppLinkData(String appLink) {
		
		// With no jump observer registered, the link is put in KeyValueStore under the key
		// unityApplinkCache. NakamapGetJumpObserverMessage later queries that same key. Once an
		// observer is registered, the link goes straight to Unity and the key is removed.
		if(TextUtils.isEmpty(jumpObjectName) || TextUtils.isEmpty(jumpMethodName)) {
			// Logs every link that gets stored, which pairs with the "delete data" logs to show
			// the lifecycle of the cached link.
			Log.d("nakamap-sdk", "[app_link] set data : " + appLink);
			// Every link received without an observer goes under this one fixed key, the same key
			// NakamapGetJumpObserverMessage reads and removes.
			KeyValueStore.put("unityApplinkCache", appLink);
		} else {
			// Direct delivery needs both names non-empty, the same test
			// NakamapGetJumpObserverMessage applies before calling back into this method.
			sendUnityMessage(jumpObjectName, jumpMethodName, appLink);
			Log.d("nakamap-sdk", "[app_link] delete data");
			// Removing the key after direct delivery stops a later NakamapGetJumpObserverMessage
			// from sending a stale link a second time.
			KeyValueStore.remove("unityApplinkCache");
		}
		
		
	}
	
	/**
	 * Reaches UnityPlayer only by reflection, so this class compiles and runs without Unity
	 * classes present; outside Unity every message is dropped with no error.
	 */
	private static void sendUnityMessage(String objectName, String methodName, String message) {
		// Only null is rejected here; empty names pass and go to Unity as they are, because the
		// request wrappers forward whatever names the caller supplied.
		if(objectName == null || methodName == null) return;
		
		Class<?> unityPlayer = null;
		try {
			// The lookup runs on every message; nothing is cached between calls.
			unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
		} catch(ClassNotFoundException e) {
			// nop : not unity environment
			return;
		}
		
		Method usm = null;
		try {
			// The method must match three String parameters exactly; a different signature takes
			// the NoSuchMethodException path and the message is lost.
			usm = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch(SecurityException e) {
			// nop
			return;
		} catch(NoSuchMethodException e) {
			// nop
			return;
		}
		
		try {
			// UnitySendMessage is static, so the receiver is null; a null message becomes "" here.
			// Any failure inside invoke is swallowed, so callers never learn whether delivery
			// worked.
			usm.invoke(null, objectName, methodName, message == null ? "" : message);
		} catch(IllegalArgumentException e) {
			// nop
		} catch(IllegalAccessException e) {
			// nop
		} catch(InvocationTargetException e) {
			// nop
		}
	}
	
	
	
	// -------------------------------------------------------------------------
	//
	// Nakamap.xxx wrapper
	//
	// -------------------------------------------------------------------------
	
	public static void NakamapSetAccountBaseName(String basename) {
		// This is the one call in the file that goes through the sharedClient instance instead of
		// a static Nakamap method.
		Nakamap.sharedClient().setNewAccountBaseName(basename);
	}
	
	/**
	 * Does nothing; all three arguments are ignored and nothing is sent back to Unity.
	 */
	public static void NakamapSetInvitationWithCode(String text, String code, String messageFormat) {
		// nop
	}
	
	/**
	 * Does nothing; both arguments are ignored.
	 */
	public static void NakamapSetInvitation(String text, String messageFormat) {
		// nop
	}
	
	/**
	 * Unity passes the flag as an int: only 1 maps to true, so 0, 2 or -1 all register with notify
	 * false. The names are stored before the hook runs.
	 */
	public static void NakamapRegisterUnreadObserver(String gameObjectName, String method, int notify) {
		unreadObjectName = gameObjectName;
		unreadMethodName = method;
		application.registerUnreadObserver(notify == 1);
	}
	
	/**
	 * The names are cleared before the hook runs, so any unread update fired during unregistration
	 * is already dropped.
	 */
	public static void NakamapUnregisterUnreadObserver() {
		unreadObjectName = null;
		unreadMethodName = null;
		application.unregisterUnreadObserver();
	}
	
	/**
	 * Storing the names is enough; onChatViewClose reads them whenever it is called.
	 */
	public static void NakamapRegisterChatViewCloseObserver(String gameObjectName, String method) {
		chatViewCloseObjectName = gameObjectName;
		chatViewCloseMethodName = method;
	}
	
	/**
	 * After this, onChatViewClose returns at its guard and sends nothing.
	 */
	public static void NakamapUnregisterChatViewCloseObserver() {
		chatViewCloseObjectName = null;
		chatViewCloseMethodName = null;
	}
	
	/**
	 * The names are stored before the hook runs, so onAppLinkData delivers directly from then on
	 * instead of putting links in KeyValueStore.
	 */
	public static void NakamapRegisterJumpObserver(String gameObjectName, String method) {
		jumpObjectName = gameObjectName;
		jumpMethodName = method;
		application.registerJumpObserver();
	}
	
	/**
	 * After this, onAppLinkData goes back to putting incoming links in KeyValueStore instead of
	 * sending them.
	 */
	public static void NakamapUnregisterJumpObserver() {
		jumpObjectName = null;
		jumpMethodName = null;
		application.unregisterJumpObserver();
	}
	
	/**
	 * Reads the key with a default of "". The link is delivered only when an observer is
	 * registered and the value is non-empty. The key is then removed in every case,
	 * whether or not anything was delivered.
	 */
	public static void NakamapGetJumpObserverMessage() {
		// The stored value is cast to String; when the key is absent the default "" comes back and
		// the delivery test below fails.
		String applink = (String) KeyValueStore.get("unityApplinkCache", "");
		Log.d("nakamap-sdk", "[app_link] get data = " + applink);
		if(!TextUtils.isEmpty(jumpObjectName) && !TextUtils.isEmpty(jumpMethodName) && !TextUtils.isEmpty(applink)) {
			// Reuses onAppLinkData, which sends the link and removes the key itself. For example,
			// with an observer set and "x" cached, "x" goes out once and the key is removed twice,
			// once there and once below.
			onAppLinkData(applink);
		}
		Log.d("nakamap-sdk", "[app_link] delete data");
		KeyValueStore.remove("unityApplinkCache");
	}
	
	/**
	 * true opens the private chat view and false the general one; neither sends a reply to Unity.
	 */
	public static void NakamapChatView(boolean isPrivate) {
		if(isPrivate) {
			Nakamap.showPrivateChatView();
		} else {
			Nakamap.showChatView();
		}
	}
	
	/**
	 * Passes both strings straight to the SDK; no callback, so Unity gets no result.
	 */
	public static void NakamapOpenChatWithMessage(String groupId, String text) {
		Nakamap.openChatWithGroupIDWithMessage(groupId, text);
	}
	
	/**
	 * The group name goes to the two-argument openChatWithGroupID overload.
	 */
	public static void NakamapOpenChatWithGroupName(String groupId, String groupName) {
		Nakamap.openChatWithGroupID(groupId, groupName);
	}
	
	/**
	 * The single-argument overload; only the group ID is sent.
	 */
	public static void NakamapOpenChatWithGroupId(String groupId) {
		Nakamap.openChatWithGroupID(groupId);
	}
	
	public static void NakamapOpenRanking() {
		// With no ID, the no-argument showRanking overload is used.
		Nakamap.showRanking();
	}
	
	public static void NakamapOpenRankingWithRankingId(String rankingId) {
		// Same as NakamapOpenRanking, but the ID selects the one-argument overload.
		Nakamap.showRanking(rankingId);
	}
	
	public static void NakamapOpenInvite(String prefilledText) {
		// The prefilled text goes to the SDK unchanged.
		Nakamap.showInvitation(prefilledText);
	}
	
	public static void NakamapSignupWithBaseName(String gameObjectName, String method, String requestId, String baseName) {
		// Reply shape. For code 0 the reply is {"status_code" : "0", "result" : {"success" : "1"},
		// "id" : "<requestId>"}. For any other code it is {"status_code" : "<code>", "error" :
		// "<joined errors>", "id" : "<requestId>"}, the errors escaped as a JSON string. status_code
		// is always a quoted string, never a JSON number. Every other wrapper builds the same shape.
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				// The callback captures gameObjectName, method and requestId, so each reply goes
				// to the target given with the request that started it.
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						// optJSONArray returns null when "error" is missing or not an array; in
						// that case, or when json is null, the error text stays "".
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								// Each element is followed by a newline, so ["a","b"] becomes
								// "a\nb\n", trailing newline included; optString turns a
								// non-string element into its string form.
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					// The code comes from %d, so -1 becomes "-1". requestId goes in as it is,
					// without JSONObject.quote, unlike the error text.
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				// The target names come from the request, not from the observer fields, so replies
				// go out even while no observer is registered.
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The one-argument signupWithBaseName overload, with only the base name.
		Nakamap.signupWithBaseName(baseName, callback);
	}
	
	/**
	 * Same reply handling as NakamapSignupWithBaseName; externalId and iv go on to the SDK as they
	 * are.
	 */
	public static void NakamapSignupWithEncryptedExternalId(String gameObjectName, String method, String requestId, String baseName, 
			String externalId, String iv) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The three-value overload of signupWithBaseName carries the external ID and its iv.
		Nakamap.signupWithBaseName(baseName, externalId, iv, callback);
	}
	
	/**
	 * Replies in the same way as the signup wrappers; nothing here touches the external ID or iv.
	 */
	public static void NakamapUpdateEncryptedExternalId(String gameObjectName, String method, String requestId, String externalId, 
			String iv) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Both strings go to the SDK unchanged, externalId before iv.
		Nakamap.updateEncryptedExternalID(externalId, iv, callback);
	}
	
	/**
	 * Changes the user name and replies in the same way as the other wrappers.
	 */
	public static void NakamapUpdateUserName(String gameObjectName, String method, String requestId, String name) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The name is forwarded unchanged; any validation happens in the SDK, which reports it
		// through the error array.
		Nakamap.updateUserName(name, callback);
	}
	
	public static void NakamapUserReset() {
		// Fire and forget: no callback, so Unity gets no confirmation.
		Nakamap.userReset();
	}
	
	/**
	 * Booleans cross to Unity as int: 1 when NakamapApp.isInstalled returns true, otherwise 0.
	 */
	public static int NakamapIsInstalled() {
		// Needs the shared client's Context to get a PackageManager for the install check.
		return NakamapApp.isInstalled(Nakamap.sharedClient().getContext().getPackageManager())
				? 1
				: 0;
	}
	
	public static int NakamapIsReady() {
		// Signed-in state is mapped to 1 or 0 in the same way as NakamapIsInstalled.
		return Nakamap.isSignedIn()
				? 1
				: 0;
	}
	
	/**
	 * The reply follows the standard shape; the path is only wrapped, never checked.
	 */
	public static void NakamapUpdateUserIcon(String gameObjectName, String method, String requestId, String imagePath) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// new File throws NullPointerException for a null path, so imagePath must be non-null;
		// whether the file exists is left to the SDK.
		Nakamap.updateUserIcon(new File(imagePath), callback);
	}
	
	/**
	 * The parameter named message is the chat text, so the reply string inside the callback needs
	 * another name.
	 */
	public static void postChatWithGroupExternalId(String gameObjectName, String method, String requestId, String groupExternalId, 
			String message, String imagePath) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				// Named msg because message already refers to the chat text being posted.
				String msg = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					msg = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					msg = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, msg);
			}
		};
		
		// Needs a non-null imagePath for the same File reason as NakamapUpdateUserIcon; the text
		// and group ID are passed unchanged.
		Nakamap.postChatWithGroupExternalID(groupExternalId, message, new File(imagePath), callback);
	}
	
	/**
	 * Does nothing and sends no reply, so a Unity caller waiting on this requestId receives
	 * nothing.
	 */
	public static void sendAppData(String gameObjectName, String method, String requestId, String appData) {
		// nop
	}
	
	/**
	 * Also a no-op with no reply; keys is never read.
	 */
	public static void removeAppData(String gameObjectName, String method, String requestId, String keys) {
		// nop
	}
	
	/**
	 * Creates a group under the caller's external ID and display name, with the standard reply.
	 */
	public static void NakamapCreateGroupWithExternalId(String gameObjectName, String method, String requestId, String groupExternalId, 
			String name) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Argument order matches the parameters: external ID first, then name.
		Nakamap.createGroupWithExternalID(groupExternalId, name, callback);
	}
	
	/**
	 * Reply as for the other wrappers; the three strings go through in their parameter order.
	 */
	public static void NakamapUpdateGroupWithExternalId(String gameObjectName, String method, String requestId, String groupExternalId, 
			String description, String groupname) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// description comes before groupname, in the same order as this method's parameters.
		Nakamap.updateGroupWithExternalID(groupExternalId, description, groupname, callback);
	}
	
	/**
	 * Deletes the group with this external ID and replies in the standard shape.
	 */
	public static void NakamapDeleteGroupWithExternalId(String gameObjectName, String method, String requestId, String groupExternalId) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Only the group external ID is sent.
		Nakamap.deleteGroupWithExternalID(groupExternalId, callback);
	}
	
	/**
	 * The member IDs arrive as one comma-separated string and are split before the call.
	 */
	public static void NakamapMakeGroupWithName(String gameObjectName, String method, String requestId, String name, String commaSeparatedExternalIds) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// split(",") keeps inner empty items and drops trailing ones: "u1,,u2" gives [u1, "", u2],
		// "u1,u2," gives [u1, u2], and "" gives [""]. A null string throws before the SDK is
		// called.
		Nakamap.makeGroupWithNameAndExternalIds(name, Arrays.asList(commaSeparatedExternalIds.split(",")), callback);
	}
	
	/**
	 * Unlike NakamapMakeGroupWithName, the ID list is not split here.
	 */
	public static void NakamapJoinGroupWithExternalId(String gameObjectName, String method, String requestId, String groupExternalId, String commaSeparatedExternalIds) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The comma-separated string goes through unsplit to the SDK overload that takes it whole.
		Nakamap.joinGroupWithExternalID(groupExternalId, commaSeparatedExternalIds, callback);
	}
	
	/**
	 * Leaves the group for the current user and replies in the standard shape.
	 */
	public static void NakamapPartGroupWithExternalId(String gameObjectName, String method, String requestId, String groupExternalId) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Only the group external ID is passed.
		Nakamap.partGroupWithExternalID(groupExternalId, callback);
	}
	
	/**
	 * The parameters put member IDs before the group ID; the SDK call below reverses that order.
	 */
	public static void NakamapAddGroupMembersWithExternalIds(String gameObjectName, String method, String requestId, String commaSeparatedExternalIds, String groupExternalId) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Group ID first, then the split list, with the same split behaviour as
		// NakamapMakeGroupWithName, such as "a,b," giving [a, b].
		Nakamap.addUsersWithExternalIDs(groupExternalId, Arrays.asList(commaSeparatedExternalIds.split(",")), callback);
	}
	
	/**
	 * membersToRemove stays a raw string here; no splitting happens.
	 */
	public static void NakamapKickUserWithExternalId(String gameObjectName, String method, String requestId, String membersToRemove, String groupExternalId) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The group ID goes first, then the raw membersToRemove string, the reverse of the
		// parameter order.
		Nakamap.kickUserWithExternalID(groupExternalId, membersToRemove, callback);
	}
	
	/**
	 * Parameters give the new leader first, but the SDK call takes the group ID first.
	 */
	public static void NakamapChangeLeaderWithExternalId(String gameObjectName, String method, String requestId, String newLeaderExternalId, String groupExternalId) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The order is swapped to the SDK's group-first order.
		Nakamap.changeLeaderWithExternalID(groupExternalId, newLeaderExternalId, callback);
	}
	
	/**
	 * wordingType is accepted but never passed to the SDK.
	 */
	public static void NakamapAddFriendsWithExternalIds(String gameObjectName, String method, String requestId, String commaSeparatedExternalIds, String wordingType) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Only the split ID list is sent; "a,b" becomes [a, b].
		Nakamap.addFriendsWithExternalIDs(Arrays.asList(commaSeparatedExternalIds.split(",")), callback);
	}
	
	/**
	 * Removes one friend by external ID and replies in the standard shape.
	 */
	public static void NakamapRemoveFriendWithExternalId(String gameObjectName, String method, String requestId, String externalId) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The single ID is passed unchanged.
		Nakamap.removeFriendWithExternalID(externalId, callback);
	}
	
	/**
	 * Unlocks a stamp by UID with the standard reply.
	 */
	public static void NakamapUnlockStamp(String gameObjectName, String method, String requestId, String stampUid) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// Only the stamp UID is sent.
		Nakamap.unlockStamp(stampUid, callback);
	}
	
	/**
	 * On success the reply's result object gains an "unlocked" flag next to "success".
	 */
	public static void NakamapAskUnlockStamp(String gameObjectName, String method, String requestId, String stampUid) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					// optString returns "" when "unlocked" is missing.
					String result = json.optString("unlocked");
					// Only the exact string "1" maps to "1"; "true", "", or a missing key all give
					// "0".
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\", \"unlocked\" : \"%s\"}, \"id\" : \"%s\"}",
							code, "1".equals(result) ? "1" : "0", requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		Nakamap.askStampUnlocked(stampUid, callback);
	}
	
	/**
	 * The score is a long and isAscending sets the ranking's sort order, both passed on unchanged.
	 */
	public static void NakamapSendRanking(String gameObjectName, String method, String requestId, String rankingUid, long score, boolean isAscending) {
		// Score submission goes through RankingScore.send rather than a Nakamap method. The reply
		// uses the same shape as the other calls.
		RankingScore.send(rankingUid, score, isAscending, new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				// Failures produce the standard error reply, with the joined error array.
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					// Success carries no ranking data, only the fixed success object.
					message = String.format("{\"status_code\" : \"%d\", \"result\" : {\"success\" : \"1\"}, \"id\" : \"%s\"}",
							code, requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		});
	}
	
	/**
	 * Empty body: no saved scores are sent and no reply reaches Unity.
	 */
	public static void NakamapSendRankingSavedScores(String gameObjectName, String method, String requestId) {
		// not implemented
	}
	
	/**
	 * Empty body: nothing is deleted.
	 */
	public static void NakamapDeleteSavedRankings() {
		// not implemented
	}
	
	/**
	 * range and origin are ordinals into Nakamap.RankingRange and RankingCursorOrigin; index and
	 * limit are passed through unchecked.
	 */
	public static void NakamapGetRanking(String gameObjectName, String method, String requestId, String rankingUid, 
			int range, int origin, int index, int limit) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					// Success embeds the whole response object as result instead of a fixed
					// object; for example, a response of {"a":1} yields "result" : {"a":1}.
					message = String.format("{\"status_code\" : \"%d\", \"result\" : %s, \"id\" : \"%s\"}",
							code, json.toString(), requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// values()[range] throws ArrayIndexOutOfBoundsException before any request when range is
		// negative or not below the enum's size; the same applies to origin.
		Nakamap.getRankingEntries(rankingUid, Nakamap.RankingRange.values()[range], Nakamap.RankingCursorOrigin.values()[origin], index, limit, callback);
	}
	
	/**
	 * Lists rankings for one range, with the full response as the success result.
	 */
	public static void NakamapGetRankingList(String gameObjectName, String method, String requestId, int range) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					// As in NakamapGetRanking, the response JSON goes into result as it is.
					message = String.format("{\"status_code\" : \"%d\", \"result\" : %s, \"id\" : \"%s\"}",
							code, json.toString(), requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The range ordinal must be valid for Nakamap.RankingRange, or the index lookup throws.
		Nakamap.getRankingList(Nakamap.RankingRange.values()[range], callback);
	}
	
	/**
	 * The ranking UIDs stay a single comma-separated string; nothing is split here.
	 */
	public static void NakamapGetUserRankingList(String gameObjectName, String method, String requestId, int range, String commaSeparatedRankingUids) {
		Nakamap.NakamapApiCallback callback = new Nakamap.NakamapApiCallback() {
			@Override
			public void onResult(int code, JSONObject json) {
				String message = null;
				if(code != 0) {
					String error = "";
					if(json != null) {
						JSONArray array = json.optJSONArray("error");
						if(array != null) {
							StringBuffer buf = new StringBuffer();
							int length = array.length();
							for(int i=0; i < length; i++) {
								buf.append(array.optString(i, "") + "\n");
							}
							error = buf.toString();
						}
					}
					message = String.format("{\"status_code\" : \"%d\", \"error\" : %s, \"id\" : \"%s\"}",
							code, JSONObject.quote(error), requestId);
				} else {
					// The full response object becomes the result, in the same way as the other
					// ranking queries.
					message = String.format("{\"status_code\" : \"%d\", \"result\" : %s, \"id\" : \"%s\"}",
							code, json.toString(), requestId);
				}
				sendUnityMessage(gameObjectName, method, message);
			}
		};
		
		// The two-argument getRankingList overload takes the raw UID string before the range.
		Nakamap.getRankingList(commaSeparatedRankingUids, Nakamap.RankingRange.values()[range], callback);
	}
	
	/**
	 * Does nothing and sends no reply; NakamapGetUserRankingList is the method that queries
	 * rankings by UID.
	 */
	public static void getUserRankingList(String gameObjectName, String method, String requestId, String rankingUids) {
		// nop
	}
	
}
