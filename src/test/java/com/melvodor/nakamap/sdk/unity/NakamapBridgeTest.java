/*
 * Drives the static NakamapBridge entry points the way Unity calls them, then checks both the
 * server's records and the messages delivered to UnityPlayer. Most calls answer asynchronously
 * with one JSON message to a named object and method. reply() waits for that message and parses
 * it, and assertOk checks status "0" and the echoed call id. Observer hooks are recorded through a
 * stub Application. Every observer is unregistered after each test so bridge state does not carry
 * into the next one.
 */
package com.melvodor.nakamap.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.activity.ranking.RankingActivity;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.KeyValueStore;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class NakamapBridgeTest {
	/**
	 * Every reply in these tests goes to object "Game", method "OnReply".
	 */
	static final String O = "Game", M = "OnReply";
	@Rule
	public final SdkSession.Rule sdk = new SdkSession.Rule(null);
	/**
	 * Collects each observer hook call in order, as "unread <flag>", "-unread", "jump" or "-jump".
	 */
	final List<String> hook = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Messages sit in a shared static list, so earlier tests' messages are cleared first.
		UnityPlayer.messages.clear();
		NakamapBridge.setApplication(new NakamapBridge.Application() {
			public void registerUnreadObserver(boolean notify) { hook.add("unread " + notify); }
			public void unregisterUnreadObserver() { hook.add("-unread"); }
			public void registerJumpObserver() { hook.add("jump"); }
			public void unregisterJumpObserver() { hook.add("-jump"); }
		});
	}

	@After
	public void tearDown() {
		NakamapBridge.NakamapUnregisterUnreadObserver();
		NakamapBridge.NakamapUnregisterJumpObserver();
		NakamapBridge.NakamapUnregisterChatViewCloseObserver();
	}

	/** Runs a bridge call and returns the reply that reaches Unity, parsed. */
	static JSONObject reply(Runnable call) throws Exception {
		// Indexes from the size before the call, so the first new message is the one returned even
		// if more follow; a message for another target at that index fails the check below.
		int n = UnityPlayer.messages.size();
		call.run();
		SdkSession.await(() -> UnityPlayer.messages.size() > n);
		String[] m = UnityPlayer.messages.get(n);
		assertEquals(O + "." + M, m[0] + "." + m[1]);
		return new JSONObject(m[2]);
	}

	static void assertOk(String id, JSONObject reply) throws Exception {
		// The reply itself is the failure message, so a wrong status shows the server's error
		// text.
		assertEquals(reply.toString(), "0", reply.getString("status_code"));
		assertEquals(id, reply.getString("id"));
	}

	JSONObject user(String exId) throws Exception {
		return sdk.server.find("users", "ex_id", exId);
	}

	void signupAs(String name, String exId) throws Exception {
		// Signs up under call id "s" with a fixed iv; callers then find the user on the server by
		// the same external id.
		assertOk("s", reply(() -> NakamapBridge.NakamapSignupWithEncryptedExternalId(O, M, "s", name, exId, "iv0")));
	}

	@Test
	public void accountSignsUpRenamesAndResets() throws Exception {
		assertEquals(0, NakamapBridge.NakamapIsReady());
		NakamapBridge.NakamapSetAccountBaseName("Deckhand");
		// An empty name makes the sign-up use the base name set just before, "Deckhand".
		assertOk("1", reply(() -> NakamapBridge.NakamapSignupWithBaseName(O, M, "1", "")));
		assertEquals(1, NakamapBridge.NakamapIsReady());
		String uid = AccountDatastore.getCurrentUser().getUid();
		assertEquals("Deckhand", sdk.server.find("users", "uid", uid).getString("name"));

		assertOk("2", reply(() -> NakamapBridge.NakamapUpdateUserName(O, M, "2", "Anne")));
		assertOk("3", reply(() -> NakamapBridge.NakamapUpdateEncryptedExternalId(O, M, "3", "anne", "iv1")));
		File icon = File.createTempFile("icon", ".png");
		Files.write(icon.toPath(), new byte[] { 1, 2, 3 });
		// The file's bytes 1, 2, 3 encode to base64 "AQID", which the server stores as a PNG data
		// URI.
		assertOk("4", reply(() -> NakamapBridge.NakamapUpdateUserIcon(O, M, "4", icon.getPath())));
		// Looking up the new external id "anne" must find the same uid, so the account was
		// updated, not replaced.
		JSONObject u = user("anne");
		assertEquals(uid, u.getString("uid"));
		assertEquals("Anne", u.getString("name"));
		assertEquals("data:image/png;base64,AQID", u.getString("icon"));
		// The local account copy follows the rename too.
		assertEquals("Anne", AccountDatastore.getCurrentUser().getName());

		// After a reset the bridge is not ready until a new sign-up.
		NakamapBridge.NakamapUserReset();
		assertEquals(0, NakamapBridge.NakamapIsReady());
		signupAs("Bonny", "bonny");
		assertEquals("Bonny", user("bonny").getString("name"));

		// Reads 0 until the package manager shadow installs a package named com.melvodor.nakamap.
		assertEquals(0, NakamapBridge.NakamapIsInstalled());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.melvodor.nakamap";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		assertEquals(1, NakamapBridge.NakamapIsInstalled());
	}

	@Test
	public void groupsByExternalIdWithMembersLeaderAndChat() throws Exception {
		signupAs("Anne", "anne");
		assertOk("1", reply(() -> NakamapBridge.NakamapCreateGroupWithExternalId(O, M, "1", "crew", "Crew")));
		assertOk("2", reply(() -> NakamapBridge.NakamapAddGroupMembersWithExternalIds(O, M, "2", "kaito,rin", "crew")));
		assertOk("3", reply(() -> NakamapBridge.NakamapKickUserWithExternalId(O, M, "3", "rin", "crew")));
		assertOk("4", reply(() -> NakamapBridge.NakamapUpdateGroupWithExternalId(O, M, "4", "crew", "We sail", "Red Crew")));
		File image = File.createTempFile("chat", ".png");
		assertOk("5", reply(() -> NakamapBridge.postChatWithGroupExternalId(O, M, "5", "crew", "Ahoy", image.getPath())));
		assertOk("6", reply(() -> NakamapBridge.NakamapChangeLeaderWithExternalId(O, M, "6", "kaito", "crew")));
		JSONObject g = sdk.server.find("groups", "ex_id", "crew");
		assertEquals("Red Crew", g.getString("name"));
		assertEquals("We sail", g.getString("description"));
		// Adding kaito and rin and then kicking rin leaves the creator and u1, kaito's uid, in
		// that order.
		assertEquals("[\"" + user("anne").getString("uid") + "\",\"u1\"]", g.getJSONArray("members").toString());
		// Leadership passed to kaito, so u1 now leads.
		assertEquals("u1", g.getString("leader"));
		assertEquals("Ahoy", g.getJSONArray("chats").getJSONObject(0).getString("message"));

		// no longer the leader: the server refuses and its error list reaches Unity
		JSONObject refused = reply(() -> NakamapBridge.NakamapDeleteGroupWithExternalId(O, M, "7", "crew"));
		// Key order is status_code, error, id, and the error text keeps its trailing line break.
		assertEquals("{\"status_code\":\"403\",\"error\":\"only the leader of Red Crew may do this\\n\",\"id\":\"7\"}", refused.toString());
		// Unity's parsers take no raw line break inside a JSON string: it arrives escaped
		assertTrue(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2].contains("do this\\n\""));

		// After parting and rejoining, the creator comes after u1, and joining with "jo" puts u3
		// last.
		assertOk("8", reply(() -> NakamapBridge.NakamapPartGroupWithExternalId(O, M, "8", "crew")));
		assertOk("9", reply(() -> NakamapBridge.NakamapJoinGroupWithExternalId(O, M, "9", "crew", "jo")));
		assertEquals("[\"u1\",\"" + user("anne").getString("uid") + "\",\"u3\"]", g.getJSONArray("members").toString());
		assertOk("10", reply(() -> NakamapBridge.NakamapMakeGroupWithName(O, M, "10", "Raid", "rin,jo")));
		assertOk("11", reply(() -> NakamapBridge.NakamapCreateGroupWithExternalId(O, M, "11", "mine", "Mine")));
		assertOk("12", reply(() -> NakamapBridge.NakamapDeleteGroupWithExternalId(O, M, "12", "mine")));
		JSONObject raid = sdk.server.find("groups", "name", "Raid");
		// Raid holds the creator plus rin and jo, three members in all.
		assertEquals(3, raid.getJSONArray("members").length());
		// "Mine" was created and then deleted, so no group by that name remains.
		assertEquals(-1, sdk.server.list("groups").toString().indexOf("\"Mine\""));
	}

	@Test
	public void friendsAddAndRemove() throws Exception {
		signupAs("Anne", "anne");
		assertOk("1", reply(() -> NakamapBridge.NakamapAddFriendsWithExternalIds(O, M, "1", "kaito,jo", "default")));
		assertOk("2", reply(() -> NakamapBridge.NakamapRemoveFriendWithExternalId(O, M, "2", "kaito")));
		// Removing kaito leaves only jo, uid u3.
		assertEquals("[\"u3\"]", user("anne").getJSONArray("friends").toString());
		// Friendship is recorded on both sides: jo's list holds the creator's uid.
		assertEquals("[\"" + user("anne").getString("uid") + "\"]", user("jo").getJSONArray("friends").toString());
	}

	@Test
	public void stampUnlockAndAskTheUnlockedFlag() throws Exception {
		signupAs("Anne", "anne");
		// Before unlocking, the ask call reports unlocked "0".
		assertEquals("0", reply(() -> NakamapBridge.NakamapAskUnlockStamp(O, M, "1", "s1")).getJSONObject("result").getString("unlocked"));
		assertOk("2", reply(() -> NakamapBridge.NakamapUnlockStamp(O, M, "2", "s1")));
		JSONObject asked = reply(() -> NakamapBridge.NakamapAskUnlockStamp(O, M, "3", "s1"));
		assertEquals("{\"success\":\"1\",\"unlocked\":\"1\"}", asked.getJSONObject("result").toString());
		// An unknown stamp id comes back with status 404 instead of "0".
		assertEquals("404", reply(() -> NakamapBridge.NakamapUnlockStamp(O, M, "4", "nope")).getString("status_code"));
	}

	@Test
	public void rankingsCarryTheSentScore() throws Exception {
		signupAs("Anne", "anne");
		assertOk("1", reply(() -> NakamapBridge.NakamapSendRanking(O, M, "1", "r1", 5000, false)));
		// A second, lower score of 10 is sent for the same ranking.
		assertOk("2", reply(() -> NakamapBridge.NakamapSendRanking(O, M, "2", "r1", 10, false)));
		JSONObject entries = reply(() -> NakamapBridge.NakamapGetRanking(O, M, "3", "r1", 0, 0, 1, 2));
		JSONObject top = entries.getJSONObject("result").getJSONArray("entries").getJSONObject(0);
		// The top entry still shows 5000, so the later lower score did not replace it.
		assertEquals("Anne 5000 1", top.getString("name") + " " + top.getLong("score") + " " + top.getInt("rank"));
		JSONObject list = reply(() -> NakamapBridge.NakamapGetRankingList(O, M, "4", 0)).getJSONObject("result");
		assertEquals(2, list.getJSONArray("rankings").length());
		JSONObject mine = reply(() -> NakamapBridge.NakamapGetUserRankingList(O, M, "5", 0, "r1")).getJSONObject("result");
		// The user's own list for r1 gives rank 1 with the kept score of 5000.
		assertEquals("[{\"uid\":\"r1\",\"name\":\"Treasure hauled\",\"rank\":1,\"score\":5000}]", mine.getJSONArray("rankings").toString());
	}

	@Test
	public void screensOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SdkSession.signIn(sdk.server, "k1");
		// true opens the group list on page 0; false opens it on page 1.
		NakamapBridge.NakamapChatView(true);
		assertEquals(0, page(chatView(shadowOf(app).getNextStartedActivity())));
		NakamapBridge.NakamapChatView(false);
		assertEquals(1, page(chatView(shadowOf(app).getNextStartedActivity())));

		NakamapBridge.NakamapOpenChatWithMessage("g1", "Hello");
		Intent i = shadowOf(app).getNextStartedActivity();
		// The group id and message travel as the "gid" and "message" extras.
		assertEquals(ChatActivity.class.getName() + " g1 Hello", i.getComponent().getClassName() + " " + i.getStringExtra("gid") + " " + i.getStringExtra("message"));
		NakamapBridge.NakamapOpenChatWithGroupId("g2");
		assertEquals("g2", shadowOf(app).getNextStartedActivity().getStringExtra("gid"));

		NakamapBridge.NakamapOpenRanking();
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(RankingActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(RankingActivity.RankingDisplayType.RANKING_LIST, i.getSerializableExtra("EXTRA_DISPLAY_TYPE"));
		NakamapBridge.NakamapOpenRankingWithRankingId("r2");
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(RankingActivity.RankingDisplayType.RANKING_ENTRIES + " r2", i.getSerializableExtra("EXTRA_DISPLAY_TYPE") + " " + i.getStringExtra("EXTRA_RANKING_ID"));

		NakamapBridge.NakamapOpenInvite("Join my crew");
		i = shadowOf(app).getNextStartedActivity();
		// The invite is an ACTION_SEND intent carrying the text, wrapped in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " Join my crew", send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Checks that the started intent targets GroupListActivity, then builds that activity from it
	 * so its extras take effect.
	 */
	static GroupListActivity chatView(Intent i) {
		assertEquals(GroupListActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(GroupListActivity.class, i).setup().get();
	}

	static int page(GroupListActivity a) {
		return ((ViewPager) a.findViewById(ResourceLookup.getId("id", "lobi_sample_view_pager"))).getCurrentItem();
	}

	@Test
	public void unreadAndChatViewCloseObservers() throws Exception {
		// The flag 1 reaches the hook as true.
		NakamapBridge.NakamapRegisterUnreadObserver(O, "Unread", 1);
		NakamapBridge.updateUnreadCount("3");
		NakamapBridge.NakamapUnregisterUnreadObserver();
		// This count is sent after unregistering, so it must not reach Unity.
		NakamapBridge.updateUnreadCount("4");
		NakamapBridge.NakamapRegisterChatViewCloseObserver(O, "Closed");
		SdkSession.signIn(sdk.server, "k1");
		ViewGroup bar = (ViewGroup) chatView(new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class))
				.findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
		// The last child of the action bar is the close control; clicking it sends the close
		// message with an empty body.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		// Only the register and unregister calls show here; tearDown's unregister calls run after
		// this assertion.
		assertEquals("[unread true, -unread]", hook.toString());
		assertEquals("[Game.Unread:3, Game.Closed:]", sent());
	}

	@Test
	public void appLinkIsCachedUntilAJumpObserverTakesIt() throws Exception {
		// With no jump observer, the link is stored under "unityApplinkCache" and nothing is sent.
		NakamapBridge.onAppLinkData("game://treasure");
		assertEquals("game://treasure", KeyValueStore.get("unityApplinkCache", ""));
		assertEquals("[]", sent());
		NakamapBridge.NakamapRegisterJumpObserver(O, "Jump");
		// The first call delivers the cached link and empties the cache; the second finds nothing
		// and sends nothing.
		NakamapBridge.NakamapGetJumpObserverMessage();
		NakamapBridge.NakamapGetJumpObserverMessage();
		// With the observer registered, a new link goes straight to Unity without being cached.
		NakamapBridge.onAppLinkData("game://map");
		assertEquals("[Game.Jump:game://treasure, Game.Jump:game://map]", sent());
		assertEquals("", KeyValueStore.get("unityApplinkCache", ""));
		// The registration hook ran exactly once.
		assertEquals("[jump]", hook.toString());
	}

	@Test
	public void unreachableServerRepliesWithAnEmptyErrorList() throws Exception {
		// With the server stopped, the call fails with no HTTP status at all.
		sdk.server.stop();
		JSONObject r = reply(() -> NakamapBridge.NakamapSignupWithBaseName(O, M, "1", "Anne"));
		// For that failure, status "-1" and an empty error string reach Unity.
		assertEquals("{\"status_code\":\"-1\",\"error\":\"\",\"id\":\"1\"}", r.toString());
	}

	/**
	 * Formats each message as object.method:payload, in arrival order.
	 */
	static String sent() {
		List<String> out = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) out.add(m[0] + "." + m[1] + ":" + m[2]);
		return out.toString();
	}
}
