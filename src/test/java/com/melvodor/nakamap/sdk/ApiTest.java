package com.melvodor.nakamap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import server.NakamapServer;
import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void errorAnswerReachesCallbackWithStatusAndBodyAndDismissesProgress() throws Exception {
        NakamapServer server = SdkSession.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog progress = new LoadingDialog(activity);
        progress.show();
        final Object[] got = new Object[2];
        Api.DefaultApiCallback<ApiResponse.GroupChatsResponse> callback = new Api.DefaultApiCallback<ApiResponse.GroupChatsResponse>(activity) {
            @Override
            public void onError(int status, String body) {
                super.onError(status, body);
                got[0] = status + " " + body;
            }

            @Override
            public void onError(Throwable t) {
                got[1] = t;
            }
        };
        callback.setProgress(progress);
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", "stolen");
        params.put("uid", "g1");
        Api.getGroupChats(params, callback);
        SdkSession.await(() -> got[0] != null && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("401 {\"error\":[\"invalid token\"]}", got[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("401"));
        assertFalse(progress.isShowing());

        server.stop();
        Api.getGroupChats(params, callback);
        SdkSession.await(() -> got[1] != null);
    }

    @Test
    public void uriJoinsBasePathAndEncodedParametersInKeyOrder() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("q", "captain & crew");
        params.put("name", "海賊");
        params.put("skip", null);
        assertEquals("http://127.0.0.1:9/1/ranking/r1/?name=%E6%B5%B7%E8%B3%8A&q=captain%20%26%20crew",
                ApiUris.builder("http://127.0.0.1:9/", "/1/ranking/r1/", params).build().toString());
    }
}
