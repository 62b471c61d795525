package server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountDatastore;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/** For tests and the launcher: starts the server stand-in, points the SDK at it, signs a seed user in. */
public final class SdkSession {

    private SdkSession() {
    }

    public static NakamapServer start() throws Exception {
        NakamapServer server = new NakamapServer();
        System.setProperty("nakamap.baseUrl", server.getBaseUrl());
        return server;
    }

    /** Signs in the seed user with this uid (as signup would leave it). */
    public static UserValue signIn(NakamapServer server, String uid) throws Exception {
        UserValue user = new UserValue(new JSONObject(server.find("users", "uid", uid).toString()));
        AccountDatastore.setCurrentUser(user);
        return user;
    }

    /** Runs the main looper until done holds (answers arrive on worker threads); fails after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
