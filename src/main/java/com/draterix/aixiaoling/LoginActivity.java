package com.draterix.aixiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. A saved user id goes straight to the chat screen; otherwise the user logs in
 * with id and password, and the returned uuid is saved with the id.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String LOGIN_URL = "https://api.service.example/user/login/index.php";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private EditText etUserId;
    private EditText etPassword;
    private Button btnLogin;
    private OkHttpClient client;
    private LoginPreferences loginPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 已登录则直接进入聊天页面
        loginPreferences = new LoginPreferences(this);
        if (!loginPreferences.getUserId().isEmpty()) {
            openMainAndFinish();
            return;
        }

        // 设置默认语言并应用
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);

        setContentView(R.layout.activity_login);

        // 初始化控件
        etUserId = findViewById(R.id.et_user_id);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);

        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // 设置登录按钮点击事件
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    // 调用登录接口
    private void login() {
        String id = etUserId.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Nothing is sent while either field is empty.
        if (id.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户ID和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Request request = new Request.Builder()
                .url(LOGIN_URL)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showToast("网络错误，请稍后重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                try {
                    JSONObject json = new JSONObject(responseData);
                    int code = json.getInt("code");
                    if (code == 1) {
                        String uuid = json.getJSONObject("data").getString("uuid");
                        loginPreferences.saveLoginInfo(id, uuid);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openMainAndFinish();
                            }
                        });
                    } else {
                        showToast(json.optString("msg", "登录失败"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("登录失败");
                }
            }
        });
    }

    private void openMainAndFinish() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
