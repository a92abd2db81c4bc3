/*
 * Shows an announcement screen. The text comes from the launching intent or, if that is missing or
 * empty, from a JSON endpoint fetched with OkHttp. The text is then split on spaces and newlines
 * into text runs, inline images and link buttons, which are appended in order to one LinearLayout.
 * OkHttp callbacks run off the main thread, so every view change is posted back with
 * runOnUiThread. A read flag in the "app_settings" preferences hides the mark-as-read button once
 * it is set; pressing that button sets the flag and closes the screen.
 */
package com.draterix.aixiaoling;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementActivity extends AppCompatActivity {
    private static final String ANNOUNCEMENT_API_URL = "https://api.announcement.example/user/userment/index.php";

    /**
     * Set from the intent extra in onCreate, or overwritten on an OkHttp thread after a successful
     * fetch and then read inside the posted runnable.
     */
    private String announcementContent;
    /**
     * Defaults to false when the extra is absent; a fetch sets it to true only when the response's
     * "active" field equals 1.
     */
    private boolean isAnnouncementActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        // 设置状态栏样式：背景色跟随应用主题，图标颜色根据主题亮度自动适配
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, the theme's background attribute is followed to its resource, and
        // the color is read through resourceId on the next line.
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        int backgroundColor = getResources().getColor(typedValue.resourceId, getTheme());
        
        getWindow().setStatusBarColor(backgroundColor);
        
        // 判断主题为亮色还是暗色
        boolean isLightTheme = isColorLight(backgroundColor);
        // Light backgrounds get dark status bar icons. Passing 0 clears every system UI flag, not
        // just the light-status-bar one.
        getWindow().getDecorView().setSystemUiVisibility(
                isLightTheme ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0
        );

        // 获取传递过来的参数
        Intent intent = getIntent();
        announcementContent = intent.getStringExtra("announcement_content");
        isAnnouncementActive = intent.getBooleanExtra("announcement_active", false);

        // 设置返回按钮
        TextView btnBack = findViewById(R.id.btn_back);
        // Closes the screen without touching the read flag.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置公告内容
        LinearLayout llAnnouncementContent = findViewById(R.id.ll_announcement_content);
        
        // 检查布局是否成功找到容器
        if (llAnnouncementContent == null) {
            // 使用备用容器
            llAnnouncementContent = findViewById(R.id.content_container);
        }
        
        // Text passed in the intent is shown at once with no network call. Otherwise a placeholder
        // is shown, and it is removed later by removeAllViews, either in
        // displayAnnouncementContent or in one of the error branches.
        if (announcementContent != null && !announcementContent.isEmpty()) {
            // 直接使用传递过来的内容
            displayAnnouncementContent(announcementContent, llAnnouncementContent);
        } else {
            // 显示加载状态
            TextView loadingText = new TextView(this);
            loadingText.setText("加载中...");
            loadingText.setTextSize(16);
            // 设置文字颜色，根据主题自动适配
            TypedValue color = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
            loadingText.setTextColor(getResources().getColor(color.resourceId, getTheme()));
            llAnnouncementContent.addView(loadingText);
            // 如果没有传递内容，则重新获取
            fetchAnnouncementData(llAnnouncementContent);
        }

        // 标记已读按钮
        TextView btnMarkAsRead = findViewById(R.id.btn_mark_as_read);
        // The button may not exist in every layout, so all of its handling is skipped when
        // findViewById returns null.
        if (btnMarkAsRead != null) {
            // 检查公告是否已读
            SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
            // Same file and key that markAnnouncementAsRead writes; an unset key counts as unread.
            boolean isAnnouncementRead = prefs.getBoolean("announcement_read", false);
            
            // 如果公告已读，隐藏标记已读按钮
            if (isAnnouncementRead) {
                btnMarkAsRead.setVisibility(View.GONE);
            }
            
            // The flag is written before finish, so the next time this screen opens the button is
            // hidden.
            btnMarkAsRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 标记公告为已读
                    markAnnouncementAsRead();
                    // 关闭当前页面
                    finish();
                }
            });
        }
    }

    /**
     * 判断颜色是否为亮色
     */
    private boolean isColorLight(int color) {
        // Weighted luminance with red, green and blue weights 0.299, 0.587 and 0.114. White gives
        // darkness 0, so it is light. Pure blue gives 1 - 0.114 = 0.886, so it is dark. Gray 128
        // gives about 0.498, just under the 0.5 cutoff, so it counts as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    /**
     * 请求公告数据
     */
    private void fetchAnnouncementData(LinearLayout llAnnouncementContent) {
        // A new client is built for each call and nothing is shared with the image requests.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(ANNOUNCEMENT_API_URL)
                .get()
                .build();

        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so views are
        // only touched inside runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for I/O problems such as no connection or a timeout. The loading
                // placeholder is replaced with a network error message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 清除加载状态，显示错误信息
                        llAnnouncementContent.removeAllViews();
                        TextView errorText = new TextView(AnnouncementActivity.this);
                        errorText.setText("无法获取公告内容，请检查网络连接");
                        errorText.setTextSize(16);
                        // 设置文字颜色，根据主题自动适配
                        TypedValue color = new TypedValue();
                        getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
                        errorText.setTextColor(getResources().getColor(color.resourceId, getTheme()));
                        llAnnouncementContent.addView(errorText);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 2xx responses are parsed; anything else goes to the generic error branch
                // below.
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String responseData = response.body().string();
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);
                        
                        // getInt and getString throw JSONException when a key is missing or has
                        // the wrong type, which sends the flow to the parse-error branch.
                        int code = jsonResponse.getInt("code");
                        // A code of 1 is the only value treated as success; any other value shows
                        // the generic failure text.
                        if (code == 1) {
                            // 获取公告信息
                            isAnnouncementActive = jsonResponse.getInt("active") == 1;
                            // The field is written here on the worker thread and read by the
                            // runnable below, which passes it to displayAnnouncementContent.
                            announcementContent = jsonResponse.getString("ment");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 显示公告内容
                                    displayAnnouncementContent(announcementContent, llAnnouncementContent);
                                }
                            });
                        } else {
                            // 处理错误情况
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reached when the server answers with a code other than 1.
                                    llAnnouncementContent.removeAllViews();
                                    TextView errorText = new TextView(AnnouncementActivity.this);
                                    errorText.setText("无法获取公告内容");
                                    errorText.setTextSize(16);
                                    // 设置文字颜色，根据主题自动适配
                                    TypedValue color = new TypedValue();
                                    getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
                                    errorText.setTextColor(getResources().getColor(color.resourceId, getTheme()));
                                    llAnnouncementContent.addView(errorText);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Covers a body that is not a JSON object as well as a missing "code",
                        // "active" or "ment" key.
                        e.printStackTrace();
                        // 解析错误
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                llAnnouncementContent.removeAllViews();
                                TextView errorText = new TextView(AnnouncementActivity.this);
                                errorText.setText("无法解析公告内容");
                                errorText.setTextSize(16);
                                // 设置文字颜色，根据主题自动适配
                                TypedValue color = new TypedValue();
                                getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
                                errorText.setTextColor(getResources().getColor(color.resourceId, getTheme()));
                                llAnnouncementContent.addView(errorText);
                            }
                        });
                    }
                } else {
                    // 网络请求失败
                    response.close();
                    // The body was never read, so it is closed explicitly before the error message
                    // is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llAnnouncementContent.removeAllViews();
                            TextView errorText = new TextView(AnnouncementActivity.this);
                            errorText.setText("无法获取公告内容");
                            errorText.setTextSize(16);
                            // 设置文字颜色，根据主题自动适配
                            TypedValue color = new TypedValue();
                            getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
                            errorText.setTextColor(getResources().getColor(color.resourceId, getTheme()));
                            llAnnouncementContent.addView(errorText);
                        }
                    });
                }
            }
        });
    }

    /**
     * 标记公告为已读
     */
    private void markAnnouncementAsRead() {
        // Shares the file and key with the check in onCreate. apply writes asynchronously, so
        // finish does not wait for the write.
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("announcement_read", true);
        editor.apply();
    }

    /**
     * 显示公告内容
     */
    private void displayAnnouncementContent(String content, LinearLayout llAnnouncementContent) {
        // 清除之前的内容
        llAnnouncementContent.removeAllViews();
        
        // 使用简单的方法来处理包含图片链接的文本
        processContentWithImages(content, llAnnouncementContent);
    }

    /**
     * 处理包含图片链接的文本
     */
    private void processContentWithImages(String content, LinearLayout llAnnouncementContent) {
        // 预加载所有图片
        preloadImages(content);
        
        // 分割文本，检查是否包含图片链接
        StringBuilder textBuilder = new StringBuilder();
        int index = 0;
        
        // Each pass moves index to one past the separator, so the loop ends when index reaches or
        // passes the length.
        while (index < content.length()) {
            // 查找下一个空格或换行符
            int nextSpace = content.indexOf(' ', index);
            int nextNewline = content.indexOf('\n', index);
            
            int nextBreak;
            // indexOf returns -1 when there is no match, so min is only taken when both separators
            // exist; with neither, the word runs to the end.
            if (nextSpace == -1 && nextNewline == -1) {
                nextBreak = content.length();
            } else if (nextSpace == -1) {
                nextBreak = nextNewline;
            } else if (nextNewline == -1) {
                nextBreak = nextSpace;
            } else {
                nextBreak = Math.min(nextSpace, nextNewline);
            }
            
            // 提取单词或链接
            String word = content.substring(index, nextBreak);
            // Past the end there is no separator char, so a space is assumed; addTextView trims it
            // off.
            char breakChar = nextBreak < content.length() ? content.charAt(nextBreak) : ' ';
            
            // 检查是否为完整的URL
            if (word.startsWith("http://") || word.startsWith("https://")) {
                // 检查是否为图片链接
                if (word.endsWith(".jpg") || word.endsWith(".jpeg") || word.endsWith(".png") || 
                    word.endsWith(".gif") || word.endsWith(".webp")) {
                    // 检查并添加当前累积的文本
                    if (textBuilder.length() > 0) {
                        // The buffered text is flushed first so it appears above the image,
                        // keeping content order. The separator after a URL is dropped and never
                        // buffered.
                        addTextView(llAnnouncementContent, textBuilder.toString());
                        textBuilder.setLength(0);
                    }
                    // The extension test is case-sensitive and needs the URL to end exactly with
                    // the extension, so a query string or an uppercase suffix sends the URL to the
                    // button branch.
                    addImageView(llAnnouncementContent, word);
                } else {
                    // 非图片链接，检查并添加当前累积的文本
                    if (textBuilder.length() > 0) {
                        // Non-image URLs are not shown as text. Only a button that opens them is
                        // added.
                        addTextView(llAnnouncementContent, textBuilder.toString());
                        textBuilder.setLength(0);
                    }
                    // 添加"点击打开"按钮
                    addOpenLinkButton(llAnnouncementContent, word);
                }
            } else {
                // 确保文本中的换行符得到保留
                textBuilder.append(word);
                // 只在此处添加一个原始的分隔符，避免重复
                if (breakChar == '\n') {
                    // Consecutive separators produce empty words, so repeated spaces and blank
                    // lines are kept in the buffer. breakChar is always a newline or a space here.
                    textBuilder.append('\n');
                } else if (breakChar == ' ') {
                    textBuilder.append(' ');
                }
            }
            
            // 移动到下一个单词
            index = nextBreak + 1;
        }
        
        // 添加剩余的文本
        if (textBuilder.length() > 0) {
            // Flushes whatever follows the last URL, or the whole content if it holds no URL.
            addTextView(llAnnouncementContent, textBuilder.toString());
        }
    }
    
    /**
     * 添加"点击打开"按钮
     */
    private void addOpenLinkButton(LinearLayout container, String url) {
        Button btnOpen = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Margin values are raw pixels, not dp.
        params.setMargins(0, 8, 0, 8);
        btnOpen.setLayoutParams(params);
        btnOpen.setText("点击打开");
        btnOpen.setTextSize(16);
        // 设置文字颜色，根据主题自动适配
        TypedValue color = new TypedValue();
        // The label uses the theme's colorPrimary on a transparent background with no padding, so
        // it reads as a text link.
        getTheme().resolveAttribute(android.R.attr.colorPrimary, color, true);
        btnOpen.setTextColor(getResources().getColor(color.resourceId, getTheme()));
        btnOpen.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        btnOpen.setPadding(0, 0, 0, 0);
        
        // 设置点击事件，打开浏览器
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the URL to whichever activity handles ACTION_VIEW for it, normally a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        
        // Appended at the current end of the container, so it sits where the URL was in the
        // content.
        container.addView(btnOpen);
    }

    /**
     * 预加载所有图片
     */
    private void preloadImages(String content) {
        // 分割文本，检查是否包含图片链接
        int index = 0;
        
        // Uses the same word splitting and image-extension test as processContentWithImages, so
        // the same URLs are picked out.
        while (index < content.length()) {
            // 查找下一个空格或换行符
            int nextSpace = content.indexOf(' ', index);
            int nextNewline = content.indexOf('\n', index);
            
            int nextBreak;
            if (nextSpace == -1 && nextNewline == -1) {
                nextBreak = content.length();
            } else if (nextSpace == -1) {
                nextBreak = nextNewline;
            } else if (nextNewline == -1) {
                nextBreak = nextSpace;
            } else {
                nextBreak = Math.min(nextSpace, nextNewline);
            }
            
            // 提取单词或链接
            String word = content.substring(index, nextBreak);
            
            // 检查是否为完整的URL
            if (word.startsWith("http://") || word.startsWith("https://")) {
                // 检查是否为图片链接
                if (word.endsWith(".jpg") || word.endsWith(".jpeg") || word.endsWith(".png") || 
                    word.endsWith(".gif") || word.endsWith(".webp")) {
                    // 预加载图片
                    OkHttpClient client = new OkHttpClient();
                    // Each image gets its own client and request, separate from the one
                    // addImageView starts for the same URL.
                    Request request = new Request.Builder()
                            .url(word)
                            .get()
                            .build();
                    
                    // Runs in the background and touches no views; the downloaded bytes are not
                    // kept by this code.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // 静默处理失败，不影响主流程
                        }
                        
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                // The body is read fully and the bytes are dropped.
                                response.body().bytes(); // 读取响应体
                            }
                            // Closes the response on every path; an unsuccessful body is never
                            // read.
                            response.close();
                        }
                    });
                }
            }
            
            // 移动到下一个单词
            index = nextBreak + 1;
        }
    }

    /**
     * 添加文本视图
     */
    private void addTextView(LinearLayout container, String text) {
        // Full width so that wrapped text fills the container.
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(params);
        // 去除首尾空白
        textView.setText(text.trim());
        textView.setTextSize(16);
        // 设置文字颜色，根据主题自动适配
        TypedValue color = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, color, true);
        textView.setTextColor(getResources().getColor(color.resourceId, getTheme()));
        // Adds no extra pixels and multiplies line height by 1.5.
        textView.setLineSpacing(0, 1.5f);
        // 自动识别网页链接
        textView.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        // 设置链接点击监听器
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        // 设置链接文本颜色
        textView.setLinkTextColor(getResources().getColor(android.R.color.holo_blue_light));
        // Appended in call order, which matches the order of the words in the content.
        container.addView(textView);
    }

    /**
     * 添加图片视图
     */
    private void addImageView(LinearLayout container, String imageUrl) {
        // A vertical wrapper keeps the image and its spinner together, so they can be added and
        // removed as one unit in the content.
        LinearLayout imageContainer = new LinearLayout(this);
        imageContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Margins in raw pixels separate the image from the text around it.
        containerParams.setMargins(0, 16, 0, 16);
        imageContainer.setLayoutParams(containerParams);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageView.setLayoutParams(imgParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A gallery placeholder shows until loadImageFromUrl replaces it with the bitmap or an
        // error icon.
        imageView.setImageResource(android.R.drawable.ic_menu_gallery);

        // A small spinner centered under the image; it is detached once loading finishes either
        // way.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);

        imageContainer.addView(imageView);
        imageContainer.addView(progressBar);
        // The view is added before the download starts, so its place in the content is fixed now,
        // whatever order images finish in.
        container.addView(imageContainer);

        // 从URL加载图片
        loadImageFromUrl(imageUrl, imageView, progressBar);
    }

    /**
     * 从URL加载图片
     */
    private void loadImageFromUrl(String imageUrl, ImageView imageView, ProgressBar progressBar) {
        // Each image load uses its own client; there is no limit on how many run at once.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(imageUrl)
                .get()
                .build();

        // Callbacks run on a worker thread; the ImageView and ProgressBar passed in are only
        // changed through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error icon replaces the placeholder. The spinner is removed only if
                        // it still has a parent, since getParent is null once it is detached.
                        imageView.setImageResource(android.R.drawable.ic_delete);
                        // 隐藏进度条
                        if (progressBar.getParent() instanceof ViewGroup) {
                            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Bytes are read on the worker thread, which also closes the body; decoding
                    // happens on the UI thread.
                    byte[] imageData = response.body().bytes();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // decodeByteArray returns null for data it cannot decode, and that
                            // case gets the same error icon as a network failure.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageResource(android.R.drawable.ic_delete);
                            }
                            // 隐藏进度条
                            if (progressBar.getParent() instanceof ViewGroup) {
                                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                            }
                        }
                    });
                } else {
                    // The body is unread on this path, so it is closed before the error icon is
                    // posted.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(android.R.drawable.ic_delete);
                            // 隐藏进度条
                            if (progressBar.getParent() instanceof ViewGroup) {
                                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                            }
                        }
                    });
                }
            }
        });
    }
}
