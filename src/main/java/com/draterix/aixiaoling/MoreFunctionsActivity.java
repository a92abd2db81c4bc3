/*
 * Shows the signed-in user's profile screen: name, id, email, avatar, service status and an app
 * footer, with links to three other screens. onCreate sets the status bar color from the theme,
 * binds the views, builds the shared OkHttp client and wires the click handlers. It then fills the
 * footer and calls getUserInfo, which posts the stored id and uuid and fills the text fields from
 * the reply. The avatar comes first from a cached file in the cache directory; if that is absent,
 * it is downloaded on a worker thread and then cached. Both network replies arrive off the main
 * thread, so every view update is posted through runOnUiThread, and onResume re-queries the
 * service status each time the screen returns.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class MoreFunctionsActivity extends AppCompatActivity {

    private Button btnBack;
    private ImageView userAvatar;
    private TextView userName;
    private TextView userEmail;
    private TextView userId;
    /**
     * Shared by both POST requests; it is built in onCreate, which always runs before onResume, so
     * queryServiceStatus can use it safely from either place.
     */
    private OkHttpClient client;
    /**
     * Supplies the user id and uuid read by getUserInfo and queryServiceStatus; an empty string
     * from either getter is treated as not logged in.
     */
    private LoginPreferences loginPreferences;
    private TextView tvWebsite,userServiceStatus;
    private TextView tvPoweredBy;
    /**
     * Takes a JSON body with id and uuid and answers with an integer code, a msg string and, when
     * code is 1, a data object with the profile fields.
     */
    private static final String GET_USER_INFO_URL = "https://api.service.example/user/get_user_info/index.php";

    /**
     * Echoed back to onActivityResult so the picker's result can be told apart from any other
     * activity result.
     */
    private static final int PICK_IMAGE_REQUEST = 1; // 标识图片选择请求
    /**
     * Content type for both POST bodies; the charset makes RequestBody.create encode the JSON
     * string as UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private TextView tvVersion;
    private TextView tvCopyright;

    /**
     * Takes a JSON body with just the id and answers with code plus data.status and an optional
     * data.expire_time.
     */
    private static final String SERVICE_STATUS_URL = "https://api.service.example/user/card_codes_time/index.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_functions);

        // 应用主题背景色到状态栏
        TypedValue typedValue = new TypedValue();
        // Passing true follows theme references, so typedValue.data ends up holding the final
        // color int used for the status bar.
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        int color = typedValue.data;

        getWindow().setStatusBarColor(color);

        // On a light background the light-status-bar flag makes the system draw dark icons so they
        // stay visible; passing 0 clears all flags, so the icons are drawn light on a dark
        // background.
        if (isColorLight(color)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        // 初始化视图组件
        btnBack = findViewById(R.id.btn_back);
        userAvatar = findViewById(R.id.user_avatar);
        userName = findViewById(R.id.user_name);
        userId = findViewById(R.id.user_id);
        userEmail = findViewById(R.id.user_email);
        userServiceStatus = findViewById(R.id.user_service_status);
        tvVersion = findViewById(R.id.tv_version);
        tvWebsite = findViewById(R.id.tv_website);
        tvPoweredBy = findViewById(R.id.tv_powered_by);
        tvCopyright = findViewById(R.id.tv_copyright);
        // 初始化OkHttpClient（带超时）
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build();

        // 初始化LoginPreferences
        loginPreferences = new LoginPreferences(this);

        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);

        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 账户管理按钮点击事件
        LinearLayout accountManagementLayout = findViewById(R.id.accountManagementLayout);
        accountManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreFunctionsActivity.this, AccountManagementActivity.class);
                startActivity(intent);
            }
        });

        // 应用设置按钮点击事件
        LinearLayout appSettingsLayout = findViewById(R.id.appSettingsLayout);
        appSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreFunctionsActivity.this, AppSettingsActivity.class);
                startActivity(intent);
            }
        });

        // 关于与帮助按钮点击事件
        LinearLayout aboutHelpLayout = findViewById(R.id.aboutHelpLayout);
        aboutHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreFunctionsActivity.this, AboutHelpActivity.class);
                startActivity(intent);
            }
        });

        // 用户头像点击事件
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
        // getUserInfo only enqueues its request and returns, so the profile fields stay at their
        // layout defaults until the callback posts results.
        setupFooterInfo();
        // 获取用户信息
        getUserInfo();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The api_provider preference and the login id are re-read on every return to the
        // foreground, so the label reflects whatever is stored at that moment.
        queryServiceStatus();
    }

    /**
     * The provider check comes before the login check, so a deepseek user who is not logged in
     * still sees the third-party label. Every failure path, whether it is a network error, a
     * non-2xx status, a code other than 1 or bad JSON, ends in the same query-failed text.
     */
    private void queryServiceStatus() {
    // 判断是不是第三方服务，如果是第三方服务，则直接提示第三方服务
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String llmProvider = prefs.getString("api_provider", "draterix");
        // When the stored provider is "deepseek", no request is made. An unset preference defaults
        // to "draterix" and goes on to the query.
        if ("deepseek".equals(llmProvider)) {
            userServiceStatus.setText("第三方服务");
            return;
        }
        // Assumes getUserId returns a non-null string; an empty id short-circuits to the
        // not-logged-in label without any request.
        String id = loginPreferences.getUserId();
        if (id.isEmpty()) {
            userServiceStatus.setText("未登录");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
            userServiceStatus.setText("查询失败");
            return;
        }

        // For an id of 42 the body sent is {"id":"42"}.
        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(SERVICE_STATUS_URL)
                .post(requestBody)
                .build();

        // enqueue returns at once and calls back on an OkHttp worker thread, which is why each
        // label update below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> userServiceStatus.setText("查询失败"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and can be called only once per
                    // response.
                    String respStr = response.body().string();
                    try {
                        JSONObject json = new JSONObject(respStr);
                        // getInt throws when code is missing or not numeric, which lands in the
                        // JSONException branch and shows the query-failed text.
                        int code = json.getInt("code");
                        if (code == 1) {
                            JSONObject data = json.getJSONObject("data");
                            // getString throws if status is absent, so a reply with code 1 but no
                            // status still shows the query-failed text; expire_time is optional
                            // and comes back as null when missing.
                            String status = data.getString("status");
                            String expireTime = data.optString("expire_time", null);

                            String statusText;
                            // The mapping works like this: active shows the expiry date; trial
                            // shows the date when one is present and non-empty, and a plain trial
                            // label otherwise; expired shows a fixed label; any other string falls
                            // to the unknown-status text.
                            switch (status) {
                                case "active":
                                    statusText = "服务至：" + expireTime;
                                    break;
                                case "trial":
                                    statusText = expireTime != null && !expireTime.isEmpty() ? "试用期至：" + expireTime : "试用中";
                                    break;
                                case "expired":
                                    statusText = "服务已到期";
                                    break;
                                default:
                                    statusText = "未知状态";
                            }

                            // statusText is assigned exactly once on every branch, so it is
                            // effectively final and the lambda can capture it.
                            runOnUiThread(() -> userServiceStatus.setText(statusText));
                        } else {
                            runOnUiThread(() -> userServiceStatus.setText("查询失败"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> userServiceStatus.setText("查询失败"));
                    }
                } else {
                    runOnUiThread(() -> userServiceStatus.setText("查询失败"));
                }
            }
        });
    }


    // 判断颜色是否为浅色
    private boolean isColorLight(int color) {
        // The weighted sum is the perceived brightness from 0 to 255, so dividing by 255 and
        // subtracting from 1 gives darkness from 0 to 1. For example, grey 128 gives darkness
        // ≈0.498 and counts as light, while grey 127 gives ≈0.502 and counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    // 打开图片选择器
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), PICK_IMAGE_REQUEST);
    }

    // 处理图片选择结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user cancels, or the result has no data or no Uri, nothing happens and the
        // current avatar stays.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() !=
                null) {
            Uri imageUri = data.getData();
            try {
                // Decodes the chosen image at full size; a failure to open or read it throws
                // IOException and shows the processing-failed toast.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // 裁减为正方形
                bitmap = cropBitmapToSquare(bitmap);
                // Overwrites the cached avatar file, and later profile loads prefer this file over
                // the server's avatar URL.
                saveAvatarToLocal(bitmap); // 保存头像到本地
                userAvatar.setImageBitmap(bitmap);
                Toast.makeText(this, "头像修改成功", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 获取本地头像存储路径
    private File getAvatarLocalPath() {
        // Every save and load goes through this one path, so there is a single cached avatar. The
        // system may clear the cache directory, after which loading returns null and the server
        // avatar is fetched again.
        return new File(getCacheDir(), "user_avatar.jpg"); // 存储到缓存目录
    }

    // 保存头像到本地
    private void saveAvatarToLocal(Bitmap bitmap) {
        File localFile = getAvatarLocalPath();
        // FileOutputStream truncates any previous file, and try-with-resources closes the stream.
        // A write error is only logged, so the caller still shows the new bitmap even if it was
        // not stored.
        try (FileOutputStream out = new FileOutputStream(localFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 从本地加载头像
    private Bitmap loadAvatarFromLocal() {
        File localFile = getAvatarLocalPath();
        // decodeFile returns null for a file it cannot decode, and the caller treats that the same
        // as a missing file.
        if (localFile.exists()) {
            return BitmapFactory.decodeFile(localFile.getAbsolutePath());
        }
        return null; // 返回 null 表示本地不存在头像
    }

    // 裁减Bitmap为正方形的方法
    private Bitmap cropBitmapToSquare(Bitmap source) {
        // Takes the largest centred square. For a 400×300 image, length is 300, x is 50 and y is
        // 0, so the middle 300×300 is kept. With an odd difference such as 401×300, integer
        // division gives x = 50 and leaves 51 pixels on the right.
        int width = source.getWidth();
        int height = source.getHeight();
        int length = Math.min(width, height);
        int x = (width - length) / 2;
        int y = (height - length) / 2;
        return Bitmap.createBitmap(source, x, y, length, length);
    }

    private void setupFooterInfo() {
        try {
            // getPackageInfo can throw NameNotFoundException; the catch below covers it and any
            // later step, leaving whatever footer text was already set.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            String companyName = getString(R.string.company_name);
            String officialWebsite = "https://" + getString(R.string.official_website);  // 自动添加https前缀

            tvVersion.setText(getString(R.string.version_label) + version);
            tvWebsite.setText(getString(R.string.official_website)); // 显示无前缀的网址
            // The powered_by string is used as a format pattern, so the company name appears
            // wherever that pattern places its specifier.
            tvPoweredBy.setText(String.format(getString(R.string.powered_by), companyName));
            tvCopyright.setText(getString(R.string.copyright_info));

            // 点击跳转逻辑
            tvWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with the https Uri hands the address to whichever app handles
                    // web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(officialWebsite));
                    startActivity(intent);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 调用接口获取用户信息
    private void getUserInfo() {
        // Both the id and the uuid must be non-empty for the request to be sent; either one empty
        // shows the not-logged-in state and a re-login toast.
        String userIdValue = loginPreferences.getUserId();
        String uuid = loginPreferences.getUuid();

        Log.d("MoreFunctionsActivity", "Starting getUserInfo()");
        Log.d("MoreFunctionsActivity", "userId: " + userIdValue + ", uuid present: " + !uuid.isEmpty());

        if (userIdValue.isEmpty() || uuid.isEmpty()) {
            Log.e("MoreFunctionsActivity", "userId or uuid is empty");
            // Called from onCreate on the main thread, runOnUiThread runs this Runnable
            // immediately rather than queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userName.setText("未登录");
                    userId.setText("-");
                    userEmail.setText("-");
                    Toast.makeText(MoreFunctionsActivity.this, "获取用户信息失败，请重新登录", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // For id 42 the body becomes {"id":"42","uuid":"…"}, with the uuid taken from
        // LoginPreferences.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("id", userIdValue);
            requestBody.put("uuid", uuid);
            Log.d("MoreFunctionsActivity", "Request body prepared for userId: " + userIdValue);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MoreFunctionsActivity", "JSONException when creating request body: " + e.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userName.setText("获取失败");
                    userId.setText("-");
                    userEmail.setText("-");
                    Toast.makeText(MoreFunctionsActivity.this, "请求数据格式错误",
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        RequestBody body = RequestBody.create(requestBody.toString(), JSON);
        Request request = new Request.Builder()
                .url(GET_USER_INFO_URL)
                .post(body)
                .build();

        Log.d("MoreFunctionsActivity", "Sending request to URL: " + GET_USER_INFO_URL);

        // Each failure outcome, whether a network error, a non-2xx status, a non-1 code or
        // unparsable JSON, resets the three fields to the failed text with dashes and shows a
        // toast.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MoreFunctionsActivity", "Request onFailure: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userName.setText("获取失败");
                        userId.setText("-");
                        userEmail.setText("-");
                        Toast.makeText(MoreFunctionsActivity.this, "获取用户信息失败",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("MoreFunctionsActivity", "Request onResponse, status: " + response.code());
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    Log.d("MoreFunctionsActivity", "Response body: " + responseData);
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);
                        // Both code and msg must be present; a missing msg throws here and counts
                        // as a failure even when code is 1.
                        int code = jsonResponse.getInt("code");
                        String msg = jsonResponse.getString("msg");

                        Log.d("MoreFunctionsActivity", "Response code: " + code + ", msg: " + msg);

                        if (code == 1) {
                            // data is read on the OkHttp thread and captured by the Runnable, so
                            // its fields are parsed and shown on the main thread.
                            JSONObject data = jsonResponse.getJSONObject("data");

                            Log.d("MoreFunctionsActivity", "Data object: " + data.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each field is read only if its key exists, with
                                        // fallbacks of the unknown-name text, a dash, or an empty
                                        // avatar URL. getString also turns a numeric value such as
                                        // 42 into the string "42".
                                        String name = data.has("name") ?
                                                data.getString("name") : "未知";
                                        String id = data.has("id") ? data.getString("id") :
                                                "-";
                                        String email = data.has("email") ?
                                                data.getString("email") : "-";
                                        String avatarUrl = data.has("user_avatar") ?
                                                data.getString("user_avatar") : "";

                                        Log.d("MoreFunctionsActivity", "Parsed user data: " +
                                                "name=" + name + ", " +
                                                "id=" + id + ", " +
                                                "email=" + email + ", " +
                                                "avatarUrl=" + avatarUrl);

                                        userName.setText(name);
                                        userId.setText(id);
                                        userEmail.setText(email);

                                        // On first open this runs in addition to the onResume
                                        // query; both requests write the same label, and whichever
                                        // reply arrives last is what stays on screen.
                                        queryServiceStatus();

                                        Log.d("MoreFunctionsActivity", "Processing avatar URL: " + avatarUrl);
                                        // The cached file takes priority, so once it exists the
                                        // server avatar URL is not fetched at all.
                                        Bitmap localBitmap = loadAvatarFromLocal();
                                        if (localBitmap != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    userAvatar.setImageBitmap(localBitmap);
                                                }
                                            });
                                        } else {
                                            // A URL that is empty or equals the fixed placeholder
                                            // text falls back to the bundled default image.
                                            if (avatarUrl.equals("用户头像的链接地址") || avatarUrl.isEmpty()) {
                                                Log.e("MoreFunctionsActivity", "Avatar URL is " +
                                                        "example or empty: " + avatarUrl);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        userAvatar.setImageResource(R.drawable.ai_girlfriend_image);
                                                    }
                                                });
                                            } else {
                                                if (!avatarUrl.startsWith("http://") &&
                                                        !avatarUrl.startsWith("https://")) {
                                                    avatarUrl = "http://" + (avatarUrl.startsWith("/") ? "" : "/") + avatarUrl;
                                                    Log.d("MoreFunctionsActivity", "Complemented URL: " + avatarUrl);
                                                }

                                                boolean isValid = false;
                                                try {
                                                    // new URL throws MalformedURLException for text it
                                                    // cannot parse, including an unknown protocol; that
                                                    // leaves isValid false and shows the default image.
                                                    URL url = new URL(avatarUrl);
                                                    String protocol = url.getProtocol();
                                                    String host = url.getHost();
                                                    isValid = protocol != null &&
                                                            host != null;
                                                    Log.d("MoreFunctionsActivity", "URL validation: protocol=" + protocol + ", " +
                                                            "host=" + host + ", valid=" + isValid);
                                                } catch (Exception e) {
                                                    Log.e("MoreFunctionsActivity",
                                                            "Invalid URL format: " + e.getMessage());
                                                }

                                                if (isValid) {
                                                    Log.d("MoreFunctionsActivity", "Valid avatar URL: " + avatarUrl);
                                                    final String fullAvatarUrl = avatarUrl;
                                                    // The download runs on its own thread because
                                                    // Android forbids network access on the main thread.
                                                    // Connect and read each time out after 5 seconds,
                                                    // and a timeout lands in the catch below, which
                                                    // shows the default image.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                HttpURLConnection conn =
                                                                        (HttpURLConnection)
                                                                                new URL(fullAvatarUrl).openConnection();
                                                                conn.setRequestMethod("GET");
                                                                conn.setConnectTimeout(5000);
                                                                conn.setReadTimeout(5000);
                                                                int responseCode =
                                                                        conn.getResponseCode();
                                                                Log.d("MoreFunctionsActivity",
                                                                        "URL connection response code: " + responseCode);
                                                                // Only HTTP 200 is treated as success; any other
                                                                // code, including a redirect status, shows the
                                                                // default image.
                                                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                                                    InputStream is =
                                                                            conn.getInputStream();
                                                                    final Bitmap bitmap =
                                                                            BitmapFactory.decodeStream(is);
                                                                    is.close();
                                                                    conn.disconnect();

                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (bitmap != null) {
                                                                                userAvatar.setImageBitmap(bitmap);
                                                                                // Caching the downloaded image means later openings
                                                                                // skip the network and use loadAvatarFromLocal
                                                                                // instead.
                                                                                saveAvatarToLocal(bitmap); // 保存网络头像到本地
                                                                                Log.d("MoreFunctionsActivity",
                                                                                        "Avatar loaded successfully and saved to local");
                                                                            } else {
                                                                                userAvatar.setImageResource(R.drawable.ai_girlfriend_image);
                                                                                Log.e("MoreFunctionsActivity","Failed to decode bitmap");
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    conn.disconnect();
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            userAvatar.setImageResource(R.drawable.ai_girlfriend_image);
                                                                        }
                                                                    });
                                                                    Log.e("MoreFunctionsActivity","URL connection failed with code: " + responseCode);
                                                                }
                                                            } catch (Exception e) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        userAvatar.setImageResource(R.drawable.ai_girlfriend_image);
                                                                    }
                                                                });
                                                                Log.e("MoreFunctionsActivity",
                                                                        "URL connection failed: " + e.getMessage());
                                                            }
                                                        }
                                                    }).start();
                                                } else {
                                                    Log.e("MoreFunctionsActivity",
                                                            "Invalid avatar URL: " + avatarUrl);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            userAvatar.setImageResource(R.drawable.ai_girlfriend_image);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // This error shows a parse-failed name, which is distinct
                                        // from the fetch-failed text used by the outer error
                                        // paths.
                                        e.printStackTrace();
                                        Log.e("MoreFunctionsActivity", "JSON parsing error: " + e);
                                        userName.setText("解析失败");
                                        userId.setText("-");
                                        userEmail.setText("-");
                                        Toast.makeText(MoreFunctionsActivity.this,
                                                "解析用户信息失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Log.e("MoreFunctionsActivity", "Server returned error code: " +
                                    code + ", msg: " + msg);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userName.setText("获取失败");
                                    userId.setText("-");
                                    userEmail.setText("-");
                                    Toast.makeText(MoreFunctionsActivity.this,
                                            "获取用户信息失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("MoreFunctionsActivity", "JSONException when parsing response: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userName.setText("获取失败");
                                userId.setText("-");
                                userEmail.setText("-");
                                Toast.makeText(MoreFunctionsActivity.this,
                                        "获取用户信息失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    Log.e("MoreFunctionsActivity", "Response not successful, status code: " + response.code());
                    // The successful path consumes the body through string(); this branch never
                    // reads the body, so it closes the response explicitly.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userName.setText("获取失败");
                            userId.setText("-");
                            userEmail.setText("-");
                            Toast.makeText(MoreFunctionsActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
