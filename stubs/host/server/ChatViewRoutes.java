package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server stand-in's paths for the chat view: the user's groups of a type, the user's game accounts, ad page ids. */
final class ChatViewRoutes {

    private ChatViewRoutes() {
    }

    static void register(NakamapServer server) {
        server.route("GET", "/1/me/groups", r -> {
            String uid = r.user().getString("uid");
            String type = r.param("type", "").replace("_group", "");
            JSONArray groups = new JSONArray();
            for (JSONObject g : records(server, "groups")) {
                if (type.equals(g.optString("type")) && CoreRoutes.has(g.optJSONArray("members"), uid)) {
                    groups.put(g);
                }
            }
            return new JSONObject().put("groups", groups);
        });
        // the users bound to the user's account (a user with none: only itself)
        server.route("GET", "/1/me/accounts", r -> {
            JSONObject user = r.user();
            JSONObject account = user.optJSONObject("account");
            JSONArray accounts = new JSONArray();
            for (JSONObject u : records(server, "users")) {
                if (u == user || account != null && u.has("account") && u.getJSONObject("account").getString("uid").equals(account.getString("uid"))) {
                    accounts.put(u);
                }
            }
            return new JSONObject().put("accounts", accounts);
        });
        // a new game user on the user's account (made for the user when it has none)
        server.route("POST", "/1/me/accounts", r -> {
            JSONObject user = r.user();
            if (!user.has("account")) {
                user.put("account", new JSONObject().put("uid", "a-" + user.getString("uid")).put("name", user.getString("name")));
            }
            String uid = "added" + server.list("users").length();
            JSONObject added = new JSONObject().put("uid", uid).put("token", "t-" + uid).put("icon", "").put("description", "")
                    .put("name", user.getJSONObject("account").getString("name") + " " + uid).put("account", user.getJSONObject("account"));
            server.list("users").put(added);
            return added;
        });
        server.route("GET", "/1/ad/page_id", r -> {
            String page = server.data.getJSONObject("ad_pages").optString(r.param("page", ""), null);
            if (page == null) {
                throw new NakamapServer.Fail(404, "no ad page " + r.params.get("page"));
            }
            return new JSONObject().put("page_id", page);
        });
    }

    private static JSONObject[] records(NakamapServer server, String key) throws JSONException {
        JSONArray array = server.list(key);
        JSONObject[] records = new JSONObject[array.length()];
        for (int i = 0; i < records.length; i++) {
            records[i] = array.getJSONObject(i);
        }
        return records;
    }
}
