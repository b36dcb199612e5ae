/*
 * Collects an invoice title and tax code and returns them to the calling activity. Confirm returns
 * both fields trimmed, and the no-invoice button returns two empty strings. Both paths set result
 * code 200 with the extras "title" and "code" before finishing.
 */
package com.quadalio.mall.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.Topbar;

/**
 * 发票：抬头（空为不开发票）和税号（空为个人），resultCode 200 返回 "title"、"code"
 */
public class InvoiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        Topbar topbar = findViewById(R.id.topbar);
        topbar.setTitle("发票信息");
        topbar.finishOnBack(this);
        final EditText titleEdit = findViewById(R.id.invoice_title);
        final EditText codeEdit = findViewById(R.id.invoice_code);
        findViewById(R.id.invoice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, input of only spaces comes back as an empty string, the
                // same as choosing no invoice.
                back(titleEdit.getText().toString().trim(), codeEdit.getText().toString().trim());
            }
        });
        findViewById(R.id.invoice_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back("", "");
            }
        });
    }

    private void back(String title, String code) {
        Intent intent = new Intent();
        intent.putExtra("title", title);
        intent.putExtra("code", code);
        // The result code is 200 rather than RESULT_OK, so callers must compare against 200.
        setResult(200, intent);
        finish();
    }
}
