package mallstub;

import com.alibaba.fastjson.JSONObject;

/**
 * The mall server replacement's user actions: log in.
 */
class Users {
    static void register(MallServer server) {
        server.on("UserLogin", request -> {
            String phone = request.body.getString("PHONE_NO");
            JSONObject user = phone == null ? null : server.find("users", "PHONE_NO", phone);
            if (user == null) {
                throw new MallServer.Refused("该手机号尚未注册");
            }
            if (!user.getString("PASSWORD").equals(request.body.getString("PASSWORD"))) {
                throw new MallServer.Refused("密码错误");
            }
            JSONObject data = new JSONObject(true);
            for (String key : new String[]{"USER_ID", "NICK_NAME", "PORTRAIT", "GENDER", "PHONE_NO", "SHOP_ID"}) {
                data.put(key, user.get(key));
            }
            data.put("SCORE_RULE", server.db.getJSONObject("scoreRule"));
            return data;
        });
    }
}
