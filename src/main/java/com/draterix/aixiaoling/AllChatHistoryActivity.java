/*
 * Shows the whole stored chat history as a read-only list of chat bubbles. onCreate tints the
 * status bar from the theme, builds the views, shows a loading dialog that cannot be cancelled,
 * then loads the history on the calling thread. Each history item, of one of three message-item
 * types, is reduced to role, content and time, has its leading tags stripped, and becomes one or
 * more Message objects: image entries carry a path and an optional caption, and replies are split
 * per line. Each Message is added to messageList and drawn by addMessageToView and
 * addBubbleToLayout into chatContainer, after which the dialog is hidden.
 */
package com.draterix.aixiaoling;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllChatHistoryActivity extends AppCompatActivity {

    /**
     * Holds one horizontal row per rendered Message, in history order; it is emptied before a
     * non-empty history is redrawn.
     */
    private LinearLayout chatContainer;
    /**
     * Taken from scroll_view, or from chat_scroll_view when the layout has no scroll_view;
     * addMessageToView scrolls it after each row.
     */
    private ScrollView scrollView;
    private WTApiService apiService;
    /**
     * Mirrors the rows added to chatContainer, in the same order.
     */
    private List<Message> messageList;
    private TextView tvTitle;
    /**
     * Created by showLoadingDialog; hideLoadingDialog checks it for null because it may never have
     * been shown.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setDefaultLanguage(this);
        LanguageHelper.applyLanguage(this);
        setContentView(R.layout.activity_all_chat_history);

        // 获取主题中定义的背景色
        TypedValue typedValue = new TypedValue();
        // The theme's background colour is resolved once and used both as the status bar colour
        // and to choose light or dark status bar icons.
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        int colorBackground = getResources().getColor(typedValue.resourceId, getTheme());

        // 设置状态栏颜色为主题背景色
        getWindow().setStatusBarColor(colorBackground);

        // 根据背景色亮度决定状态栏文字颜色
        if (isColorLight(colorBackground)) {
            // 浅色背景，使用深色文字
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // 深色背景，使用浅色文字
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        // Must run before loadAllChatHistory, which uses apiService, messageList and
        // chatContainer, all set up in initViews.
        initViews();
        
        // 显示加载窗口
        showLoadingDialog();
        
        // 加载全部聊天记录
        loadAllChatHistory();
    }
    
    private void showLoadingDialog() {
        loadingDialog = new Dialog(this);
        // Android requires window features to be requested before content is set, so this call has
        // to come before setContentView.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_loading);
        // Not cancellable, so back presses and outside taps leave it open; only hideLoadingDialog
        // closes it.
        loadingDialog.setCancelable(false);
        if (loadingDialog.getWindow() != null) {
            // A transparent window background and WRAP_CONTENT size let only the dialog_loading
            // layout's own drawing show.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        loadingDialog.show();
    }
    
    private void hideLoadingDialog() {
        // Does nothing when the dialog was never created or is already dismissed, so every exit
        // path of loading can call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    /**
     * 判断颜色是否为浅色
     * @param color 颜色值
     * @return 是否为浅色
     */
    private boolean isColorLight(int color) {
        // 计算颜色的亮度
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Darkness is one minus the weighted luma over 255. For example, grey 128 gives 1 -
        // 128/255 ≈ 0.498, which counts as light, while grey 127 gives about 0.502, which counts
        // as dark; white gives 0.
        return darkness < 0.5; // 如果亮度大于0.5，则认为是浅色
    }

    private void initViews() {
        Button btnBack = findViewById(R.id.btn_back);
        chatContainer = findViewById(R.id.chat_container);
        scrollView = findViewById(R.id.scroll_view);
        // The second id is looked up only when the first finds nothing.
        if (scrollView == null) {
            // 如果scroll_view不存在，尝试chat_scroll_view
            scrollView = findViewById(R.id.chat_scroll_view);
        }
        tvTitle = findViewById(R.id.tv_title);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen; nothing else here needs saving because the view is read-only.
                finish();
            }
        });

        // 初始化消息列表
        messageList = new ArrayList<>();

        // 创建WTApiService实例
        apiService = new WTApiService(this);
    }

    /**
     * Rebuilds the screen from apiService.getAllChatHistory(). Items are either skipped, rendered
     * as a single image bubble, rendered as a single user bubble, or split into several reply
     * bubbles. The loading dialog is hidden on both the empty exit and the normal exit.
     */
    private void loadAllChatHistory() {
        // 获取全部聊天记录
        List<?> allHistory = apiService.getAllChatHistory();
        // With no history, the existing rows are left untouched and only the dialog is closed.
        if (allHistory == null || allHistory.isEmpty()) {
            // 即使没有聊天记录也要隐藏加载窗口
            hideLoadingDialog();
            return;
        }

        // 清空现有聊天记录
        chatContainer.removeAllViews();
        // Clearing both the views and the list keeps a repeated load from duplicating rows.
        messageList.clear();

        // 显示全部聊天记录
        for (Object item : allHistory) {
            String role;
            String content;
            String time;

            // 根据不同的消息类型获取数据
            if (item instanceof WTApiService.MessageItem) {
                // WTApiService and DeepSeekApiService items expose public fields, while ApiService
                // items expose getters; all three yield the same three strings.
                WTApiService.MessageItem messageItem = (WTApiService.MessageItem)item;
                role = messageItem.role;
                content = messageItem.content;
                time = messageItem.time;
            } else if (item instanceof DeepSeekApiService.MessageItem) {
                DeepSeekApiService.MessageItem messageItem = (DeepSeekApiService.MessageItem)item;
                role = messageItem.role;
                content = messageItem.content;
                time = messageItem.time;
            } else if (item instanceof ApiService.MessageItem) {
                ApiService.MessageItem messageItem = (ApiService.MessageItem)item;
                role = messageItem.getRole();
                content = messageItem.getContent();
                time = messageItem.getTime();
            } else {
                // 未知类型，使用空内容
                role = "";
                time = "";
                content = "";
            }

            // Any role other than "user", including the empty role of an unrecognised item,
            // becomes TYPE_RECEIVE and is laid out as a reply on the left. An unrecognised item
            // with empty content then yields [""] from splitAIMessage and adds no bubble.
            int type = role.equals("user") ? Message.TYPE_SEND : Message.TYPE_RECEIVE;
            // 将时间字符串转换为时间戳
            long timestamp = apiService.parseTimeToTimestamp(time);

            // 跳过旧版图片描述气泡（以"对方发送了一张图片"开头的消息）
            if (content != null && content.startsWith("对方发送了一张图片")) {
                // Items with this prefix produce no bubble at all, not even an empty one.
                continue;
            }

            // 处理图片消息
            if (content != null && content.startsWith("[IMAGE_PATH]")) {
                String imagePath;
                String caption = null;
                
                // Content is either "[IMAGE_PATH]<path>" or
                // "[IMAGE_PATH]<path>||[CAPTION]<caption>". For example,
                // "[IMAGE_PATH]/a.jpg||[CAPTION]hi" splits into ["[IMAGE_PATH]/a.jpg", "hi"],
                // giving path "/a.jpg" and caption "hi".
                if (content.contains("||[CAPTION]")) {
                    // 新格式：同时包含图片路径和描述
                    String[] parts = content.split("\\|\\|\\[CAPTION\\]");
                    imagePath = parts[0].substring("[IMAGE_PATH]".length());
                    // String.split drops trailing empty strings, so "…||[CAPTION]" with nothing
                    // after it yields one part, and caption stays null.
                    if (parts.length > 1) {
                        caption = parts[1]; // [CAPTION]标签已经被正则提取出来，不需要再移除
                    }
                } else {
                    // 旧格式：只有图片路径
                    imagePath = content.substring("[IMAGE_PATH]".length());
                }
                
                // 应用removeTags方法，移除标签
                if (caption != null) {
                    caption = removeTags(caption);
                }
                
                Message message;
                // A caption that becomes empty after tag removal is treated as no caption, and the
                // image-only constructor is used.
                if (caption != null && !caption.isEmpty()) {
                    // 创建同时包含图片路径和描述的消息对象
                    message = new Message(imagePath, caption, type, timestamp, true);
                } else {
                    // 创建只有图片路径的消息对象
                    message = new Message(imagePath, type, timestamp, true);
                }
                
                messageList.add(message);
                addMessageToView(message);
                // Image entries skip the text handling below, so they are never split by line or
                // shown as text.
                continue;
            }

            if (type == Message.TYPE_RECEIVE) {
                // 过滤掉标签后按换行拆分AI回复
                List<String> messages = splitAIMessage(removeTags(content));
                for (String msgContent : messages) {
                    // Blank fragments are dropped here, so content that is only "" adds no bubble.
                    if (!msgContent.isEmpty()) {
                        Message message = new Message(msgContent, type, timestamp);
                        messageList.add(message);
                        // 添加消息到视图
                        addMessageToView(message);
                    }
                }
            } else {
                // 应用removeTags方法，过滤掉[记忆]标签
                String displayContent = removeTags(content);
                Message message = new Message(displayContent, type, timestamp);
                messageList.add(message);
                // 添加消息到视图
                addMessageToView(message);
            }
        }
        
        // 加载完成后隐藏加载窗口
        hideLoadingDialog();
    }

    /**
     * 处理AI消息，按换行符拆分，并去除末尾的逗号或句号
     * @param content AI消息内容
     * @return 拆分后的消息列表
     */
    private List<String> splitAIMessage(String content) {
        List<String> messages = new ArrayList<>();
        // Null or empty input comes back as a one-element list holding that same value.
        if (content == null || content.isEmpty()) {
            messages.add(content);
            return messages;
        }
        
        StringBuilder currentMessage = new StringBuilder();
        
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            
            // Each "\n", "\r" or "\r\n" ends a line, and blank lines add nothing. For example,
            // "你好，\r\n再见。" becomes ["你好", "再见"].
            if (c == '\n' || c == '\r') {
                // 遇到换行符，将当前内容作为一条消息
                String msg = currentMessage.toString().trim();
                if (!msg.isEmpty()) {
                    // Only one trailing full-width comma or full stop is cut, then the text is
                    // trimmed again. "好。。" becomes "好。", and a line that was only "。" is dropped.
                    if (msg.endsWith("，") || msg.endsWith("。")) {
                        msg = msg.substring(0, msg.length() - 1).trim();
                    }
                    if (!msg.isEmpty()) {
                        messages.add(msg);
                    }
                }
                currentMessage.setLength(0); // 清空当前消息
                
                // Consumes the "\n" of a CRLF pair so the pair counts as one break.
                if (c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                continue;
            }
            
            currentMessage.append(c);
        }
        
        // Flushes the last line, which has no break after it.
        String msg = currentMessage.toString().trim();
        if (!msg.isEmpty()) {
            if (msg.endsWith("，") || msg.endsWith("。")) {
                msg = msg.substring(0, msg.length() - 1).trim();
            }
            if (!msg.isEmpty()) {
                messages.add(msg);
            }
        }
        
        // When every line was dropped, the original content is returned instead. For example, "。"
        // alone yields ["。"], which the caller still shows.
        if (messages.isEmpty()) {
            messages.add(content);
        }
        
        return messages;
    }
    
    /**
     * 去除消息中的标签，保留标签之后的内容
     * @param text 原始消息文本
     * @return 去除标签后的消息文本
     */
    private String removeTags(String text) {
        if (text == null) return null;
        
        // 检查并去除标签，支持带空格和不带空格两种格式
        // 先检查带空格的[记忆]标签
        if (text.contains(",[记忆] ")) {
            int memoryTagIndex = text.indexOf(",[记忆] ");
            text = text.substring(memoryTagIndex + ",[记忆] ".length());
        }
        // 再检查不带空格的[记忆]标签
        else if (text.contains(",[记忆]")) {
            int memoryTagIndex = text.indexOf(",[记忆]");
            text = text.substring(memoryTagIndex + ",[记忆]".length());
        }
        // 先检查带空格的标签
        else if (text.contains(",[新消息] ")) {
            int newMessageTagIndex = text.indexOf(",[新消息] ");
            text = text.substring(newMessageTagIndex + ",[新消息] ".length());
        }
        // 再检查不带空格的标签
        else if (text.contains(",[新消息]")) {
            int newMessageTagIndex = text.indexOf(",[新消息]");
            text = text.substring(newMessageTagIndex + ",[新消息]".length());
        }
        // 检查开头的标签
        else if (text.startsWith("[记忆] ")) {
            text = text.substring("[记忆] ".length());
        }
        else if (text.startsWith("[记忆]")) {
            text = text.substring("[记忆]".length());
        }
        else if (text.startsWith("[新消息] ")) {
            text = text.substring("[新消息] ".length());
        }
        else if (text.startsWith("[新消息]")) {
            text = text.substring("[新消息]".length());
        }
        
        // 去除其他可能的标签内容
        if (text.startsWith("[IMAGE_PROMPT]")) {
            text = text.substring("[IMAGE_PROMPT]".length());
        }
        
        return text;
    }
    
    /**
     * 将位图转换为圆角位图
     * @param bitmap 原始位图
     * @param radius 圆角半径
     * @return 圆角位图
     */
    private android.graphics.Bitmap getRoundedBitmap(android.graphics.Bitmap bitmap, int radius) {
        // An ARGB_8888 output of the same size allows the corners to be transparent.
        android.graphics.Bitmap output = android.graphics.Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        final int color = 0xff424242;
        final android.graphics.Paint paint = new android.graphics.Paint();
        final android.graphics.Rect rect = new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final android.graphics.RectF rectF = new android.graphics.RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque rounded rectangle acts as a mask. Its grey colour does not matter; only its
        // full alpha does.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // With SRC_IN, the source bitmap is kept only where the mask was painted, so pixels
        // outside the rounded corners stay transparent. The radius is in bitmap pixels.
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    
    private void addMessageToView(Message message) {
        LinearLayout messageLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins here and in the bubbles are raw pixels, not dp.
        params.setMargins(0, 8, 0, 8);
        messageLayout.setLayoutParams(params);
        messageLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        // Received rows put the bubble on the left. Sent rows first add a zero-width spacer with
        // weight 1, which takes the spare width and pushes the bubble to the right edge.
        if (message.getType() == Message.TYPE_RECEIVE) {
            addBubbleToLayout(messageLayout, message, false);
        } else {
            // 添加占位空间将消息推到右侧
            View spacer = new View(this);
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                    0,
                    0,
                    1.0f);
            spacer.setLayoutParams(spacerParams);
            messageLayout.addView(spacer);
            addBubbleToLayout(messageLayout, message, true);
        }
        
        // 添加到聊天容器
        chatContainer.addView(messageLayout);
        
        // 滚动到底部
        scrollView.post(() -> scrollView.smoothScrollTo(0, chatContainer.getHeight()));
    }
    
    private void addBubbleToLayout(LinearLayout layout, Message message, boolean isUser) {
        // 创建消息气泡布局
        LinearLayout bubbleLayout = new LinearLayout(this);
        bubbleLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 16 px margin sits on the outer edge, on the right for user bubbles and on the left
        // for others.
        if (isUser) {
            bubbleParams.setMargins(0, 0, 16, 0);
        } else {
            bubbleParams.setMargins(16, 0, 0, 0);
        }
        bubbleLayout.setLayoutParams(bubbleParams);
        
        // 检查是否是图片消息
        if (message.getImagePath() != null && !message.getImagePath().isEmpty()) {
            // 创建图片视图
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            
            // 调整图片最大宽度为屏幕宽度的75%
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Caps the image at 75% of the screen width and 40% of the screen height; for example,
            // a 1080 × 2400 px screen gives 810 × 960.
            int maxWidth = (int) (screenWidth * 0.75);
            imageView.setMaxWidth(maxWidth);
            
            // 调整图片最大高度为屏幕高度的40%
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int maxHeight = (int) (screenHeight * 0.4);
            imageView.setMaxHeight(maxHeight);
            
            // 添加背景和圆角效果
            imageView.setBackgroundResource(R.drawable.image_with_shadow);
            imageView.setPadding(8, 8, 8, 8);
            // Clips the image to the outline of the image_with_shadow background.
            imageView.setClipToOutline(true);
            
            // 设置图片点击事件
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 启动ImageViewerActivity查看大图
                    Intent intent = new Intent(AllChatHistoryActivity.this, ImageViewerActivity.class);
                    // The viewer receives only the file path, under the "image_path" key.
                    intent.putExtra("image_path", message.getImagePath());
                    startActivity(intent);
                }
            });
            
            // 加载图片
            File imageFile = new File(message.getImagePath());
            // A missing file or a failed decode leaves the ImageView empty, but it is still added
            // and still opens the viewer.
            if (imageFile.exists()) {
                android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    // 添加圆角效果
                    android.graphics.Bitmap roundedBitmap = getRoundedBitmap(bitmap, 16);
                    imageView.setImageBitmap(roundedBitmap);
                }
            }
            
            // 设置图片布局参数
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(0, 4, 0, 4);
            imageView.setLayoutParams(imageParams);
            bubbleLayout.addView(imageView);
            
            // 检查是否有图片描述，如果有则显示描述
            if (message.getImageCaption() != null && !message.getImageCaption().isEmpty()) {
                TextView captionTextView = new TextView(this);
                captionTextView.setText(message.getImageCaption());
                captionTextView.setTextSize(14);
                captionTextView.setPadding(8, 8, 8, 8);
                
                // 设置文本颜色
                if (isUser) {
                    captionTextView.setTextColor(Color.WHITE);
                } else {
                    TypedValue textColorValue = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColorValue, true);
                    int textColor = getResources().getColor(textColorValue.resourceId, getTheme());
                    captionTextView.setTextColor(textColor);
                }
                
                bubbleLayout.addView(captionTextView);
            }
        } else {
            // 创建文本视图
            TextView messageTextView = new TextView(this);
            // 应用Emoji处理
            messageTextView.setText(EmojiHelper.process(message.getContent()));
            messageTextView.setTextSize(16);
            messageTextView.setPadding(18, 14, 18, 14);
            
            // 设置气泡最大宽度，避免占满整个屏幕
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int maxWidth = (int) (screenWidth * 0.75);
            messageTextView.setMaxWidth(maxWidth);
            
            // 设置行间距
            messageTextView.setLineSpacing(4, 1.2f);
            
            // 设置气泡背景
            if (isUser) {
                // 用户消息气泡
                messageTextView.setBackgroundResource(R.drawable.message_bubble_send);
                messageTextView.setTextColor(Color.WHITE);
            } else {
                // AI消息气泡
                messageTextView.setBackgroundResource(R.drawable.message_bubble_receive);
                // 根据当前主题设置文本颜色
                TypedValue textColorValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, textColorValue, true);
                int textColor = getResources().getColor(textColorValue.resourceId, getTheme());
                messageTextView.setTextColor(textColor);
            }
            
            bubbleLayout.addView(messageTextView);
        }
        
        // 添加到消息布局
        layout.addView(bubbleLayout);
    }
}
