import static org.robolectric.Shadows.shadowOf;

import com.melvodor.nakamap.sdk.unity.NakamapBridge;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.NakamapServer;
import server.SdkSession;

/**
 * Does Unity's part for the bridge (the host here): hands NakamapBridge its Application hook, calls the bridge's
 * calls with a requestId each against the server stand-in, and prints each reply (UnityPlayer prints
 * what reaches it; the SDK logs the server's answers). Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    static final String O = "NakamapCallback", M = "OnResult";
    int id;

    /** The host's Application hook: registering the unread observer reports the count (nothing unread yet). */
    static final class Hook implements NakamapBridge.Application {
        public void registerUnreadObserver(boolean notify) { if (notify) NakamapBridge.updateUnreadCount("0"); }
        public void unregisterUnreadObserver() {}
        public void registerJumpObserver() {}
        public void unregisterJumpObserver() {}
    }

    interface Call { void run(String requestId) throws Exception; }

    /** Makes one call with the next requestId and waits for its reply. */
    void call(String name, Call call) throws Exception {
        String requestId = String.valueOf(++id);
        System.out.println("\n> " + name + " #" + requestId);
        int n = UnityPlayer.messages.size();
        call.run(requestId);
        SdkSession.await(() -> UnityPlayer.messages.size() > n);
    }

    void screen(String name, Runnable call) {
        System.out.println("\n> " + name);
        call.run();
        System.out.println(SdkSession.started(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        NakamapServer server = SdkSession.start();
        NakamapBridge.setApplication(new Hook());
        File icon = File.createTempFile("icon", ".png");
        Files.write(icon.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });

        // account
        NakamapBridge.NakamapSetAccountBaseName("Deckhand");
        System.out.println("ready: " + NakamapBridge.NakamapIsReady() + ", installed: " + NakamapBridge.NakamapIsInstalled());
        call("NakamapSignupWithBaseName", r -> NakamapBridge.NakamapSignupWithBaseName(O, M, r, ""));
        call("NakamapUpdateUserName", r -> NakamapBridge.NakamapUpdateUserName(O, M, r, "Anne"));
        call("NakamapUpdateEncryptedExternalId", r -> NakamapBridge.NakamapUpdateEncryptedExternalId(O, M, r, "anne", "iv0"));
        call("NakamapUpdateUserIcon", r -> NakamapBridge.NakamapUpdateUserIcon(O, M, r, icon.getPath()));
        NakamapBridge.NakamapUserReset();
        System.out.println("after reset, ready: " + NakamapBridge.NakamapIsReady());
        call("NakamapSignupWithEncryptedExternalId (taken id)", r -> NakamapBridge.NakamapSignupWithEncryptedExternalId(O, M, r, "Bonny", "anne", "iv1"));
        call("NakamapSignupWithEncryptedExternalId", r -> NakamapBridge.NakamapSignupWithEncryptedExternalId(O, M, r, "Bonny", "bonny", "iv1"));
        System.out.println("ready: " + NakamapBridge.NakamapIsReady());

        // groups
        call("NakamapCreateGroupWithExternalId", r -> NakamapBridge.NakamapCreateGroupWithExternalId(O, M, r, "crew", "Crew"));
        call("NakamapAddGroupMembersWithExternalIds", r -> NakamapBridge.NakamapAddGroupMembersWithExternalIds(O, M, r, "kaito,rin,anne", "crew"));
        call("NakamapKickUserWithExternalId", r -> NakamapBridge.NakamapKickUserWithExternalId(O, M, r, "rin", "crew"));
        call("NakamapUpdateGroupWithExternalId", r -> NakamapBridge.NakamapUpdateGroupWithExternalId(O, M, r, "crew", "We sail at dawn", "Red Crew"));
        call("postChatWithGroupExternalId", r -> NakamapBridge.postChatWithGroupExternalId(O, M, r, "crew", "Ahoy", icon.getPath()));
        call("NakamapChangeLeaderWithExternalId", r -> NakamapBridge.NakamapChangeLeaderWithExternalId(O, M, r, "kaito", "crew"));
        call("NakamapDeleteGroupWithExternalId (not the leader)", r -> NakamapBridge.NakamapDeleteGroupWithExternalId(O, M, r, "crew"));
        call("NakamapPartGroupWithExternalId", r -> NakamapBridge.NakamapPartGroupWithExternalId(O, M, r, "crew"));
        call("NakamapJoinGroupWithExternalId", r -> NakamapBridge.NakamapJoinGroupWithExternalId(O, M, r, "crew", "jo"));
        call("NakamapMakeGroupWithName", r -> NakamapBridge.NakamapMakeGroupWithName(O, M, r, "Raid", "rin,jo"));
        call("NakamapCreateGroupWithExternalId", r -> NakamapBridge.NakamapCreateGroupWithExternalId(O, M, r, "mine", "Mine"));
        call("NakamapDeleteGroupWithExternalId", r -> NakamapBridge.NakamapDeleteGroupWithExternalId(O, M, r, "mine"));

        // friends, stamps
        call("NakamapAddFriendsWithExternalIds", r -> NakamapBridge.NakamapAddFriendsWithExternalIds(O, M, r, "kaito,jo", "default"));
        call("NakamapRemoveFriendWithExternalId", r -> NakamapBridge.NakamapRemoveFriendWithExternalId(O, M, r, "jo"));
        call("NakamapAskUnlockStamp", r -> NakamapBridge.NakamapAskUnlockStamp(O, M, r, "s1"));
        call("NakamapUnlockStamp", r -> NakamapBridge.NakamapUnlockStamp(O, M, r, "s1"));
        call("NakamapAskUnlockStamp", r -> NakamapBridge.NakamapAskUnlockStamp(O, M, r, "s1"));

        // rankings (range 0 = all, 1 = friends; origin 0 = top, 1 = self)
        call("NakamapSendRanking", r -> NakamapBridge.NakamapSendRanking(O, M, r, "r1", 2500, false));
        call("NakamapGetRanking", r -> NakamapBridge.NakamapGetRanking(O, M, r, "r1", 0, 0, 1, 10));
        call("NakamapGetRankingList", r -> NakamapBridge.NakamapGetRankingList(O, M, r, 1));
        call("NakamapGetUserRankingList", r -> NakamapBridge.NakamapGetUserRankingList(O, M, r, 0, "r1,r2"));

        // screens
        screen("NakamapChatView(private)", () -> NakamapBridge.NakamapChatView(true));
        screen("NakamapChatView", () -> NakamapBridge.NakamapChatView(false));
        screen("NakamapOpenChatWithGroupId", () -> NakamapBridge.NakamapOpenChatWithGroupId("g1"));
        screen("NakamapOpenChatWithGroupName", () -> NakamapBridge.NakamapOpenChatWithGroupName("g1", "Pirates of the East"));
        screen("NakamapOpenChatWithMessage", () -> NakamapBridge.NakamapOpenChatWithMessage("g1", "Ahoy"));
        screen("NakamapOpenRanking", NakamapBridge::NakamapOpenRanking);
        screen("NakamapOpenRankingWithRankingId", () -> NakamapBridge.NakamapOpenRankingWithRankingId("r1"));
        screen("NakamapOpenInvite", () -> NakamapBridge.NakamapOpenInvite("Join my crew!"));

        // observers (the host gets an app link before Unity observes jumps)
        System.out.println("\n> observers");
        NakamapBridge.NakamapRegisterUnreadObserver(O, "OnUnread", 1);
        NakamapBridge.NakamapRegisterChatViewCloseObserver(O, "OnChatViewClose");
        NakamapBridge.onChatViewClose();
        NakamapBridge.onAppLinkData("pirate://treasure");
        NakamapBridge.NakamapRegisterJumpObserver(O, "OnJump");
        NakamapBridge.NakamapGetJumpObserverMessage();
        server.stop();
    }
}
