package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

/**
 * The mall server replacement's bag actions: the user's lines grouped by store, a line's
 * quantity, removing lines. (Adding is CartAdd in Catalog.)
 */
class Carts {
    static void register(MallServer server) {
        server.on("CartFilter", request -> {
            String userId = request.needUser().getString("USER_ID");
            JSONArray groups = new JSONArray();
            for (Object o : server.db.getJSONArray("carts")) {
                JSONObject cart = (JSONObject) o;
                if (!cart.getString("USER_ID").equals(userId)) {
                    continue;
                }
                JSONObject pair = Orders.sku(server, cart.getIntValue("SKU_ID"));
                JSONObject product = pair.getJSONObject("product");
                JSONObject sku = pair.getJSONObject("sku");
                JSONObject group = null;
                for (Object g : groups) {
                    if (((JSONObject) g).get("STORE_ID").equals(product.get("STORE_ID"))) {
                        group = (JSONObject) g;
                    }
                }
                if (group == null) {
                    JSONObject store = server.find("stores", "STORE_ID", product.get("STORE_ID"));
                    group = new JSONObject(true);
                    group.put("STORE_ID", store.get("STORE_ID"));
                    group.put("STORE_NAME", store.get("STORE_NAME"));
                    group.put("COVER", store.get("COVER"));
                    group.put("PRODUCTS", new JSONArray());
                    groups.add(group);
                }
                JSONObject line = itemLine(product, sku,
                        cart.containsKey("PRICE") ? cart.getDoubleValue("PRICE") : sku.getDoubleValue("SALE_PRICE"), cart.get("QTY"));
                line.put("CART_ID", cart.get("CART_ID"));
                if (cart.containsKey("MIAOSHA_DETAIL_ID")) {
                    line.put("MIAOSHA_DETAIL_ID", cart.get("MIAOSHA_DETAIL_ID"));
                }
                group.getJSONArray("PRODUCTS").add(line);
            }
            JSONObject data = new JSONObject();
            data.put("CART_GROUPS", groups);
            return data;
        });
        server.on("CartModify", request -> {
            JSONObject cart = line(server, request.needUser(), request.body.getIntValue("ID"));
            int qty = request.body.getIntValue("QTY");
            if (qty < 1 || qty > Orders.stockLeft(Orders.sku(server, cart.getIntValue("SKU_ID")).getJSONObject("sku"))) {
                throw new MallServer.Refused("库存不足");
            }
            cart.put("QTY", qty);
            JSONObject data = new JSONObject();
            data.put("QTY", qty);
            return data;
        });
        server.on("CartRemove", request -> {
            JSONObject user = request.needUser();
            if (!(request.body.get("ID_LIST") instanceof JSONArray)) {
                throw new MallServer.Refused("ID_LIST 不是数组");
            }
            JSONArray ids = request.body.getJSONArray("ID_LIST");
            for (int i = 0; i < ids.size(); i++) {
                line(server, user, ids.getIntValue(i));
            }
            Iterator<Object> carts = server.db.getJSONArray("carts").iterator();
            while (carts.hasNext()) {
                if (ids.contains(((JSONObject) carts.next()).getIntValue("CART_ID"))) {
                    carts.remove();
                }
            }
            return ids;
        });
    }

    /** A line of this item of the product, as the app reads a ProductInfo. */
    static JSONObject itemLine(JSONObject product, JSONObject sku, double price, Object qty) {
        JSONObject line = new JSONObject(true);
        line.put("ID", sku.get("ID"));
        line.put("LM_PROD_CLS_ID", product.get("ID"));
        line.put("NAME", product.get("NAME"));
        line.put("CODE", product.get("CODE"));
        line.put("COLOR_ID", sku.get("COLOR_ID"));
        line.put("COLOR_NAME", sku.get("COLOR_NAME"));
        line.put("SPEC_ID", sku.get("SPEC_ID"));
        line.put("SPEC_NAME", sku.get("SPEC_NAME"));
        line.put("PRICE", price);
        line.put("QTY", qty);
        line.put("COVER", sku.get("COVER"));
        if (product.containsKey("GIFT_RULE")) {
            line.put("GIFT_RULE", product.get("GIFT_RULE"));
        }
        return line;
    }

    private static JSONObject line(MallServer server, JSONObject user, int cartId) throws MallServer.Refused {
        JSONObject cart = server.find("carts", "CART_ID", cartId);
        if (cart == null || !cart.getString("USER_ID").equals(user.getString("USER_ID"))) {
            throw new MallServer.Refused("购物车中没有该商品");
        }
        return cart;
    }
}
