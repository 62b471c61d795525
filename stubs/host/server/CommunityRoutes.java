package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server stand-in's paths for the community screens: public categories, public group search, join and detail. */
final class CommunityRoutes {
    static final int PAGE = 2;

    private CommunityRoutes() {
    }

    static void register(NakamapServer s) {
        s.route("GET", "/1/public_category", r -> category(s, r));
        s.route("GET", "/1/public_group", r -> new JSONObject().put("group", detail(s, publicGroup(s, r))));
        s.route("POST", "/1/public_group/join", r -> join(s, r));
        s.route("GET", "/1/public_groups/search", r -> search(s, r));
    }

    static JSONObject publicGroup(NakamapServer s, NakamapServer.Request r) throws JSONException {
        r.user();
        JSONObject group = s.find("groups", "uid", r.param("uid", ""));
        if (!"public".equals(group.optString("type"))) {
            throw new NakamapServer.Fail(403, "not a public group");
        }
        return group;
    }

    /** A group as lists show it: its member count and last chat time, no stream host. */
    static JSONObject listed(JSONObject group) throws JSONException {
        long last = 0;
        JSONArray chats = group.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            last = Math.max(last, chats.getJSONObject(i).optLong("created_date"));
        }
        JSONArray members = group.optJSONArray("members");
        return new JSONObject().put("type", "group").put("uid", group.getString("uid")).put("name", group.getString("name"))
                .put("description", group.optString("description")).put("icon", group.optString("icon"))
                .put("last_chat_at", last).put("total_users", members == null ? 0 : members.length());
    }

    static JSONObject detail(NakamapServer s, JSONObject group) throws JSONException {
        return listed(group).put("stream_host", s.getBaseUrl());
    }

    /** The category (the root without one) and its items: subcategories, topics, then a page of its groups. */
    static JSONObject category(NakamapServer s, NakamapServer.Request r) throws JSONException {
        r.user();
        JSONObject c = s.find("public_categories", "id", r.param("category", "root"));
        JSONArray items = new JSONArray();
        JSONArray children = c.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = s.find("public_categories", "id", children.getString(i));
            items.put(new JSONObject().put("type", "category").put("id", child.getString("id")).put("name", child.getString("title")));
        }
        JSONArray topics = c.optJSONArray("topics");
        if (topics != null) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < topics.length(); i++) {
                JSONObject t = topics.getJSONObject(i);
                JSONArray groups = new JSONArray();
                JSONArray icons = new JSONArray();
                for (int j = 0; j < t.getJSONArray("groups").length(); j++) {
                    JSONObject g = s.find("groups", "uid", t.getJSONArray("groups").getString(j));
                    groups.put(listed(g));
                    icons.put(g.optString("icon"));
                }
                out.put(new JSONObject(t.toString()).put("groups", groups).put("icons", icons));
            }
            items.put(new JSONObject().put("type", "topics").put("topics", out));
        }
        int from = Integer.parseInt(r.param("next", "0"));
        JSONArray groups = c.optJSONArray("groups");
        int n = groups == null ? 0 : groups.length();
        for (int i = from; i < n && i < from + PAGE; i++) {
            items.put(listed(s.find("groups", "uid", groups.getString(i))));
        }
        JSONObject out = new JSONObject();
        for (String key : new String[] { "id", "title", "description", "type", "parent", "icon" }) {
            out.put(key, c.optString(key));
        }
        return new JSONObject().put("category", out.put("items", items).put("next", n > from + PAGE ? String.valueOf(from + PAGE) : ""));
    }

    static JSONObject join(NakamapServer s, NakamapServer.Request r) throws JSONException {
        String uid = r.user().getString("uid");
        JSONObject group = publicGroup(s, r);
        BridgeRoutes.add(NakamapServer.list(group, "members"), uid);
        return new JSONObject().put("group", detail(s, group));
    }

    /** Public groups whose name holds q (any case), within the category or its subcategories when one is given. */
    static JSONObject search(NakamapServer s, NakamapServer.Request r) throws JSONException {
        r.user();
        String q = r.param("q", "").toLowerCase();
        String category = r.param("category", null);
        JSONArray out = new JSONArray();
        JSONArray all = s.list("groups");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if ("public".equals(g.optString("type")) && g.getString("name").toLowerCase().contains(q)
                    && (category == null || within(s, g.getString("uid"), s.find("public_categories", "id", category)))) {
                out.put(detail(s, g));
            }
        }
        return new JSONObject().put("groups", out);
    }

    /** Whether the category or one of its subcategories lists the group. */
    static boolean within(NakamapServer s, String gid, JSONObject category) throws JSONException {
        if (CoreRoutes.has(category.optJSONArray("groups"), gid)) {
            return true;
        }
        JSONArray children = category.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (within(s, gid, s.find("public_categories", "id", children.getString(i)))) {
                return true;
            }
        }
        return false;
    }
}
