/*
 * Signs a user in. The submit button reads the phone number and password, rejects either one being
 * empty with a toast, and sends them as UserLogin. A loading dialog shows while the request runs
 * and is cancelled on success and on failure. The DATA object of an accepted answer is stored
 * through UserInfo, and then the screen finishes, returning to whichever screen opened it.
 */
package com.quadalio.mall.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.ToastUtils;
import com.quadalio.mall.Utils.Topbar;
import com.quadalio.mall.Utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：手机号和密码
 */
public class TFLoginActivity extends AppCompatActivity {
    private EditText phoneEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Topbar topbar = findViewById(R.id.topbar);
        topbar.setTitle("登录");
        topbar.finishOnBack(this);
        phoneEdit = findViewById(R.id.login_phone);
        passwordEdit = findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the phone number is trimmed; the password is sent exactly as typed, so spaces
        // count.
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        // Example: a phone number of only spaces trims to empty and stops here without a request.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            ToastUtils.showToast(this, "请输入手机号和密码");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("PHONE_NO", phone);
            params.put("PASSWORD", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoadingDialog.make(this).show();
        HttpClient.getInstance(this).requestAsyn("UserLogin", 1, params, new HttpClient.AnswerCallBack(this) {
            @Override
            public void onReqSuccess(String result) {
                LoadingDialog.cancel();
                super.onReqSuccess(result);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                LoadingDialog.cancel();
                super.onReqFailed(errorMsg);
            }

            @Override
            protected void onAnswer(JSONObject answer) throws JSONException {
                // The login is recorded before finish, so the screen below sees the signed-in
                // state, for example when the group page reloads in onRestart.
                UserInfo.instance().login(answer.getJSONObject("DATA"));
                finish();
            }
        });
    }
}
