/*
 * Shows an order summary built from the name, subject and amount extras. When Billing.pay
 * succeeds, it broadcasts a "pay" intent and closes. Otherwise it shows a retry toast and stays
 * open.
 */
package com.Renvomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import billing.Billing;

public class payActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        setTitle("开通vip");
        final String id = getIntent().getStringExtra("id");
        final String subject = getIntent().getStringExtra("subject");
        final String amount = getIntent().getStringExtra("amount");
        ((TextView) findViewById(R.id.tv_order)).setText("账号：" + getIntent().getStringExtra("name") + "\n套餐：" + subject + "\n金额：" + amount + "元");
        findViewById(R.id.bt_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // id, subject and amount are read once in onCreate, so every retry press sends the
                // same order.
                if (Billing.pay(id, subject, amount)) {
                    sendBroadcast(new Intent("pay"));
                    finish();
                } else {
                    Show.showToast(payActivity.this, "支付未完成，请重试");
                }
            }
        });
    }
}
