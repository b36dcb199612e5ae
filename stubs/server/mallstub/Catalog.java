package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The mall server replacement's catalogue actions: the home list.
 */
class Catalog {
    static void register(MallServer server) {
        server.on("HomeFilter", request -> {
            JSONArray list = new JSONArray();
            for (Object o : server.db.getJSONArray("products")) {
                JSONObject product = (JSONObject) o;
                JSONObject item = new JSONObject(true);
                item.put("TYPE", product.getIntValue("KIND") == 2 ? 2 : 1);
                item.put("ID", product.get("ID"));
                item.put("NAME", product.get("NAME"));
                item.put("COVER", product.get("COVER"));
                item.put("PRICE", product.get("SALE_PRICE"));
                list.add(item);
            }
            for (Object o : server.db.getJSONArray("spins")) {
                JSONObject item = (JSONObject) ((JSONObject) o).clone();
                item.put("TYPE", 3);
                list.add(item);
            }
            return list;
        });
    }
}
