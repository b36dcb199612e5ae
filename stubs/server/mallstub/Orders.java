/*
 * Handlers read and change the server's shared db. OrderAdd checks every line's stock, the coupon
 * and the score before changing anything. Then, for each store group, it adds to SALE_QTY, removes
 * the cart rows, subtracts each PROMLIST promotion once per promotion id and then the coupon or
 * score amount, and appends an order. The coupon is marked used and the score locked only after
 * all groups are done. The coupon or score amount carries across groups: a 30 coupon with no
 * class, over groups totalling 20 and 50, takes 20 from the first and 10 from the second. Without
 * a coupon, that amount is USE_SCORE divided by the scoreRule's rmb_to_score. The pay actions look
 * orders up by ORDER_NO through knownOrders and answer with RawAnswer, outside the CODE/DATA
 * envelope; WXPay also compares the orders' totals in fen with total_fee. Promotions sum the line
 * amounts per product class and apply each promotion whose threshold that class total reaches.
 */
package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The mall server replacement's order actions: addresses, score, platform promotions, coupons,
 * placing orders, the pay requests and the order lists.
 */
class Orders {
    static void register(MallServer server) {
        server.on("ReceiverFilter", request -> {
            String userId = request.needUser().getString("USER_ID");
            JSONArray list = new JSONArray();
            for (Object o : server.db.getJSONArray("addresses")) {
                JSONObject address = (JSONObject) o;
                if (userId.equals(address.getString("USER_ID"))) {
                    list.add(address.getIntValue("ISDEFAULT") == 1 ? 0 : list.size(), address);
                }
            }
            return list;
        });
        server.on("ScoreFilter", request -> {
            JSONObject user = server.userById(request.body.getString("USER_ID"));
            if (user == null) {
                throw new MallServer.Refused("用户不存在");
            }
            JSONObject data = new JSONObject(true);
            data.put("SCORE", user.getIntValue("SCORE"));
            data.put("LOCK_SCORE", user.getIntValue("LOCK_SCORE"));
            return data;
        });
        server.on("PlatformBySkuFilter", request -> promotions(server, request.body.getJSONArray("param_array")));
        server.on("CouponDisAmount", request -> {
            JSONObject user = server.userById(request.body.getString("USER_ID"));
            if (user == null) {
                throw new MallServer.Refused("用户不存在");
            }
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            JSONArray list = new JSONArray();
            for (Object o : server.db.getJSONArray("userCoupons")) {
                JSONObject owned = (JSONObject) o;
                if (!owned.getString("USER_ID").equals(user.getString("USER_ID")) || owned.getBooleanValue("USED")) {
                    continue;
                }
                JSONObject coupon = server.find("coupons", "CP_ID", owned.get("CP_ID"));
                // A product coupon counts only the lines of its product class
                double amount = 0;
                for (Object l : request.body.getJSONArray("ProdList")) {
                    JSONObject line = (JSONObject) l;
                    if (!coupon.containsKey("PROD_CLS_ID") || coupon.getString("PROD_CLS_ID").equals(line.getString("PROD_CLS_ID"))) {
                        amount += line.getDoubleValue("Sale_Price") * line.getIntValue("Qty");
                    }
                }
                JSONObject info = coupon.clone();
                info.put("ID", owned.get("ID"));
                JSONObject item = new JSONObject(true);
                item.put("UserCouponInfo", info);
                item.put("CanUse", amount >= coupon.getDoubleValue("THRESHOLD")
                        && today.compareTo(coupon.getString("START_DATE")) >= 0
                        && today.compareTo(coupon.getString("END_DATE")) <= 0);
                list.add(item);
            }
            return list;
        });
        server.on("OrderAdd", request -> addOrders(server, request));
        server.on("AliTradeAppPay", request -> {
            JSONObject answer = new JSONObject(true);
            JSONArray orders = knownOrders(server, request.body.getJSONArray("orders"));
            answer.put("isSuccess", orders != null);
            answer.put("message", orders == null ? "订单不存在" : "app_id=mall&method=alipay.trade.app.pay&biz_content="
                    + "{\"out_trade_no\":\"" + join(request.body.getJSONArray("orders")) + "\",\"total_amount\":\""
                    + request.body.getString("totalFee") + "\",\"subject\":\"" + request.body.getString("subject")
                    + "\",\"product_code\":\"" + request.body.getString("productCode") + "\"}");
            return new MallServer.RawAnswer(answer);
        });
        server.on("WXPay", request -> {
            JSONObject answer = new JSONObject(true);
            JSONArray orders = knownOrders(server, request.body.getJSONArray("orders"));
            long fen = 0;
            for (int i = 0; orders != null && i < orders.size(); i++) {
                fen += Math.round(orders.getJSONObject(i).getDoubleValue("ORDER_TOTAL_PRICE") * 100);
            }
            if (orders == null) {
                answer.put("message", "订单不存在");
            } else if (fen != request.body.getLongValue("total_fee")) {
                answer.put("message", "支付金额与订单不符");
            } else {
                answer.put("prepay_Id", "wx" + Integer.toHexString(join(request.body.getJSONArray("orders")).hashCode()));
            }
            return new MallServer.RawAnswer(answer);
        });
        server.on("OrderFilter", request -> {
            String userId = request.needUser().getString("USER_ID");
            int status = request.body.containsKey("ORDER_STATUS") ? request.body.getIntValue("ORDER_STATUS") : -1;
            JSONArray list = new JSONArray();
            for (Object o : server.db.getJSONArray("orders")) {
                JSONObject order = (JSONObject) o;
                if (userId.equals(order.getString("USER_ID"))
                        && (status < 0 || order.getIntValue("ORDER_STATUS") == status)
                        && (!request.body.containsKey("SALE_TYPE")
                        || order.getIntValue("SALE_TYPE") == request.body.getIntValue("SALE_TYPE"))) {
                    list.add(0, order);
                }
            }
            return list;
        });
    }

    /** The SKU with this id and its product: {"product":..., "sku":...}, or null. */
    static JSONObject sku(MallServer server, int skuId) {
        for (Object p : server.db.getJSONArray("products")) {
            for (Object s : ((JSONObject) p).getJSONArray("SKUS")) {
                if (((JSONObject) s).getIntValue("ID") == skuId) {
                    JSONObject pair = new JSONObject();
                    pair.put("product", p);
                    pair.put("sku", s);
                    return pair;
                }
            }
        }
        return null;
    }

    static int stockLeft(JSONObject sku) {
        return sku.getIntValue("LIST_QTY") - sku.getIntValue("SALE_QTY");
    }

    /** Totals and the platform promotions of [{PROD_CLS_ID, Sale_Price, Qty}]. */
    static JSONObject promotions(MallServer server, JSONArray lines) throws MallServer.Refused {
        JSONObject amounts = new JSONObject(true);
        double origin = 0;
        for (Object o : lines) {
            JSONObject line = (JSONObject) o;
            String cls = line.getString("PROD_CLS_ID");
            if (server.find("products", "ID", cls) == null) {
                throw new MallServer.Refused("商品不存在");
            }
            double amount = line.getDoubleValue("Sale_Price") * line.getIntValue("Qty");
            amounts.put(cls, amounts.getDoubleValue(cls) + amount);
            origin += amount;
        }
        double discount = 0;
        JSONArray classes = new JSONArray();
        for (String cls : amounts.keySet()) {
            JSONArray proms = new JSONArray();
            for (Object o : server.db.getJSONArray("promotions")) {
                JSONObject promotion = (JSONObject) o;
                if (promotion.getString("PROD_CLS_ID").equals(cls)) {
                    boolean use = amounts.getDoubleValue(cls) >= promotion.getDoubleValue("THRESHOLD");
                    JSONObject prom = new JSONObject(true);
                    prom.put("PROMOTION_FLAT_ID", promotion.get("PROMOTION_FLAT_ID"));
                    prom.put("REMARK", promotion.get("REMARK"));
                    prom.put("IsUse", use);
                    prom.put("DIS_AMOUNT", promotion.get("DIS_AMOUNT"));
                    proms.add(prom);
                    discount += use ? promotion.getDoubleValue("DIS_AMOUNT") : 0;
                }
            }
            JSONObject item = new JSONObject(true);
            item.put("ProdClsId", Integer.parseInt(cls));
            item.put("PromPlatComList", proms);
            classes.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("ORIGIN_AMOUNT", origin);
        data.put("DIS_AMOUNT", discount);
        data.put("TOTAL_AMOUNT", origin - discount);
        data.put("ProdClsList", classes);
        return data;
    }

    private static JSONArray addOrders(MallServer server, MallServer.Request request) throws MallServer.Refused {
        JSONObject user = request.needUser();
        JSONObject body = request.body;
        if (body.getString("RECEIVER") == null || body.getString("TEL_PHONE") == null
                || (body.getIntValue("DELIVERY_TYPE") != 2 && body.getString("ADDRESS") == null)) {
            throw new MallServer.Refused("请填写收货人信息");
        }
        JSONArray groups = body.getJSONArray("CART_GROUPS");
        if (groups == null || groups.isEmpty()) {
            throw new MallServer.Refused("订单没有商品");
        }
        // Check every line before anything changes
        for (Object g : groups) {
            for (Object l : ((JSONObject) g).getJSONArray("PRODUCTS")) {
                JSONObject line = (JSONObject) l;
                JSONObject pair = sku(server, line.getIntValue("ID"));
                if (pair == null) {
                    throw new MallServer.Refused("商品不存在");
                }
                if (line.getIntValue("QTY") > stockLeft(pair.getJSONObject("sku"))) {
                    throw new MallServer.Refused(line.getString("NAME") + " 库存不足");
                }
            }
        }
        JSONObject coupon = null;
        if (body.containsKey("ORDER_COUPON_ID")) {
            coupon = server.find("userCoupons", "ID", body.get("ORDER_COUPON_ID"));
            if (coupon == null || coupon.getBooleanValue("USED") || !coupon.getString("USER_ID").equals(user.getString("USER_ID"))) {
                throw new MallServer.Refused("优惠券不可用");
            }
        }
        int useScore = body.getIntValue("USE_SCORE");
        if (useScore > user.getIntValue("SCORE") - user.getIntValue("LOCK_SCORE")) {
            throw new MallServer.Refused("积分不足");
        }
        JSONObject couponDef = coupon != null ? server.find("coupons", "CP_ID", coupon.get("CP_ID")) : null;
        double off = couponDef != null ? couponDef.getDoubleValue("CP_MONEY")
                : useScore / Double.parseDouble(server.db.getJSONObject("scoreRule").getString("rmb_to_score"));
        // A product coupon comes off the order whose lines hold its class
        String couponCls = couponDef != null ? couponDef.getString("PROD_CLS_ID") : null;
        JSONArray answer = new JSONArray();
        JSONArray orders = server.db.getJSONArray("orders");
        for (Object g : groups) {
            JSONObject group = (JSONObject) g;
            double total = 0;
            boolean holdsCoupon = couponCls == null;
            for (Object l : group.getJSONArray("PRODUCTS")) {
                JSONObject line = (JSONObject) l;
                // A deposit presale pays the deposit now and keeps the tail for later
                double price = body.containsKey("PREPAID_AMOUNT") ? body.getDoubleValue("PREPAID_AMOUNT") : line.getDoubleValue("PRICE");
                total += price * line.getIntValue("QTY");
                holdsCoupon |= line.getString("LM_PROD_CLS_ID").equals(couponCls);
                JSONObject sku = sku(server, line.getIntValue("ID")).getJSONObject("sku");
                sku.put("SALE_QTY", sku.getIntValue("SALE_QTY") + line.getIntValue("QTY"));
                if (line.containsKey("CART_ID")) {
                    Iterator<Object> carts = server.db.getJSONArray("carts").iterator();
                    while (carts.hasNext()) {
                        if (((JSONObject) carts.next()).getIntValue("CART_ID") == line.getIntValue("CART_ID")) {
                            carts.remove();
                        }
                    }
                }
            }
            // PROMLIST names a promotion once per line of its class; it comes off once
            JSONArray proms = group.getJSONArray("PROMLIST");
            Set<Object> taken = new HashSet<>();
            for (int i = 0; proms != null && i < proms.size(); i++) {
                if (taken.add(proms.getJSONObject(i).get("PROMOTION_ID"))) {
                    total -= proms.getJSONObject(i).getDoubleValue("DIS_AMOUNT");
                }
            }
            double used = holdsCoupon ? Math.min(off, total) : 0;
            total -= used;
            off -= used;
            JSONObject order = new JSONObject(true);
            order.put("ID", orders.size() + 1);
            order.put("ORDER_NO", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date())
                    + String.format(Locale.US, "%04d", orders.size() + 1));
            order.put("ORDER_TOTAL_PRICE", Math.round(total * 100) / 100.0);
            order.put("ORDER_STATUS", 0);
            order.put("USER_ID", user.getString("USER_ID"));
            order.put("STORE_ID", group.get("STORE_ID"));
            order.put("STORE_NAME", group.get("STORE_NAME"));
            order.put("REMARK", group.get("REMARK"));
            order.put("PRODUCTS", group.get("PRODUCTS"));
            for (String key : new String[]{"SALE_TYPE", "DELIVERY_TYPE", "RECEIVER", "TEL_PHONE", "PROVINCE", "CITY",
                    "COUNTY", "ADDRESS", "INOVICE_TITLE", "TAX_CODE", "PREPAID_AMOUNT", "TAIL_AMOUNT", "FUNDING_ID"}) {
                order.put(key, body.get(key));
            }
            orders.add(order);
            if (body.getIntValue("SALE_TYPE") == 4) {
                Groups.join(server, user, order, body);
            }
            JSONObject item = new JSONObject(true);
            item.put("ID", order.get("ID"));
            item.put("ORDER_NO", order.get("ORDER_NO"));
            item.put("ORDER_TOTAL_PRICE", order.get("ORDER_TOTAL_PRICE"));
            answer.add(item);
        }
        if (coupon != null) {
            coupon.put("USED", true);
        }
        user.put("LOCK_SCORE", user.getIntValue("LOCK_SCORE") + useScore);
        return answer;
    }

    /** The orders with these numbers, or null when one is unknown. */
    private static JSONArray knownOrders(MallServer server, JSONArray numbers) {
        JSONArray found = new JSONArray();
        for (int i = 0; numbers != null && i < numbers.size(); i++) {
            JSONObject order = server.find("orders", "ORDER_NO", numbers.getString(i));
            if (order == null) {
                return null;
            }
            found.add(order);
        }
        return numbers == null || numbers.isEmpty() ? null : found;
    }

    private static String join(JSONArray values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.size(); i++) {
            sb.append(i > 0 ? "," : "").append(values.getString(i));
        }
        return sb.toString();
    }
}
