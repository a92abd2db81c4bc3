/*
 * Shows the subscription screen with a back button and two payment buttons. Each payment button
 * opens its own payment screen on top, and back only finishes this screen, so any purchase happens
 * on those screens.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Subscription page: offers the two payment pages. It changes no purchase state itself.
 */
public class SubscriptionActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnWechatPay;
    private Button btnAlipay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        // The language is applied before setContentView so that the layout's strings inflate in
        // the chosen language.
        LanguageHelper.applyLanguage(this);

        setContentView(R.layout.activity_subscription);

        // 初始化控件
        btnBack = findViewById(R.id.btn_back);
        btnWechatPay = findViewById(R.id.btn_wechat_pay);
        btnAlipay = findViewById(R.id.btn_alipay);

        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 微信支付
        btnWechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each payment screen is started on top of this one, so backing out of it returns
                // here.
                startActivity(new Intent(SubscriptionActivity.this, WechatPayActivity.class));
            }
        });

        // 支付宝支付
        btnAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SubscriptionActivity.this, AlipayPayActivity.class));
            }
        });
    }
}
