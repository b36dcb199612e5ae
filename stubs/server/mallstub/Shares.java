/*
 * XappQrFilter chooses a page path by CODE_TYPE: 5 for a shop, 6 for a funding, 7 for an activity,
 * and otherwise a product passed through Catalog.product. It renders a 200×200 QR code of that
 * path, keeps it in Images under a name taken from the path's hash, and returns its /img/ path.
 * MembershopProdAdd adds a product id once to the owner's memberShops entry, creating that entry
 * when it is missing.
 */
package mallstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

/**
 * The mall server replacement's share actions: the QR code of the mini-program page a share
 * leads to (made with zxing and served as an image), and a shop owner's shop taking a product.
 */
class Shares {
    static void register(MallServer server) {
        server.on("XappQrFilter", request -> {
            JSONObject body = request.body;
            String user = body.getString("USER_ID");
            String path;
            switch (body.getIntValue("CODE_TYPE")) {
                case 5:
                    path = "/pages/memberShopView/memberShopView?shareUser=" + user + "&shopid=" + body.getString("BRAND_SHOP_ID");
                    break;
                case 6:
                    if (server.find("fundings", "ID", body.get("FUNDING_ID")) == null) {
                        throw new MallServer.Refused("众筹不存在");
                    }
                    path = "/pages/fundingProduct/fundingProduct?fid=" + body.getString("FUNDING_ID") + "&shareUser=" + user;
                    break;
                case 7:
                    if (server.find("assembleActivities", "ID", body.get("ASSEMBLE_ACTIVITY_ID")) == null) {
                        throw new MallServer.Refused("拼团活动不存在");
                    }
                    path = "/pages/assembleActivity/assembleActivity?activityid=" + body.getString("ASSEMBLE_ACTIVITY_ID") + "&type=2";
                    break;
                default:
                    Catalog.product(server, body.get("PROD_CLS_ID"));
                    path = "/pages/product/product?pid=" + body.getString("PROD_CLS_ID")
                            + (body.containsKey("MEMBER_SELLER_ID") ? "&shareUser=" + user : "");
            }
            String name = "qr_" + Integer.toHexString(path.hashCode()) + ".png";
            server.images.put(name, qrCode(path));
            JSONObject data = new JSONObject();
            data.put("SHARE_CODE_URL", "/img/" + name);
            return data;
        });
        server.on("MembershopProdAdd", request -> {
            JSONObject owner = server.find("users", "SHOP_ID", request.body.get("MEMBER_SELLER_ID"));
            if (owner == null || owner.getIntValue("SHOP_ID") <= 0) {
                throw new MallServer.Refused("您还没有开通小店");
            }
            JSONObject product = Catalog.product(server, request.body.get("PRODUCT_CLS_ID"));
            JSONObject shop = server.find("memberShops", "SHOP_ID", owner.get("SHOP_ID"));
            if (shop == null) {
                shop = new JSONObject(true);
                shop.put("SHOP_ID", owner.get("SHOP_ID"));
                shop.put("PRODUCTS", new JSONArray());
                server.db.getJSONArray("memberShops").add(shop);
            }
            if (!shop.getJSONArray("PRODUCTS").contains(product.get("ID"))) {
                shop.getJSONArray("PRODUCTS").add(product.get("ID"));
            }
            return shop;
        });
    }

    static BufferedImage qrCode(String text) throws MallServer.Refused {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return image;
        } catch (WriterException e) {
            throw new MallServer.Refused("二维码生成失败");
        }
    }
}
