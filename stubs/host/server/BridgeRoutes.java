package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server stand-in's paths for the Unity bridge: signup, the user's name, icon and external id, groups by
 * external id, friends, stamps, ranking scores and the user's ranking list. Users are named by their "ex_id".
 * The stand-in holds no decryption key: an encrypted external id is kept as it is sent.
 */
final class BridgeRoutes {

    private BridgeRoutes() {
    }

    static void register(NakamapServer s) {
        s.route("POST", "/1/signup", r -> signup(s, r));
        s.route("POST", "/1/me/name", r -> new JSONObject().put("user", r.user().put("name", required(r, "name"))));
        s.route("POST", "/1/me/icon", r -> new JSONObject().put("user", r.user().put("icon", "data:image/png;base64," + required(r, "image"))));
        s.route("POST", "/1/me/ex_id", r -> new JSONObject().put("user", setExId(s, r.user(), r)));
        s.route("POST", "/1/group_ex/create", r -> create(s, r, required(r, "group_ex_id")));
        s.route("POST", "/1/group_ex/make", r -> create(s, r, null));
        s.route("POST", "/1/group_ex/update", r -> {
            JSONObject g = led(s, r);
            g.put("name", r.param("name", g.getString("name"))).put("description", r.param("description", g.optString("description")));
            return answer(s, g);
        });
        s.route("POST", "/1/group_ex/remove", r -> {
            JSONObject g = led(s, r);
            s.list("groups").remove(indexOf(s.list("groups"), g));
            return new JSONObject().put("success", 1);
        });
        s.route("POST", "/1/group_ex/join", r -> {
            JSONObject g = group(s, r);
            add(g.getJSONArray("members"), r.user().getString("uid"));
            return addUsers(s, g, r.param("users", ""));
        });
        s.route("POST", "/1/group_ex/part", r -> {
            JSONObject g = member(s, r);
            g.getJSONArray("members").remove(indexOf(g.getJSONArray("members"), r.user().getString("uid")));
            return answer(s, g);
        });
        s.route("POST", "/1/group_ex/add_members", r -> addUsers(s, member(s, r), required(r, "users")));
        s.route("POST", "/1/group_ex/kick", r -> {
            JSONObject g = led(s, r);
            for (String exId : required(r, "users").split(",")) {
                int i = indexOf(g.getJSONArray("members"), inGroup(s, g, exId));
                g.getJSONArray("members").remove(i);
            }
            return answer(s, g);
        });
        s.route("POST", "/1/group_ex/change_leader", r -> answer(s, led(s, r).put("leader", inGroup(s, group(s, r), required(r, "user")))));
        s.route("POST", "/1/group_ex/chat", r -> {
            JSONObject g = member(s, r);
            String image = r.params.containsKey("image") ? "data:image/png;base64," + r.params.get("image") : null;
            if (image == null && r.param("message", "").trim().isEmpty()) {
                throw new NakamapServer.Fail(400, "message is empty");
            }
            return CoreRoutes.addChat(s, g, r.user().getString("uid"), r.param("message", ""), image);
        });
        s.route("POST", "/1/me/friends/add", r -> {
            JSONObject me = r.user();
            for (String exId : required(r, "users").split(",")) {
                JSONObject friend = s.find("users", "ex_id", exId);
                add(friends(me), friend.getString("uid"));
                add(friends(friend), me.getString("uid"));
            }
            return new JSONObject().put("friends", users(s, friends(me)));
        });
        s.route("POST", "/1/me/friends/remove", r -> {
            JSONObject me = r.user();
            JSONObject friend = s.find("users", "ex_id", required(r, "user"));
            int i = indexOf(friends(me), friend.getString("uid"));
            if (i < 0) {
                throw new NakamapServer.Fail(400, friend.getString("name") + " is not a friend");
            }
            friends(me).remove(i);
            friends(friend).remove(indexOf(friends(friend), me.getString("uid")));
            return new JSONObject().put("friends", users(s, friends(me)));
        });
        s.route("POST", "/1/stamp/unlock", r -> {
            JSONObject stamp = s.find("stamps", "uid", required(r, "stamp_uid"));
            JSONObject me = r.user();
            add(NakamapServer.list(me, "stamps"), stamp.getString("uid"));
            return new JSONObject().put("stamp", stamp);
        });
        s.route("GET", "/1/stamp/unlocked", r -> {
            JSONObject stamp = s.find("stamps", "uid", required(r, "stamp_uid"));
            return new JSONObject().put("stamp", stamp).put("unlocked", CoreRoutes.has(r.user().optJSONArray("stamps"), stamp.getString("uid")) ? 1 : 0);
        });
        s.route("POST", "/1/ranking/([^/]*)/score", r -> {
            JSONObject ranking = s.find("rankings", "uid", r.group(1));
            String uid = r.user().getString("uid");
            long score = Long.parseLong(required(r, "score"));
            boolean asc = "asc".equals(r.param("order", ranking.optString("order")));
            JSONArray scores = ranking.getJSONArray("scores");
            JSONObject mine = null;
            for (int i = 0; i < scores.length(); i++) {
                if (scores.getJSONObject(i).getString("uid").equals(uid)) {
                    mine = scores.getJSONObject(i);
                }
            }
            if (mine == null) {
                scores.put(mine = new JSONObject().put("uid", uid).put("score", score));
            } else if (asc ? score < mine.getLong("score") : score > mine.getLong("score")) {
                mine.put("score", score);
            }
            return new JSONObject().put("ranking", ranking.getString("uid")).put("score", mine.getLong("score"));
        });
        s.route("GET", "/1/me/rankings", r -> {
            JSONObject all = CoreRoutes.rankings(s, r);
            JSONArray list = all.getJSONArray("rankings");
            JSONArray kept = new JSONArray();
            JSONArray wanted = new JSONArray(required(r, "rankings").split(","));
            for (int i = 0; i < list.length(); i++) {
                if (CoreRoutes.has(wanted, list.getJSONObject(i).getString("uid"))) {
                    kept.put(list.getJSONObject(i));
                }
            }
            return all.put("rankings", kept);
        });
    }

    static String required(NakamapServer.Request r, String key) {
        String value = r.param(key, "").trim();
        if (value.isEmpty()) {
            throw new NakamapServer.Fail(400, key + " is empty");
        }
        return value;
    }

    static JSONObject signup(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONArray users = s.list("users");
        String uid = fresh(s, "users", "u");
        JSONObject user = new JSONObject().put("uid", uid).put("token", "t-" + uid + "-" + System.nanoTime()).put("name", required(r, "name"))
                .put("icon", "").put("description", "").put("friends", new JSONArray());
        if (r.params.containsKey("encrypted_ex_id")) {
            setExId(s, user, r);
        }
        users.put(user);
        return new JSONObject().put("user", user);
    }

    /** A uid not yet in the list. */
    static String fresh(NakamapServer s, String key, String prefix) throws JSONException {
        int n = s.list(key).length();
        try {
            while (true) {
                s.find(key, "uid", prefix + ++n);
            }
        } catch (NakamapServer.Fail e) {
            return prefix + n;
        }
    }

    static JSONObject setExId(NakamapServer s, JSONObject user, NakamapServer.Request r) throws JSONException {
        String exId = required(r, "encrypted_ex_id");
        required(r, "iv");
        JSONArray users = s.list("users");
        for (int i = 0; i < users.length(); i++) {
            if (exId.equals(users.getJSONObject(i).optString("ex_id")) && users.getJSONObject(i) != user) {
                throw new NakamapServer.Fail(409, "external id " + exId + " is taken");
            }
        }
        return user.put("ex_id", exId);
    }

    static JSONObject create(NakamapServer s, NakamapServer.Request r, String exId) throws JSONException {
        String name = required(r, "name");
        if (exId != null && indexOf(s.list("groups"), exId) >= 0) {
            throw new NakamapServer.Fail(409, "group " + exId + " exists");
        }
        String me = r.user().getString("uid");
        JSONObject g = new JSONObject().put("uid", fresh(s, "groups", "g")).put("name", name).put("description", "")
                .put("type", "private").put("leader", me).put("members", new JSONArray().put(me)).put("chats", new JSONArray());
        if (exId != null) {
            g.put("ex_id", exId);
        }
        s.list("groups").put(g);
        return addUsers(s, g, r.param("users", ""));
    }

    static JSONObject group(NakamapServer s, NakamapServer.Request r) throws JSONException {
        return s.find("groups", "ex_id", required(r, "group_ex_id"));
    }

    static JSONObject member(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONObject g = group(s, r);
        if (!CoreRoutes.has(g.getJSONArray("members"), r.user().getString("uid"))) {
            throw new NakamapServer.Fail(403, "not a member of " + g.getString("name"));
        }
        return g;
    }

    static JSONObject led(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONObject g = group(s, r);
        if (!r.user().getString("uid").equals(g.optString("leader"))) {
            throw new NakamapServer.Fail(403, "only the leader of " + g.getString("name") + " may do this");
        }
        return g;
    }

    /** The uid of the user with this external id, who must be a member. */
    static String inGroup(NakamapServer s, JSONObject g, String exId) throws JSONException {
        JSONObject user = s.find("users", "ex_id", exId);
        if (!CoreRoutes.has(g.getJSONArray("members"), user.getString("uid"))) {
            throw new NakamapServer.Fail(400, user.getString("name") + " is not a member of " + g.getString("name"));
        }
        return user.getString("uid");
    }

    static JSONObject addUsers(NakamapServer s, JSONObject g, String exIds) throws JSONException {
        for (String exId : exIds.split(",")) {
            if (!exId.isEmpty()) {
                add(g.getJSONArray("members"), s.find("users", "ex_id", exId).getString("uid"));
            }
        }
        return answer(s, g);
    }

    /** The group with its leader and members as users. */
    static JSONObject answer(NakamapServer s, JSONObject g) throws JSONException {
        JSONObject out = new JSONObject().put("uid", g.getString("uid")).put("ex_id", g.optString("ex_id")).put("name", g.getString("name"))
                .put("description", g.optString("description")).put("members", users(s, g.getJSONArray("members")));
        if (g.has("leader")) {
            out.put("leader", users(s, new JSONArray().put(g.getString("leader"))).get(0));
        }
        return new JSONObject().put("group", out);
    }

    static JSONArray users(NakamapServer s, JSONArray uids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            JSONObject u = s.find("users", "uid", uids.getString(i));
            out.put(new JSONObject().put("uid", u.getString("uid")).put("name", u.getString("name")).put("ex_id", u.optString("ex_id")));
        }
        return out;
    }

    static JSONArray friends(JSONObject user) throws JSONException {
        return NakamapServer.list(user, "friends");
    }

    static void add(JSONArray array, String value) throws JSONException {
        if (!CoreRoutes.has(array, value)) {
            array.put(value);
        }
    }

    /** The index of value in an array of strings, or of the record that is value or whose ex_id is value. */
    static int indexOf(JSONArray array, Object value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            Object o = array.get(i);
            if (o == value || o.equals(value) || o instanceof JSONObject && value.equals(((JSONObject) o).optString("ex_id", null))) {
                return i;
            }
        }
        return -1;
    }
}
