package com.quadalio.mall;

import android.os.Looper;

import com.quadalio.mall.Utils.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import mallstub.MallServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server on a free port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MallTestCase {
    protected MallServer server;

    @Before
    public void startServer() throws Exception {
        server = MallServer.start(0);
        System.setProperty("mall.server", server.address());
        UserInfo.instance().setTabBarTag(-1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the seed user with this id in, as the login screen does with the server's answer. */
    protected void loginAs(String userId) {
        try {
            JSONObject data = new JSONObject(server.userById(userId).toJSONString());
            data.put("SCORE_RULE", new JSONObject(server.db.getJSONObject("scoreRule").toJSONString()));
            UserInfo.instance().login(data);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }
}
