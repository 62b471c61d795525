package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ResourceLookup;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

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

    /** A test's session: the stand-in started (and the seed user uid signed in, when one is given) before each test, stopped after. */
    public static final class Rule extends ExternalResource {
        private final String uid;
        public NakamapServer server;

        public Rule(String uid) {
            this.uid = uid;
        }

        @Override
        protected void before() throws Exception {
            server = start();
            if (uid != null) {
                signIn(server, uid);
            }
        }

        @Override
        protected void after() {
            server.stop();
        }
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

    /** The launcher's SDK mode: the stand-in started and the seed user uid signed in. */
    public static NakamapServer launch(String uid) throws Exception {
        NakamapServer server = start();
        signIn(server, uid);
        System.out.println("server: " + server.getBaseUrl() + ", signed in: " + uid);
        return server;
    }

    /** A launcher extra: "int:5" and "long:5" are numbers, "bool:true" a boolean, the name of a constant of an enum nested in the screen is that constant. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void putExtra(Intent intent, Class<?> screen, String key, String value) {
        if (value.startsWith("int:")) {
            intent.putExtra(key, Integer.parseInt(value.substring(4)));
            return;
        } else if (value.startsWith("long:")) {
            intent.putExtra(key, Long.parseLong(value.substring(5)));
            return;
        } else if (value.startsWith("bool:")) {
            intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            return;
        }
        for (Class<?> nested : screen.getDeclaredClasses()) {
            for (Object constant : nested.isEnum() ? nested.getEnumConstants() : new Object[0]) {
                if (((Enum) constant).name().equals(value)) {
                    intent.putExtra(key, (Enum) constant);
                    return;
                }
            }
        }
        intent.putExtra(key, value);
    }

    /** A started Intent as the launcher prints it: its screen and extras, or a chooser's action and the shared Intent's. */
    public static String started(Intent started) {
        Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return "started: " + (started.getComponent() == null ? started.getAction() : started.getComponent().getClassName()) + " "
                + (shared == null ? started.getExtras() : shared.getAction() + " " + shared.getExtras());
    }

    /** "click:name" clicks the view with that id; returns false for other presses. */
    public static boolean click(Activity activity, String what) {
        if (Presses.press(activity, what)) {
            return true;
        }
        if (!what.startsWith("click:")) {
            return false;
        }
        activity.findViewById(ResourceLookup.getId("id", what.substring(6))).performClick();
        return true;
    }

    /** Prints the text of the pages the screen's web views show (Robolectric draws no page). */
    public static void describe(View view) throws Exception {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            String html = url != null && url.startsWith(Api.getBaseUrl()) ? Api.send("GET", url.substring(Api.getBaseUrl().length()), java.util.Collections.<String, String>emptyMap()).body
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null ? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : "";
            System.out.println("web: " + url);
            for (String line : html.replaceAll("<script.*?</script>", "").replaceAll("<(li|h1|/ol|a)[^>]*>", "\n").replaceAll("<[^>]*>", "").split("\n")) {
                if (!line.isBlank()) {
                    System.out.println("web text: " + line.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\""));
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i));
        }
    }
}
