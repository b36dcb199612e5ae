/*
 * Checks the login screen against the server's seed user. The right phone and password log in and
 * store the user's id, shop and score rule. A wrong password shows the server's message and leaves
 * the user logged out.
 */
package com.quadalio.mall.login;

import android.widget.EditText;

import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TFLoginActivityTest extends MallTestCase {

    /**
     * setup runs the activity up to resume so the fields exist. The click only sends the request,
     * and its answer is handled when waitUntil idles the main looper.
     */
    private TFLoginActivity submit(String phone, String password) {
        TFLoginActivity activity = Robolectric.buildActivity(TFLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_submit).performClick();
        return activity;
    }

    @Test
    public void rightPasswordLogsInAndIsKept() {
        final TFLoginActivity activity = submit("13800000002", "654321");
        // The screen finishing is the sign that the login answer arrived and was applied.
        waitUntil(activity::isFinishing);
        assertTrue(UserInfo.instance().isLogin());
        // What a restarted app reads back from its preferences
        assertEquals("1002", UserInfo.instance().getUserId());
        assertEquals(501, UserInfo.instance().getShopId());
        assertEquals("10", UserInfo.instance().getScoreRuleMap().get("rmb_to_score"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        submit("13800000002", "000000");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfo.instance().isLogin());
    }
}
