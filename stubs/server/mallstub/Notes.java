/*
 * Handlers read the follows and notes tables of the server's db for the user named by USER_ID in
 * the body rather than the header, and refuse when that user is unknown. Note lists are paged by
 * PAGE_INDEX and PAGE_SIZE and return every match when PAGE_SIZE is absent. A field matches when
 * it equals the user's id or is a list that contains it.
 */
package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The mall server replacement's note actions: the profile counts and the note lists.
 */
class Notes {
    static void register(MallServer server) {
        server.on("SocialProfileFilter", request -> {
            JSONObject user = userOf(server, request);
            String id = user.getString("USER_ID");
            int follows = 0;
            int fans = 0;
            for (Object o : server.db.getJSONArray("follows")) {
                JSONObject follow = (JSONObject) o;
                follows += id.equals(follow.getString("FROM")) ? 1 : 0;
                fans += id.equals(follow.getString("TO")) ? 1 : 0;
            }
            int liked = 0;
            for (JSONObject note : notes(server)) {
                if (id.equals(note.getString("AUTHOR"))) {
                    liked += note.getJSONArray("LIKED_BY").size();
                }
            }
            JSONObject profile = new JSONObject(true);
            profile.put("NOTE_FOLLOWED_NUMER", follows);
            profile.put("SOCIAL_FAN_NUMBER", fans);
            profile.put("NOTE_LIKED_NUMBER", liked);
            profile.put("DESCRIPTION", user.getString("DESCRIPTION"));
            JSONArray data = new JSONArray();
            data.add(profile);
            return data;
        });
        server.on("FavoriteCount", request -> {
            String id = userOf(server, request).getString("USER_ID");
            JSONObject counts = new JSONObject(true);
            counts.put("SELF_NOTE_COUNT", select(server, "AUTHOR", id, request.body).size());
            counts.put("FAVORITE_NOTE_COUNT", select(server, "KEPT_BY", id, request.body).size());
            return counts;
        });
        server.on("NoteFilter", request ->
                select(server, "AUTHOR", userOf(server, request).getString("USER_ID"), request.body));
        server.on("FavoriteNoteFilter", request -> select(server,
                request.body.getIntValue("FOR_LIKE") == 1 ? "LIKED_BY" : "KEPT_BY",
                userOf(server, request).getString("USER_ID"), request.body));
    }

    private static JSONObject userOf(MallServer server, MallServer.Request request) throws MallServer.Refused {
        JSONObject user = server.userById(request.body.getString("USER_ID"));
        if (user == null) {
            throw new MallServer.Refused("用户不存在");
        }
        return user;
    }

    private static Iterable<JSONObject> notes(MallServer server) {
        return server.db.getJSONArray("notes").toJavaList(JSONObject.class);
    }

    /** The notes whose field (the author, or a list of users) names the user, one page of them. */
    private static JSONArray select(MallServer server, String field, String userId, JSONObject body) {
        int size = body.containsKey("PAGE_SIZE") ? body.getIntValue("PAGE_SIZE") : Integer.MAX_VALUE;
        int skip = body.getIntValue("PAGE_INDEX") * size;
        JSONArray list = new JSONArray();
        for (JSONObject note : notes(server)) {
            Object value = note.get(field);
            boolean match = value instanceof JSONArray ? ((JSONArray) value).contains(userId) : userId.equals(value);
            if (match && skip-- <= 0 && list.size() < size) {
                JSONObject item = new JSONObject(true);
                item.put("NOTE_ID", note.get("NOTE_ID"));
                item.put("TITLE", note.get("TITLE"));
                item.put("COVER", note.get("COVER"));
                item.put("LIKE_COUNT", note.getJSONArray("LIKED_BY").size());
                list.add(item);
            }
        }
        return list;
    }
}
