package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The server stand-in's paths for the profile screens: a user's public groups (the signed-in user's
 * own with their visibility level, kept per member in the group's "levels"), paged by cursor ("0"
 * ends), the change of a level, and the search of users by name.
 */
final class ProfileRoutes {

    static final int PAGE = 2;

    private ProfileRoutes() {
    }

    static void register(NakamapServer s) {
        s.route("GET", "/1/me/public_groups", r -> page(s, r, r.user().getString("uid"), true));
        s.route("GET", "/1/user/public_groups", r -> page(s, r, s.find("users", "uid", r.param("uid", "")).getString("uid"), false));
        s.route("POST", "/1/me/public_groups/visibility", r -> visibility(s, r));
        s.route("GET", "/1/users/search", r -> search(s, r));
    }

    /** The member's level in the group: "0" private, "1" friends, "2" public (the default). */
    static String level(JSONObject group, String uid) {
        JSONObject levels = group.optJSONObject("levels");
        return levels == null ? "2" : levels.optString(uid, "2");
    }

    /** One page of the user's public groups; others see only those the level shows them. */
    static JSONObject page(NakamapServer s, NakamapServer.Request r, String uid, boolean own) throws JSONException {
        JSONObject viewer = r.user();
        boolean friend = CoreRoutes.has(viewer.optJSONArray("friends"), uid);
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray groups = s.list("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            String level = level(g, uid);
            if ("public".equals(g.optString("type")) && CoreRoutes.has(g.optJSONArray("members"), uid)
                    && (own || "2".equals(level) || "1".equals(level) && friend)) {
                JSONObject detail = CommunityRoutes.detail(s, g);
                JSONObject item = new JSONObject().put("group", uid.equals(g.optString("leader")) ? detail.put("type", "mine") : detail);
                list.add(own ? item.put("level", level) : item);
            }
        }
        int start = Integer.parseInt(r.param("cursor", "0"));
        int end = Math.min(list.size(), start + PAGE);
        return new JSONObject().put("groups", new JSONArray(list.subList(Math.min(start, end), end)))
                .put("next_cursor", end < list.size() ? String.valueOf(end) : "0");
    }

    static JSONObject visibility(NakamapServer s, NakamapServer.Request r) throws JSONException {
        String uid = r.user().getString("uid");
        JSONObject group = s.find("groups", "uid", r.param("uid", ""));
        String level = r.param("level", "");
        if (!CoreRoutes.has(group.optJSONArray("members"), uid)) {
            throw new NakamapServer.Fail(403, "not a member");
        }
        if (!level.matches("[012]")) {
            throw new NakamapServer.Fail(400, "bad level " + level);
        }
        if (!group.has("levels")) {
            group.put("levels", new JSONObject());
        }
        group.getJSONObject("levels").put(uid, level);
        return new JSONObject().put("success", true);
    }

    /** The other users whose name holds the text q (any case); none for an empty q. */
    static JSONObject search(NakamapServer s, NakamapServer.Request r) throws JSONException {
        String self = r.user().getString("uid");
        String q = r.param("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        JSONArray users = s.list("users");
        for (int i = 0; !q.isEmpty() && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!self.equals(u.getString("uid")) && u.optString("name").toLowerCase(Locale.ROOT).contains(q)) {
                found.put(new JSONObject().put("uid", u.getString("uid")).put("name", u.optString("name"))
                        .put("icon", u.optString("icon")).put("description", u.optString("description")));
            }
        }
        return new JSONObject().put("users", found);
    }
}
