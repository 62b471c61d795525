package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server stand-in's paths for the contact screens. A user's contacts are the uids of its "friends";
 * "recommends" holds sections {owner, label, users: [{uid, detail}]}; invite adds the uid to the user's "invited".
 */
final class ContactsRoutes {

    private ContactsRoutes() {
    }

    static void register(NakamapServer s) {
        s.route("GET", "/1/me/contacts", r -> contacts(s, r.user()));
        s.route("POST", "/1/me/contacts/remove", r -> {
            List<String> uids = Arrays.asList(r.param("users", "").split(","));
            JSONArray friends = r.user().optJSONArray("friends");
            for (int i = friends == null ? -1 : friends.length() - 1; i >= 0; i--) {
                if (uids.contains(friends.getString(i))) {
                    friends.remove(i);
                }
            }
            return new JSONObject().put("success", true);
        });
        s.route("POST", "/1/me/contacts/invite", r -> {
            String uid = s.find("users", "uid", r.param("uid", "")).getString("uid");
            JSONObject user = r.user();
            NakamapServer.list(user, "invited").put(uid);
            return new JSONObject().put("success", true);
        });
    }

    /** The user's contacts by name, and the sections of recommended users that are neither contacts nor invited. */
    static JSONObject contacts(NakamapServer s, JSONObject user) throws JSONException {
        String owner = user.getString("uid");
        JSONArray friends = user.optJSONArray("friends");
        List<JSONObject> contacts = new ArrayList<JSONObject>();
        for (int i = 0; friends != null && i < friends.length(); i++) {
            contacts.add(visible(s.find("users", "uid", friends.getString(i))));
        }
        contacts.sort((a, b) -> a.optString("name").compareTo(b.optString("name")));
        JSONArray invited = user.optJSONArray("invited");
        JSONArray sections = new JSONArray();
        JSONArray recommends = s.list("recommends");
        for (int i = 0; i < recommends.length(); i++) {
            JSONObject section = recommends.getJSONObject(i);
            if (!section.getString("owner").equals(owner)) {
                continue;
            }
            JSONArray users = new JSONArray();
            JSONArray candidates = section.getJSONArray("users");
            for (int j = 0; j < candidates.length(); j++) {
                String uid = candidates.getJSONObject(j).getString("uid");
                if (!CoreRoutes.has(friends, uid) && !CoreRoutes.has(invited, uid)) {
                    users.put(new JSONObject().put("user", visible(s.find("users", "uid", uid)))
                            .put("detail", candidates.getJSONObject(j).optString("detail")));
                }
            }
            sections.put(new JSONObject().put("label", section.getString("label")).put("users", users));
        }
        return new JSONObject().put("contacts", new JSONArray(contacts)).put("recommends", sections);
    }

    /** A user as others see it: no token. */
    static JSONObject visible(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("token");
        return copy;
    }
}
