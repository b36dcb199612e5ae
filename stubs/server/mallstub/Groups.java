package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The mall server replacement's group-buy groups: opened or joined by a group order, looked up by
 * order or by group, the open ones of a product and its latest joins. Seed groups give their end as seconds after the server starts.
 */
class Groups {
    static final long DAY = 24 * 3600 * 1000L;

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    static void register(MallServer server) {
        long now = System.currentTimeMillis();
        for (Object o : server.db.getJSONArray("assembleGroups")) {
            JSONObject group = (JSONObject) o;
            group.put("END_TIME", time(now + group.getLongValue("END_IN_SECONDS") * 1000));
        }
        server.on("AssembleNotifyFilter", request -> {
            List<JSONObject> joins = new ArrayList<>();
            for (Object o : server.db.getJSONArray("assembleGroups")) {
                JSONObject group = (JSONObject) o;
                if (group.getString("PROD_CLS_ID").equals(request.body.getString("PROD_CLS_ID"))) {
                    joins.addAll(group.getJSONArray("MEMBERS").toJavaList(JSONObject.class));
                }
            }
            joins.sort((a, b) -> b.getString("JOIN_TIME").compareTo(a.getString("JOIN_TIME")));
            return joins.subList(0, Math.min(5, joins.size()));
        });
        server.on("AssembleGroupFilter", request -> {
            JSONObject group = null;
            if (request.body.containsKey("ORDER_ID")) {
                for (Object o : server.db.getJSONArray("assembleGroups")) {
                    if (((JSONObject) o).getJSONArray("ORDER_IDS").contains(request.body.getIntValue("ORDER_ID"))) {
                        group = (JSONObject) o;
                    }
                }
            } else {
                group = server.find("assembleGroups", "ASSEMBLE_ID", request.body.get("ASSEMBLE_ID"));
            }
            if (group == null) {
                throw new MallServer.Refused("拼团不存在");
            }
            // With the store and one piece of the group's item at the group's price, for joining
            JSONObject answer = view(group);
            JSONObject product = server.find("products", "ID", group.get("PROD_CLS_ID"));
            JSONObject store = server.find("stores", "STORE_ID", product.get("STORE_ID"));
            answer.put("STORE_ID", store.get("STORE_ID"));
            answer.put("STORE_NAME", store.get("STORE_NAME"));
            answer.put("STORE_COVER", store.get("COVER"));
            answer.put("ITEM", Carts.itemLine(product, Orders.sku(server, group.getIntValue("SKU_ID")).getJSONObject("sku"),
                    group.getDoubleValue("ASSEMBLE_PRICE"), 1));
            return answer;
        });
    }

    /** The groups of an activity that still need members and have not ended, but the user's own. */
    static JSONArray open(MallServer server, JSONObject activity, JSONObject user) {
        String now = time(System.currentTimeMillis());
        JSONArray list = new JSONArray();
        for (Object o : server.db.getJSONArray("assembleGroups")) {
            JSONObject group = view((JSONObject) o);
            JSONObject opener = group.getJSONArray("MEMBERS").getJSONObject(0);
            if (group.get("ACTIVITY_ID").equals(activity.get("ID")) && group.getIntValue("NEED_NUMBER") > 0
                    && group.getString("END_TIME").compareTo(now) > 0
                    && (user == null || !opener.getString("USER_ID").equals(user.getString("USER_ID")))) {
                JSONObject row = new JSONObject(true);
                row.put("ID", group.get("ASSEMBLE_ID"));
                row.put("NICK_NAME", opener.get("NICK_NAME"));
                row.put("PORTRAIT", opener.get("PORTRAIT"));
                row.put("NEED_NUMBER", group.get("NEED_NUMBER"));
                row.put("END_TIME", group.get("END_TIME"));
                list.add(row);
            }
        }
        return list;
    }

    /** The group as the app shows it, with how many members are still needed. */
    static JSONObject view(JSONObject group) {
        JSONObject copy = group.clone();
        copy.remove("ORDER_IDS");
        copy.put("NEED_NUMBER", Math.max(0, group.getIntValue("ASSEMBLE_NUMBER") - group.getJSONArray("MEMBERS").size()));
        return copy;
    }

    /** A group order joins the group it names (ASSEMBLE_ID), or opens one of its activity. */
    static void join(MallServer server, JSONObject user, JSONObject order, JSONObject body) throws MallServer.Refused {
        JSONArray groups = server.db.getJSONArray("assembleGroups");
        JSONObject group;
        JSONObject member = new JSONObject(true);
        member.put("USER_ID", user.getString("USER_ID"));
        member.put("NICK_NAME", user.getString("NICK_NAME"));
        member.put("PORTRAIT", user.getString("PORTRAIT"));
        member.put("JOIN_TIME", time(System.currentTimeMillis()));
        if (body.getIntValue("ASSEMBLE_ID") > 0) {
            group = server.find("assembleGroups", "ASSEMBLE_ID", body.getIntValue("ASSEMBLE_ID"));
            if (group == null || view(group).getIntValue("NEED_NUMBER") == 0) {
                throw new MallServer.Refused("该团已满或不存在");
            }
            member.put("IS_OPENER", 0);
        } else {
            JSONObject activity = server.find("assembleActivities", "ID", body.getIntValue("ASSEMBLE_ACTIVITY_ID"));
            if (activity == null) {
                throw new MallServer.Refused("拼团活动不存在");
            }
            JSONObject product = server.find("products", "ID", activity.get("PROD_CLS_ID"));
            group = new JSONObject(true);
            group.put("ASSEMBLE_ID", 3000 + groups.size() + 1);
            group.put("ACTIVITY_ID", activity.get("ID"));
            group.put("PROD_CLS_ID", activity.get("PROD_CLS_ID"));
            group.put("PRODUCT_NAME", product.get("NAME"));
            group.put("COVER", product.get("COVER"));
            group.put("ASSEMBLE_PRICE", activity.get("ASSEMBLE_PRICE"));
            group.put("ASSEMBLE_NUMBER", activity.get("ASSEMBLE_NUMBER"));
            // The item the group buys is the opener's
            group.put("SKU_ID", order.getJSONArray("PRODUCTS").getJSONObject(0).get("ID"));
            group.put("END_TIME", time(System.currentTimeMillis() + DAY));
            group.put("MEMBERS", new JSONArray());
            group.put("ORDER_IDS", new JSONArray());
            groups.add(group);
            member.put("IS_OPENER", 1);
        }
        group.getJSONArray("MEMBERS").add(member);
        group.getJSONArray("ORDER_IDS").add(order.getIntValue("ID"));
    }
}
