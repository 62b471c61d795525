package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's server API: asynchronous HTTP calls to getBaseUrl(), answers parsed from JSON into
 * ApiResponse types and delivered to a Callback on a worker thread.
 */
public final class Api {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "nakamap-api");
            t.setDaemon(true);
            return t;
        }
    });

    private Api() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    /** The system property nakamap.baseUrl, else the string resource lobi_api_base_url. */
    public static String getBaseUrl() {
        String url = System.getProperty("nakamap.baseUrl");
        return url != null ? url : ResourceLookup.getContext().getString(ResourceLookup.getId("string", "lobi_api_base_url"));
    }

    /** Turns the server's JSON answer into a response type (usually a constructor reference). */
    public interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /** Receives one call's result on a worker thread; a progress dialog set here is dismissed first. */
    public abstract static class Callback<T> {
        protected final Context context;
        private LoadingDialog progress;

        public Callback(Context context) {
            this.context = context;
        }

        public void setProgress(LoadingDialog progress) {
            this.progress = progress;
        }

        public abstract void onResponse(T response);

        /** The server answered with an error status; body is its answer as sent. */
        public void onError(int status, String body) {
        }

        /** The call did not get an answer that could be read. */
        public void onError(Throwable t) {
        }

        final void dismissProgress() {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    /** A callback that reports errors to the user (a toast) and the log. */
    public static class DefaultApiCallback<T> extends Callback<T> {

        public DefaultApiCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponse(T response) {
        }

        @Override
        public void onError(int status, String body) {
            report(status + " " + body);
        }

        @Override
        public void onError(Throwable t) {
            report(String.valueOf(t));
        }

        private void report(final String message) {
            Log.e("lobi-sdk", "[api] " + message);
            if (context != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /** A server answer: HTTP status and body. */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Sends one request and waits for its answer (GET sends the parameters in the query, POST in a form body). */
    public static Response send(String method, String path, Map<String, String> params) throws IOException {
        boolean get = "GET".equals(method);
        Uri uri = ApiUris.builder(getBaseUrl(), path, params).build();
        String url = get ? uri.toString() : ApiUris.builder(getBaseUrl(), path, Collections.<String, String>emptyMap()).build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String query = uri.getEncodedQuery();
                OutputStream out = connection.getOutputStream();
                out.write((query == null ? "" : query).getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new Response(status, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    public static <T> void get(String path, Map<String, String> params, Callback<T> callback, Parser<T> parser) {
        request("GET", path, params, callback, parser);
    }

    public static <T> void post(String path, Map<String, String> params, Callback<T> callback, Parser<T> parser) {
        request("POST", path, params, callback, parser);
    }

    static <T> void request(final String method, final String path, final Map<String, String> params,
            final Callback<T> callback, final Parser<T> parser) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                T value = null;
                try {
                    response = send(method, path, params);
                    if (response.status / 100 == 2) {
                        value = parser.parse(new JSONObject(response.body));
                    }
                } catch (Exception e) {
                    callback.dismissProgress();
                    callback.onError(e);
                    return;
                }
                callback.dismissProgress();
                if (response.status / 100 == 2) {
                    callback.onResponse(value);
                } else {
                    callback.onError(response.status, response.body);
                }
            }
        });
    }

    /** A group's chat messages, oldest first (params: token, uid = the group's uid). */
    public static void getGroupChats(Map<String, String> params, Callback<ApiResponse.GroupChatsResponse> callback) {
        get("/1/group/chat", params, callback, ApiResponse.GroupChatsResponse::new);
    }

    /** Posts a chat message (params: token, uid = the group's uid, message). */
    public static void postGroupChat(Map<String, String> params, Callback<ApiResponse.PostChatResponse> callback) {
        post("/1/group/chat", params, callback, ApiResponse.PostChatResponse::new);
    }

    /** A public category and its items (params: token, category = its id, else the root; next = a group page's cursor). */
    public static void getPublicCategory(Map<String, String> params, Callback<ApiResponse.PublicCategoryResponse> callback) {
        get("/1/public_category", params, callback, ApiResponse.PublicCategoryResponse::new);
    }

    /** A public group's detail (params: token, uid = the group's uid). */
    public static void getPublicGroup(Map<String, String> params, Callback<ApiResponse.PublicGroupResponse> callback) {
        get("/1/public_group", params, callback, ApiResponse.PublicGroupResponse::new);
    }

    /** Joins a public group (params: token, uid = the group's uid). */
    public static void joinPublicGroup(Map<String, String> params, Callback<ApiResponse.JoinPublicGroupResponse> callback) {
        post("/1/public_group/join", params, callback, ApiResponse.JoinPublicGroupResponse::new);
    }

    /** Public groups whose name holds q (params: token, q, category = limits to a category and its subcategories). */
    public static void searchPublicGroups(Map<String, String> params, Callback<ApiResponse.SearchPublicGroupsResponse> callback) {
        get("/1/public_groups/search", params, callback, ApiResponse.SearchPublicGroupsResponse::new);
    }

    public static void getMeContacts(Map<String, String> params, Callback<ApiResponse.MeContactsResult> callback) {
        get("/1/me/contacts", params, callback, ApiResponse.MeContactsResult::new);
    }

    public static void removeContacts(Map<String, String> params, Callback<ApiResponse.RemoveContactsResult> callback) {
        post("/1/me/contacts/remove", params, callback, ApiResponse.RemoveContactsResult::new);
    }

    public static void inviteContact(Map<String, String> params, Callback<ApiResponse.Result> callback) {
        post("/1/me/contacts/invite", params, callback, ApiResponse.Result::new);
    }

    /** A page of the public groups of the user "uid" (levels are the owner's only). */
    public static void getUserPublicGroups(Map<String, String> params, Callback<ApiResponse.UserPublicGroups> callback) {
        get("/1/user/public_groups", params, callback, ApiResponse.UserPublicGroups::new);
    }

    /** A page of the signed-in user's public groups, each with its visibility level. */
    public static void getOwnPublicGroups(Map<String, String> params, Callback<ApiResponse.OwnPublicGroups> callback) {
        get("/1/me/public_groups", params, callback, ApiResponse.OwnPublicGroups::new);
    }

    /** Sets the visibility level of the signed-in user's public group "uid". */
    public static void changeGroupVisibility(Map<String, String> params, Callback<ApiResponse.Result> callback) {
        post("/1/me/public_groups/visibility", params, callback, ApiResponse.Result::new);
    }

    /** The users whose name holds the text "q". */
    public static void searchUsers(Map<String, String> params, Callback<ApiResponse.SearchUsersResult> callback) {
        get("/1/users/search", params, callback, ApiResponse.SearchUsersResult::new);
    }
}
