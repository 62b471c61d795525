package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The server stand-in's paths for the core screens: rankings (as HTML pages) and group chats. */
final class CoreRoutes {

    private CoreRoutes() {
    }

    static void register(NakamapServer s) {
        s.route("GET", "/1/rankings/", r -> page(r, rankings(s, r)));
        s.route("GET", "/1/ranking/([^/]*)/", r -> page(r, entries(s, r, s.find("rankings", "uid", r.group(1)))));
        s.route("GET", "/1/group/chat", r -> chats(s, r));
        s.route("POST", "/1/group/chat", r -> post(s, r));
    }

    /** The ranking's scores, best first, with rank; type "friends" keeps only the user and their friends. */
    static List<JSONObject> ranked(NakamapServer s, JSONObject ranking, JSONObject user, String type) throws JSONException {
        JSONArray friends = user.optJSONArray("friends");
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray scores = ranking.getJSONArray("scores");
        for (int i = 0; i < scores.length(); i++) {
            String uid = scores.getJSONObject(i).getString("uid");
            if (!"friends".equals(type) || uid.equals(user.getString("uid")) || has(friends, uid)) {
                list.add(new JSONObject(scores.getJSONObject(i).toString()).put("name", s.find("users", "uid", uid).getString("name")));
            }
        }
        int sign = "asc".equals(ranking.optString("order")) ? 1 : -1;
        list.sort((a, b) -> sign * Long.compare(a.optLong("score"), b.optLong("score")));
        for (int i = 0; i < list.size(); i++) {
            boolean tie = i > 0 && list.get(i).optLong("score") == list.get(i - 1).optLong("score");
            list.get(i).put("rank", tie ? list.get(i - 1).getInt("rank") : i + 1);
        }
        return list;
    }

    /** Every ranking with the rank of the user given by "uid". */
    static JSONObject rankings(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONObject viewer = r.user();
        JSONObject user = s.find("users", "uid", r.param("uid", viewer.getString("uid")));
        JSONArray out = new JSONArray();
        JSONArray all = s.list("rankings");
        for (int i = 0; i < all.length(); i++) {
            JSONObject ranking = all.getJSONObject(i);
            JSONObject item = new JSONObject().put("uid", ranking.getString("uid")).put("name", ranking.getString("name"));
            for (JSONObject e : ranked(s, ranking, user, r.param("type", "all"))) {
                if (e.getString("uid").equals(user.getString("uid"))) {
                    item.put("rank", e.getInt("rank")).put("score", e.getLong("score"));
                }
            }
            out.put(item);
        }
        return new JSONObject().put("title", "Rankings").put("user", user.getString("name")).put("rankings", out);
    }

    /** A page of entries: from the top, or from the user's own place ("origin" self), cursor 1-based. */
    static JSONObject entries(NakamapServer s, NakamapServer.Request r, JSONObject ranking) throws JSONException {
        JSONObject user = r.user();
        List<JSONObject> list = ranked(s, ranking, user, r.param("type", "all"));
        int start = 0;
        for (int i = 0; "self".equals(r.param("origin", "top")) && i < list.size(); i++) {
            if (list.get(i).getString("uid").equals(user.getString("uid"))) {
                start = i;
            }
        }
        start = Math.max(0, start + Integer.parseInt(r.param("cursor", "1")) - 1);
        int end = Math.min(list.size(), start + Integer.parseInt(r.param("limit", "30")));
        JSONObject out = new JSONObject().put("title", ranking.getString("name")).put("entries", new JSONArray(list.subList(Math.min(start, end), end)));
        return end < list.size() ? out.put("next_cursor", end + 1) : out;
    }

    static boolean has(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.getString(i))) {
                return true;
            }
        }
        return false;
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** JSON, or with view=html the page the ranking screen shows (its script answers the screen's history:back). */
    static Object page(NakamapServer.Request r, JSONObject data) throws JSONException {
        if (!"html".equals(r.params.get("view"))) {
            return data;
        }
        String query = "?token=" + esc(r.params.get("token")) + "&amp;type=" + esc(r.param("type", "all")) + "&amp;view=html";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><script>var helper={bridge:{call:function(c){if(c=='history:back')history.back();}}};</script></head><body><h1>")
                .append(esc(data.getString("title"))).append("</h1><ol>");
        JSONArray rankings = data.optJSONArray("rankings");
        for (int i = 0; rankings != null && i < rankings.length(); i++) {
            JSONObject k = rankings.getJSONObject(i);
            html.append("<li><a href=\"/1/ranking/").append(esc(k.getString("uid"))).append("/").append(query).append("\">").append(esc(k.getString("name")))
                    .append("</a> ").append(k.has("rank") ? "#" + k.get("rank") + " (" + k.get("score") + ")" : "-").append("</li>");
        }
        JSONArray entries = data.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            html.append("<li>#").append(e.get("rank")).append(" ").append(esc(e.getString("name"))).append(" ").append(e.get("score")).append("</li>");
        }
        html.append("</ol>");
        if (data.has("next_cursor")) {
            html.append("<a href=\"").append(esc(r.path)).append(query).append("&amp;origin=top&amp;limit=").append(esc(r.param("limit", "30")))
                    .append("&amp;cursor=").append(data.get("next_cursor")).append("\">more</a>");
        }
        return html.append("</body></html>").toString();
    }

    /** The group (private ones: members only) and its chats, each with its author. */
    static JSONObject group(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONObject user = r.user();
        JSONObject group = s.find("groups", "uid", r.param("uid", ""));
        if ("private".equals(group.optString("type")) && !has(group.optJSONArray("members"), user.getString("uid"))) {
            throw new NakamapServer.Fail(403, "not a member");
        }
        return group;
    }

    static JSONObject withAuthor(NakamapServer s, JSONObject chat) throws JSONException {
        JSONObject author = s.find("users", "uid", chat.getString("uid"));
        return new JSONObject(chat.toString()).put("user", new JSONObject().put("uid", author.getString("uid")).put("name", author.getString("name")).put("icon", author.optString("icon")));
    }

    static JSONObject chats(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONObject group = group(s, r);
        JSONArray chats = new JSONArray();
        JSONArray stored = group.optJSONArray("chats");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            chats.put(withAuthor(s, stored.getJSONObject(i)));
        }
        return new JSONObject().put("group", new JSONObject().put("uid", group.getString("uid")).put("name", group.getString("name"))).put("chats", chats);
    }

    static JSONObject post(NakamapServer s, NakamapServer.Request r) throws JSONException {
        JSONObject group = group(s, r);
        String message = r.param("message", "").trim();
        if (message.isEmpty()) {
            throw new NakamapServer.Fail(400, "message is empty");
        }
        return addChat(s, group, r.user().getString("uid"), message, null);
    }

    /** Stores the user's new chat (with an image when one is given) in the group; answers it with its author. */
    static JSONObject addChat(NakamapServer s, JSONObject group, String uid, String message, String image) throws JSONException {
        JSONArray stored = NakamapServer.list(group, "chats");
        JSONObject chat = new JSONObject().put("id", group.getString("uid") + "-" + (stored.length() + 1)).put("uid", uid)
                .put("message", message).put("created_date", System.currentTimeMillis() / 1000);
        if (image != null) {
            chat.put("image", image);
        }
        stored.put(chat);
        return new JSONObject().put("chat", withAuthor(s, chat));
    }
}
