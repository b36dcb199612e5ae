package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The mall server replacement's catalogue actions: the home list, product details, stores,
 * comments, fundings, the guess/hot lists, product coupons, favourites, the bag's adds and the
 * nearest city of a location. Seckill times in the seed are seconds around the server's start.
 */
class Catalog {
    static void register(MallServer server) {
        long now = System.currentTimeMillis();
        for (Object o : server.db.getJSONArray("products")) {
            JSONObject miaosha = ((JSONObject) o).getJSONObject("MIAOSHA");
            if (miaosha != null) {
                miaosha.put("START_TIME", Groups.time(now + miaosha.getLongValue("START_IN_SECONDS") * 1000));
                miaosha.put("END_TIME", Groups.time(now + miaosha.getLongValue("END_IN_SECONDS") * 1000));
            }
        }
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
                JSONObject funding = server.find("fundings", "PROD_CLS_ID", product.get("ID"));
                if (funding != null) {
                    item.put("FUNDING_ID", funding.get("ID"));
                }
                list.add(item);
            }
            for (Object o : server.db.getJSONArray("spins")) {
                JSONObject item = ((JSONObject) o).clone();
                item.put("TYPE", 3);
                list.add(item);
            }
            return list;
        });
        server.on("ProductDetailFilter", request -> detail(server, product(server, request.body.get("PROD_CLS_ID")), request.user));
        server.on("StoreFilter", request -> {
            JSONObject store = server.find("stores", "STORE_ID", request.body.get("STORE_ID"));
            if (store == null) {
                throw new MallServer.Refused("店铺不存在");
            }
            return store;
        });
        server.on("CommentFilter", request -> {
            List<JSONObject> comments = comments(server, request.body.get("PROD_CLS_ID"));
            int size = request.body.containsKey("PAGE_SIZE") ? request.body.getIntValue("PAGE_SIZE") : 20;
            int from = Math.min(comments.size(), request.body.getIntValue("PAGE_INDEX") * size);
            JSONObject data = new JSONObject(true);
            data.put("TOTAL", comments.size());
            data.put("LIST", comments.subList(from, Math.min(comments.size(), from + size)));
            return data;
        });
        server.on("FundingFilter", request -> {
            JSONArray list = new JSONArray();
            JSONObject funding = server.find("fundings", "ID", request.body.get("FUNDING_ID"));
            if (funding != null) {
                list.add(funding);
            }
            return list;
        });
        server.on("GuessProductFilter", request -> {
            String self = request.body.getString("PROD_CLS_ID");
            String category = request.body.getString("CATEGORY_ID");
            JSONArray guess = new JSONArray();
            List<JSONObject> hot = new ArrayList<>();
            for (Object o : server.db.getJSONArray("products")) {
                JSONObject product = (JSONObject) o;
                if (product.getString("ID").equals(self)) {
                    continue;
                }
                JSONObject item = new JSONObject(true);
                item.put("ID", product.get("ID"));
                item.put("NAME", product.get("NAME"));
                item.put("COVER", product.get("COVER"));
                item.put("PRICE", product.get("SALE_PRICE"));
                item.put("SOLD", sold(product));
                if (product.getString("CATEGORY_ID").equals(category)) {
                    guess.add(item);
                }
                hot.add(item);
            }
            hot.sort((a, b) -> b.getIntValue("SOLD") - a.getIntValue("SOLD"));
            JSONObject data = new JSONObject(true);
            data.put("GUESS", guess);
            data.put("HOT", hot.subList(0, Math.min(3, hot.size())));
            return data;
        });
        server.on("ProductCouponFilter", request -> {
            JSONArray list = new JSONArray();
            for (Object o : server.db.getJSONArray("coupons")) {
                JSONObject coupon = (JSONObject) o;
                if (!coupon.containsKey("PROD_CLS_ID") || coupon.getString("PROD_CLS_ID").equals(request.body.getString("PROD_CLS_ID"))) {
                    list.add(coupon);
                }
            }
            return list;
        });
        server.on("CouponReceive", request -> {
            JSONObject user = request.needUser();
            JSONObject coupon = server.find("coupons", "CP_ID", request.body.get("CP_ID"));
            if (coupon == null) {
                throw new MallServer.Refused("优惠券不存在");
            }
            JSONArray owned = server.db.getJSONArray("userCoupons");
            for (Object o : owned) {
                JSONObject row = (JSONObject) o;
                if (row.getString("USER_ID").equals(user.getString("USER_ID")) && row.get("CP_ID").equals(coupon.get("CP_ID"))
                        && !row.getBooleanValue("USED")) {
                    throw new MallServer.Refused("您已领取过该优惠券");
                }
            }
            JSONObject row = new JSONObject(true);
            row.put("ID", 900 + owned.size() + 1);
            row.put("USER_ID", user.getString("USER_ID"));
            row.put("CP_ID", coupon.get("CP_ID"));
            row.put("USED", false);
            owned.add(row);
            return row;
        });
        server.on("FavoriteCheck", request -> favorite(server, request, false));
        server.on("FavoriteToggle", request -> favorite(server, request, true));
        server.on("CartAdd", request -> {
            JSONObject user = request.needUser();
            JSONObject pair = Orders.sku(server, request.body.getIntValue("PRODUCT_ID"));
            if (pair == null) {
                throw new MallServer.Refused("商品不存在");
            }
            int qty = Math.max(1, request.body.getIntValue("QTY"));
            JSONObject line = null;
            for (Object o : server.db.getJSONArray("carts")) {
                JSONObject cart = (JSONObject) o;
                if (cart.getString("USER_ID").equals(user.getString("USER_ID"))
                        && cart.getIntValue("SKU_ID") == request.body.getIntValue("PRODUCT_ID")) {
                    line = cart;
                }
            }
            int total = qty + (line == null ? 0 : line.getIntValue("QTY"));
            if (total > Orders.stockLeft(pair.getJSONObject("sku"))) {
                throw new MallServer.Refused("库存不足");
            }
            if (line == null) {
                line = new JSONObject(true);
                int id = 500;
                for (Object o : server.db.getJSONArray("carts")) {
                    id = Math.max(id, ((JSONObject) o).getIntValue("CART_ID"));
                }
                line.put("CART_ID", id + 1);
                line.put("USER_ID", user.getString("USER_ID"));
                line.put("SKU_ID", request.body.getIntValue("PRODUCT_ID"));
                server.db.getJSONArray("carts").add(line);
            }
            line.put("QTY", total);
            if (request.body.containsKey("PRICE")) {
                line.put("PRICE", request.body.getDoubleValue("PRICE"));
            }
            if (request.body.containsKey("MIAOSHA_DETAIL_ID")) {
                line.put("MIAOSHA_DETAIL_ID", request.body.getIntValue("MIAOSHA_DETAIL_ID"));
            }
            return line;
        });
        server.on("LocationFilter", request -> {
            double lng = request.body.getDoubleValue("LONGITUDE");
            double lat = request.body.getDoubleValue("LATITUDE");
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (Object o : server.db.getJSONArray("cities")) {
                JSONObject city = (JSONObject) o;
                double dx = city.getDoubleValue("LONGITUDE") - lng;
                double dy = city.getDoubleValue("LATITUDE") - lat;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = city;
                }
            }
            JSONObject place = new JSONObject(true);
            place.put("PROVINCE", nearest.get("PROVINCE"));
            place.put("CITY", nearest.get("CITY"));
            place.put("DISTRICT", nearest.get("DISTRICT"));
            JSONArray list = new JSONArray();
            list.add(place);
            return list;
        });
    }

    static JSONObject product(MallServer server, Object id) throws MallServer.Refused {
        JSONObject product = server.find("products", "ID", id);
        if (product == null) {
            throw new MallServer.Refused("商品不存在");
        }
        return product;
    }

    static int sold(JSONObject product) {
        int sold = 0;
        for (Object s : product.getJSONArray("SKUS")) {
            sold += ((JSONObject) s).getIntValue("SALE_QTY");
        }
        return sold;
    }

    static List<JSONObject> comments(MallServer server, Object prodClsId) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : server.db.getJSONArray("comments")) {
            if (((JSONObject) o).getString("PROD_CLS_ID").equals(String.valueOf(prodClsId))) {
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    /** The product as the product page reads it; a group-buy product with the groups of others. */
    static JSONObject detail(MallServer server, JSONObject product, JSONObject user) {
        JSONObject data = product.clone();
        data.remove("SKUS");
        data.remove("KIND");
        JSONArray colors = new JSONArray();
        List<Integer> seen = new ArrayList<>();
        for (Object s : product.getJSONArray("SKUS")) {
            JSONObject sku = (JSONObject) s;
            if (!seen.contains(sku.getIntValue("COLOR_ID"))) {
                seen.add(sku.getIntValue("COLOR_ID"));
                JSONObject color = new JSONObject(true);
                color.put("ID", sku.get("COLOR_ID"));
                color.put("NAME", sku.get("COLOR_NAME"));
                color.put("COVER", sku.get("COVER"));
                colors.add(color);
            }
        }
        data.put("COLORS", colors);
        data.put("SIZES", product.getJSONArray("SKUS"));
        data.put("STORE", server.find("stores", "STORE_ID", product.get("STORE_ID")));
        data.put("SOLD_COUNT", sold(product));
        List<JSONObject> comments = comments(server, product.get("ID"));
        data.put("COMMENT_COUNT", comments.size());
        data.put("COMMENT", comments.isEmpty() ? null : comments.get(0));
        if (product.containsKey("TEMPLATE_ID")) {
            JSONObject template = new JSONObject(true);
            template.put("TEMPLATE_ID", product.get("TEMPLATE_ID"));
            data.put("TEMPLATE", template);
        }
        JSONObject funding = server.find("fundings", "PROD_CLS_ID", product.get("ID"));
        if (funding != null) {
            data.put("FUNDING_PRICE", funding.get("FUNDING_PRICE"));
        }
        JSONObject activity = server.find("assembleActivities", "PROD_CLS_ID", product.get("ID"));
        if (activity != null) {
            data.put("ASSEMBLE", activity);
            data.put("ASSEMBLE_PRICE", activity.get("ASSEMBLE_PRICE"));
            data.put("ASSEMBLE_USERS", Groups.open(server, activity, user));
        }
        return data;
    }

    private static JSONObject favorite(MallServer server, MallServer.Request request, boolean toggle) throws MallServer.Refused {
        String userId = request.needUser().getString("USER_ID");
        JSONObject found = null;
        Iterator<Object> rows = server.db.getJSONArray("favorites").iterator();
        while (rows.hasNext()) {
            JSONObject row = (JSONObject) rows.next();
            if (row.getString("USER_ID").equals(userId) && row.getString("ID").equals(request.body.getString("ID"))
                    && row.getIntValue("TYPE") == request.body.getIntValue("TYPE")) {
                found = row;
                if (toggle) {
                    rows.remove();
                }
            }
        }
        if (toggle && found == null) {
            JSONObject row = new JSONObject(true);
            row.put("USER_ID", userId);
            row.put("ID", request.body.get("ID"));
            row.put("TYPE", request.body.getIntValue("TYPE"));
            server.db.getJSONArray("favorites").add(row);
        }
        JSONObject data = new JSONObject();
        data.put("IS_FAVORITE", toggle ? found == null : found != null);
        return data;
    }
}
