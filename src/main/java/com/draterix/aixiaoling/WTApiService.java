/*
 * Sends chat questions to a remote completion endpoint and keeps a local JSON chat log that the
 * rest of the app reads and edits. Each request combines persona settings, the recent text history
 * and the new question. It is serialized with Gson, AES-CBC encrypted with an HMAC tag, and posted
 * on a new thread. The reply is verified, decrypted, stripped of leading tags, appended to history
 * and reported through the callback. The in-memory chatHistory list is the shared state: after
 * construction, each change happens inside a method or block synchronized on this instance and is
 * followed by a full rewrite of the history file, which the backup routines then copy.
 */
package com.draterix.aixiaoling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The constructor does file I/O and creates a Handler on the calling thread, so an instance must
 * be built on a thread that has a Looper, such as the main thread.
 */
public class WTApiService implements ApiService {
    private static final String TAG = "WTApiService";
    /**
     * Every chat request is a POST to this endpoint with an encrypted plain-text body.
     */
    private static final String API_URL = "https://chat.aiservice.example/v3/chat/completions/index.php";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");
    /**
     * Only consulted when logging the reply, where true keeps the body out of the log; requests
     * are encrypted whatever its value.
     */
    private static final boolean USE_ENCRYPTION = true;
    /**
     * Its UTF-8 bytes serve both as the AES key and as the HMAC-SHA256 key, so the server must
     * hold the same bytes; AES accepts only 16, 24 or 32 byte keys.
     */
    private static final String ENCRYPTION_KEY = "REPLACE_WITH_32_BYTE_SECRET_KEY!";
    private static final String BACKUP_DIR_NAME = "chat_backups";
    private static final String AUTO_BACKUP_ENABLED_KEY = "auto_backup_enabled";
    /**
     * A stored reply triggers a copy when userMessageCount is a multiple of this. At 10 it copies,
     * at 11 it does not, and a count of 0 also copies.
     */
    private static final int BACKUP_FREQUENCY = 5;
    /**
     * 3,600,000 ms, used both as the timer period and as the minimum gap the hourly check requires
     * since lastBackupTime.
     */
    private static final long HOURLY_BACKUP_INTERVAL = 60 * 60 * 1000;
    /**
     * The window is taken over all entries before image entries are filtered out, so fewer than
     * this many may reach the request.
     */
    private static final int RECENT_MESSAGES_LIMIT = 100;

    private OkHttpClient client;
    private Gson gson;
    private Context context;
    private NotificationHelper notificationHelper;
    private LoginPreferences loginPreferences;
    private SharedPreferences sharedPreferences;
    private File chatHistoryFile;
    private List<MessageItem> chatHistory;
    /**
     * Recounted from the loaded history at start-up and increased for each stored user text or
     * user image entry; deletions and history replacement leave it unchanged.
     */
    private int userMessageCount = 0;
    /**
     * Set at construction and advanced only by the hourly check; message-count backups do not
     * touch it.
     */
    private long lastBackupTime = 0;

    private Handler backupHandler;
    private Runnable backupRunnable;

    /**
     * Reads the persona preferences on every call, so edits take effect with the next request. A
     * gender of 0 selects the female label and any other int the male one. An empty name falls
     * back to a fixed default. Empty age, personality or user-info values drop their lines
     * entirely. The result always holds at least the header, name and gender lines.
     */
    private String buildSystemPrompt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int gender = prefs.getInt("ai_gender", 0);
        String name = prefs.getString("ai_girlfriend_name", "");
        String age = prefs.getString("ai_girlfriend_age", "");
        String personality = prefs.getString("ai_girlfriend_personality", "");
        String userCognition = prefs.getString("ai_girlfriend_user_cognition", "");

        if (name.isEmpty()) {
            name = "小零";
        }

        StringBuilder prompt = new StringBuilder();
        prompt.append("### AI身份信息 ###\n");
        prompt.append("你的名字是：").append(name).append("\n");
        prompt.append("你的性别是：").append(gender == 0 ? "女性" : "男性").append("\n");

        if (!age.isEmpty()) {
            prompt.append("你的年龄是：").append(age).append("岁\n");
        }

        if (!personality.isEmpty()) {
            prompt.append("你的设定：").append(personality).append("\n");
        }

        if (!userCognition.isEmpty()) {
            prompt.append("关于用户的信息：").append(userCognition).append("\n");
        }

        return prompt.toString();
    }

    /**
     * Order matters here: the file path must be set before loading, and the history must be loaded
     * before initAutoBackup counts its user entries. The 300 s read timeout bounds how long one
     * blocking completion call may wait.
     */
    public WTApiService(Context context) {
        this.context = context;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build();
        this.gson = new Gson();
        this.chatHistory = new ArrayList<>();
        this.notificationHelper = new NotificationHelper(context);
        this.loginPreferences = new LoginPreferences(context);
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        initChatHistoryFile();
        this.chatHistory = loadChatHistory();
        initAutoBackup();
    }

    /**
     * onStreamUpdate has an empty default, so implementers need only supply the success and
     * failure methods.
     */
    public interface Callback {
        void onSuccess(String response);
        void onFailure(String error);
        default void onStreamUpdate(String partialResponse) {}
    }

    /**
     * Gson writes these fields by name into the JSON that encrypt turns into the request body.
     */
    private static class RequestData {
        String id;
        String question;
        float temperature;
    }

    /**
     * code 1 together with non-null data counts as success; otherwise msg is passed to onFailure
     * as the error text.
     */
    private static class ApiResponse {
        int code;
        String msg;
        ResponseData data;
    }

    private static class ResponseData {
        String answer;
    }

    /**
     * The persisted entry shape. time uses the minute format "yyyy-MM-dd-HH:mm". content may carry
     * the prefixes [IMAGE_PATH] or [IMAGE_PROMPT], or the reply tags that removeTags strips for
     * display.
     */
    public static class MessageItem implements ApiService.MessageItem {
        String role;
        String content;
        String time;

        /**
         * Stamps the entry with the current time to the minute.
         */
        MessageItem(String role, String content) {
            this.role = role;
            this.content = content;
            this.time = formatCurrentTime();
        }

        MessageItem(String role, String content, String time) {
            this.role = role;
            this.content = content;
            this.time = time;
        }

        public String getRole() { return role; }
        public String getContent() { return content; }
        public String getTime() { return time; }
    }

    /**
     * Layout of older history files, in which time is an epoch value in milliseconds; used only by
     * the fallback parse in loadChatHistory.
     */
    private static class OldMessageItem {
        String role;
        String content;
        long time;
    }

    /**
     * The first check runs one hour after construction. The runnable reposts itself after every
     * check, so checks recur hourly on the constructing thread's Looper.
     */
    private void initAutoBackup() {
        countUserMessages();
        lastBackupTime = System.currentTimeMillis();

        backupHandler = new Handler();
        backupRunnable = new Runnable() {
            @Override
            public void run() {
                checkAndPerformHourlyBackup();
                backupHandler.postDelayed(this, HOURLY_BACKUP_INTERVAL);
            }
        };

        backupHandler.postDelayed(backupRunnable, HOURLY_BACKUP_INTERVAL);
    }

    /**
     * Counts entries whose role is "user", including user image entries, so the message-count
     * backup continues from the stored history.
     */
    private void countUserMessages() {
        userMessageCount = 0;
        for (MessageItem item : chatHistory) {
            if (item.role.equals("user")) {
                userMessageCount++;
            }
        }
        Log.d(TAG, "Counted " + userMessageCount + " user messages in chat history");
    }

    /**
     * Records the question in history before the reply arrives.
     */
    public void sendMessage(String question, ApiService.Callback callback) {
        sendMessage(question, callback, true);
    }

    public void saveImageMessage(String imagePath) {
        saveImageMessage(imagePath, null, "user");
    }

    public void saveImageMessage(String imagePath, String description) {
        saveImageMessage(imagePath, description, "user");
    }

    /**
     * Builds content as "[IMAGE_PATH]" plus the path, optionally followed by "||[CAPTION]" and the
     * description. For example, a path /a.jpg with description cat becomes
     * "[IMAGE_PATH]/a.jpg||[CAPTION]cat". getRecentMessages skips such entries, so images are
     * never sent as context. Only the role "user" advances the backup count.
     */
    public synchronized void saveImageMessage(String imagePath, String description, String role) {
        String content = "[IMAGE_PATH]" + imagePath;
        if (description != null && !description.isEmpty()) {
            content += "||[CAPTION]" + description;
        }

        MessageItem item = new MessageItem(role, content);
        chatHistory.add(item);

        if (role.equals("user")) {
            userMessageCount++;
        }

        saveChatHistory();
    }

    /**
     * Searches newest first and prefixes only the latest user entry whose content equals the
     * prompt exactly. The prefix keeps it out of future request context. With no match, nothing is
     * written.
     */
    public synchronized void markImageGenerationPrompt(String prompt) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            MessageItem item = chatHistory.get(i);
            if (item.role.equals("user") && item.content.equals(prompt)) {
                item.content = "[IMAGE_PROMPT]" + item.content;
                saveChatHistory();
                break;
            }
        }
    }

    /**
     * The whole exchange runs on a new thread, so both callback methods fire on that background
     * thread, never on the caller's. The question is stored before the request executes, so it
     * stays in history even if the request later fails.
     */
    public void sendMessage(String question, ApiService.Callback callback, boolean addToHistory) {
        new Thread(() -> {
            try {
                String id = loginPreferences.getUserId();
                // A missing login ends the call before anything is stored or sent.
                if (id.isEmpty()) {
                    callback.onFailure("用户未登录");
                    return;
                }

                // The context is built before the question is added to history. Doing it
                // afterwards would include the question twice: once among the recent messages and
                // once as the final line.
                String fullQuestion = buildFullQuestion(question);
                RequestData data = new RequestData();
                data.id = id;
                data.question = fullQuestion;
                // Falls back to 1.0 when the user has never set a temperature.
                data.temperature = sharedPreferences.getFloat("ai_temperature", 1.0f);

                Request.Builder builder = new Request.Builder().url(API_URL);
                // The body is the Base64 text from encrypt; the header tells the server it is
                // encrypted.
                RequestBody body = RequestBody.create(encrypt(data), TEXT);
                builder.addHeader("Content-Type", "text/plain");
                builder.addHeader("X-Encrypted", "true");

                if (addToHistory) {
                    synchronized (this) {
                        chatHistory.add(new MessageItem("user", question));
                        userMessageCount++;
                        saveChatHistory();
                    }
                }

                Request request = builder.post(body).build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Log.d(TAG, "API Response: " + (USE_ENCRYPTION ? "Encrypted" : responseBody));

                    String encryptedHeader = response.header("X-Encrypted");
                    ApiResponse apiResponse;
                    
                    // A header of "true" or no header at all means decrypt. Any other value is
                    // taken as plain JSON if the body starts with "{"; otherwise the raw body
                    // becomes the error. Bad Base64, a short body, an HMAC mismatch or bad padding
                    // all throw into the catch below.
                    try {
                        if ("true".equals(encryptedHeader)) {
                            // 加密响应
                            apiResponse = decrypt(responseBody, ApiResponse.class);
                        } else if (encryptedHeader == null) {
                            // 没有加密头，尝试解密
                            apiResponse = decrypt(responseBody, ApiResponse.class);
                        } else {
                            // 未加密响应
                            if (responseBody.trim().startsWith("{")) {
                                apiResponse = gson.fromJson(responseBody, ApiResponse.class);
                            } else {
                                callback.onFailure("Server error: " + responseBody);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // 解析失败，按服务器错误处理
                        if (responseBody.trim().isEmpty()) {
                            callback.onFailure("Empty response from server");
                        } else {
                            callback.onFailure("Server error: " + responseBody);
                        }
                        return;
                    }

                    // Any other code, or missing data, goes to onFailure, where msg may itself be
                    // null.
                    if (apiResponse != null && apiResponse.code == 1 && apiResponse.data != null) {
                        String answer = apiResponse.data.answer;

                        // Answers containing the "[描述词]" marker go only to the callback. They are
                        // not stored, do not trigger a backup and raise no notification.
                        if (!answer.contains("[描述词]")) {
                            String processedAnswer = answer;

                            // Strips at most one leading "[记忆] " and then one "[新消息] ", in that
                            // order. "[记忆] [新消息] hi" becomes "hi", while "[新消息] [记忆] hi" becomes
                            // "[记忆] hi".
                            if (processedAnswer.startsWith("[记忆] ")) {
                                processedAnswer = processedAnswer.substring("[记忆] ".length());
                            }
                            if (processedAnswer.startsWith("[新消息] ")) {
                                processedAnswer = processedAnswer.substring("[新消息] ".length());
                            }

                            synchronized (this) {
                                chatHistory.add(new MessageItem("assistant", processedAnswer));
                                saveChatHistory();
                            }

                            // Runs after the save, so a copy made now already contains this reply.
                            checkAndPerformMessageCountBackup();
                            
                            // 只发送普通消息通知
                            notificationHelper.sendMessageNotification(processedAnswer);
                        }

                        // The callback gets the answer as received, tags included; only the stored
                        // and notified text is stripped.
                        callback.onSuccess(answer);
                    } else {
                        callback.onFailure(apiResponse != null ? apiResponse.msg : "Unknown error");
                    }
                } else {
                    // Closes the unread body of a failed response before reporting its HTTP
                    // status.
                    response.close();
                    callback.onFailure("Request failed: " + response.code());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending message: " + e.getMessage());
                callback.onFailure("Error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Lays out the system prompt, a blank line, each recent entry's content on its own line
     * without role labels, then the current question. For example, history "hi", "hello" and
     * question "how?" give the prompt lines, an empty line, then "hi", "hello" and "how?".
     */
    private String buildFullQuestion(String currentQuestion) {
        StringBuilder fullQuestion = new StringBuilder();

        String systemPrompt = buildSystemPrompt();
        if (!systemPrompt.isEmpty()) {
            fullQuestion.append(systemPrompt + "\n");
        }

        List<MessageItem> recentMessages = getRecentMessages();
        for (MessageItem item : recentMessages) {
            fullQuestion.append(item.content).append("\n");
        }
        fullQuestion.append(currentQuestion);
        
        return fullQuestion.toString();
    }

    /**
     * Takes the last 100 entries first and then drops image entries. A window of 100 that holds 3
     * image entries yields 97 items.
     */
    private synchronized List<MessageItem> getRecentMessages() {
        List<MessageItem> recentMessages = new ArrayList<>();
        if (!chatHistory.isEmpty()) {
            int startIndex = Math.max(0, chatHistory.size() - RECENT_MESSAGES_LIMIT);
            for (int i = startIndex; i < chatHistory.size(); i++) {
                MessageItem item = chatHistory.get(i);
                if (!item.content.startsWith("[IMAGE_PATH]") && !item.content.startsWith("[IMAGE_PROMPT]")) {
                    recentMessages.add(item);
                }
            }
        }
        return recentMessages;
    }

    /**
     * The file lives in app-specific external storage; the folder is created on first use.
     */
    private void initChatHistoryFile() {
        File dir = new File(context.getExternalFilesDir(null), "aixiaoling_chat");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        chatHistoryFile = new File(dir, "chat_history.json");
    }

    /**
     * A missing file yields an empty list. Lines are concatenated without separators, which keeps
     * JSON intact because Gson escapes newlines inside strings. If reading fails or both parses
     * fail, an empty list is returned, and the next save writes only what is added afterwards.
     */
    private List<MessageItem> loadChatHistory() {
        List<MessageItem> history = new ArrayList<>();
        if (!chatHistoryFile.exists()) {
            return history;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(chatHistoryFile), "UTF-8"))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            String json = builder.toString();

            try {
                Type type = new TypeToken<ArrayList<MessageItem>>(){}.getType();
                history = gson.fromJson(json, type);
                if (history == null) {
                    history = new ArrayList<>();
                }
                // Gson also reads old numeric times into the String field; they are converted here.
                for (MessageItem item : history) {
                    // An all-digit time such as "1700000000000" is treated as epoch milliseconds
                    // and rewritten in the minute format of the default time zone.
                    if (item.time != null && item.time.matches("\\d+")) {
                        item.time = formatTimestampToStandard(Long.parseLong(item.time));
                    }
                }
            } catch (Exception e1) {
                // 旧格式：time 为毫秒时间戳
                Type type = new TypeToken<ArrayList<OldMessageItem>>(){}.getType();
                // Reached only when the first parse threw, so history is still the empty list
                // created above and can take the converted entries.
                List<OldMessageItem> oldHistory = gson.fromJson(json, type);
                if (oldHistory != null) {
                    for (OldMessageItem oldItem : oldHistory) {
                        String timeStr = formatTimestampToStandard(oldItem.time);
                        history.add(new MessageItem(oldItem.role, oldItem.content, timeStr));
                    }
                } else {
                    history = new ArrayList<>();
                }
            }

            Log.d(TAG, "Loaded chat history: " + history.size() + " messages");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error loading chat history: " + e.getMessage());
            history = new ArrayList<>();
        }
        return history;
    }

    /**
     * Keeps only minute precision in the device's default time zone; seconds are dropped.
     */
    private String formatTimestampToStandard(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * Rewrites the whole file from the in-memory list on every call. Locking on this instance
     * keeps concurrent writers from interleaving. A write error is only logged, and the in-memory
     * list stays as it is.
     */
    private synchronized void saveChatHistory() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(chatHistoryFile), "UTF-8")) {
            gson.toJson(chatHistory, writer);
            Log.d(TAG, "Saved chat history: " + chatHistory.size() + " messages");
        } catch (IOException e) {
            Log.e(TAG, "Error saving chat history: " + e.getMessage());
        }
    }

    /**
     * An unset preference counts as enabled. This runs on the sendMessage worker thread and reads
     * userMessageCount outside the lock.
     */
    private void checkAndPerformMessageCountBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoBackupEnabled = prefs.getBoolean(AUTO_BACKUP_ENABLED_KEY, true);

        if (!autoBackupEnabled) {
            return;
        }

        if (userMessageCount % BACKUP_FREQUENCY == 0) {
            performAutoBackup();
        }
    }

    /**
     * Runs on the Handler's thread. A backup happens only when at least HOURLY_BACKUP_INTERVAL has
     * passed since lastBackupTime, and the mark then moves to now.
     */
    private void checkAndPerformHourlyBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoBackupEnabled = prefs.getBoolean(AUTO_BACKUP_ENABLED_KEY, true);

        if (!autoBackupEnabled) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackupTime >= HOURLY_BACKUP_INTERVAL) {
            performAutoBackup();
            lastBackupTime = currentTime;
        }
    }

    /**
     * Always overwrites the same backup file, so only the latest copy is kept. Copy failures are
     * logged and not rethrown.
     */
    private void performAutoBackup() {
        try {
            File backupDir = new File(context.getExternalFilesDir(null), BACKUP_DIR_NAME);
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }

            File backupFile = new File(backupDir, "chat_history_backup.json");
            copyFile(chatHistoryFile, backupFile);

            Log.d(TAG, "Auto backup completed: " + backupFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Error performing auto backup: " + e.getMessage());
        }
    }

    /**
     * A missing source returns without throwing, so performAutoBackup still logs completion. The
     * loop ends when read returns -1 at end of file.
     */
    private void copyFile(File source, File destination) throws IOException {
        if (!source.exists()) {
            Log.w(TAG, "Source file does not exist: " + source.getAbsolutePath());
            return;
        }

        File destDir = destination.getParentFile();
        if (destDir != null && !destDir.exists()) {
            destDir.mkdirs();
        }

        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int bytes;
            long totalBytes = 0;
            while ((bytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytes);
                totalBytes += bytes;
            }
            out.flush();

            Log.d(TAG, "Copied " + totalBytes + " bytes from " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
        }
    }

    /**
     * Returns fresh copies of the last 200 entries with tags removed, so callers cannot change
     * stored items. With 250 entries it copies indices 50 to 249.
     */
    public synchronized List<?> getChatHistory() {
        int startIndex = Math.max(0, chatHistory.size() - 200);
        List<MessageItem> result = new ArrayList<>();
        for (int i = startIndex; i < chatHistory.size(); i++) {
            MessageItem original = chatHistory.get(i);
            MessageItem cleanItem = new MessageItem(
                    original.role,
                    removeTags(original.content),
                    original.time
            );
            result.add(cleanItem);
        }
        return result;
    }

    /**
     * Same as getChatHistory with a caller-chosen window. A limit of 0 or less gives an empty
     * list, because the start index reaches or passes the size.
     */
    public synchronized List<MessageItem> getChatHistoryWithLimit(int limit) {
        int startIndex = Math.max(0, chatHistory.size() - limit);
        List<MessageItem> result = new ArrayList<>();
        for (int i = startIndex; i < chatHistory.size(); i++) {
            MessageItem original = chatHistory.get(i);
            MessageItem cleanItem = new MessageItem(
                    original.role,
                    removeTags(original.content),
                    original.time
            );
            result.add(cleanItem);
        }
        return result;
    }

    /**
     * offset counts back from the newest entry. With 100 entries, offset 20 and limit 30, it
     * copies indices 50 to 79. An offset larger than the size gives an empty list. offset must be
     * 0 or more, since a negative one pushes endIndex past the list and get throws.
     */
    public synchronized List<MessageItem> getChatHistorySegment(int offset, int limit) {
        List<MessageItem> result = new ArrayList<>();
        int endIndex = chatHistory.size() - offset;
        int startIndex = Math.max(0, endIndex - limit);
        for (int i = startIndex; i < endIndex; i++) {
            MessageItem original = chatHistory.get(i);
            MessageItem cleanItem = new MessageItem(
                    original.role,
                    removeTags(original.content),
                    original.time
            );
            result.add(cleanItem);
        }
        return result;
    }

    @Override
    public synchronized List<?> getChatHistoryRange(int fromIndex, int toIndex) {
        List<MessageItem> result = new ArrayList<>();
        int size = chatHistory.size();
        int startIndex = Math.max(0, fromIndex);
        int endIndex = Math.min(size, toIndex);
        for (int i = startIndex; i < endIndex; i++) {
            MessageItem original = chatHistory.get(i);
            MessageItem cleanItem = new MessageItem(
                    original.role,
                    removeTags(original.content),
                    original.time
            );
            result.add(cleanItem);
        }
        return result;
    }

    @Override
    public synchronized int getChatHistorySize() {
        return chatHistory.size();
    }

    @Override
    public synchronized List<?> getAllChatHistory() {
        List<MessageItem> result = new ArrayList<>();
        for (MessageItem original : chatHistory) {
            MessageItem cleanItem = new MessageItem(
                    original.role,
                    removeTags(original.content),
                    original.time
            );
            result.add(cleanItem);
        }
        return result;
    }

    // 去掉 [记忆] / [新消息] 标签，标签前以逗号分隔的内容一并去掉
    private String removeTags(String content) {
        if (content == null) return null;

        // Only the first occurrence counts. "abc,[记忆] hi" becomes "hi". Spaced forms are tried
        // before bare ones, so the space after a tag is removed too rather than left at the front.
        if (content.contains(",[记忆] ")) {
            return content.substring(content.indexOf(",[记忆] ") + ",[记忆] ".length());
        }
        if (content.contains(",[记忆]")) {
            return content.substring(content.indexOf(",[记忆]") + ",[记忆]".length());
        }
        if (content.contains(",[新消息] ")) {
            return content.substring(content.indexOf(",[新消息] ") + ",[新消息] ".length());
        }
        if (content.contains(",[新消息]")) {
            return content.substring(content.indexOf(",[新消息]") + ",[新消息]".length());
        }

        // At most one tag is removed per call. "[记忆] [新消息] x" becomes "[新消息] x".
        if (content.startsWith("[记忆] ")) {
            return content.substring("[记忆] ".length());
        }
        if (content.startsWith("[记忆]")) {
            return content.substring("[记忆]".length());
        }
        if (content.startsWith("[新消息] ")) {
            return content.substring("[新消息] ".length());
        }
        if (content.startsWith("[新消息]")) {
            return content.substring("[新消息]".length());
        }

        return content;
    }

    /**
     * Turns a minute-format time into a labelled form with seconds, which are always 00 because
     * the input has none. If parsing fails, it returns the current time in the same labelled form.
     */
    private String formatTimestamp(String timestamp) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(timestamp);
            if (date != null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error formatting time string: " + e.getMessage());
        }
        return new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date());
    }

    /**
     * Replaces the whole list with copies of any ApiService.MessageItem elements; other objects
     * are dropped. userMessageCount is not recounted here.
     */
    public synchronized void updateChatHistory(List<?> newHistory) {
        chatHistory.clear();
        for (Object item : newHistory) {
            if (item instanceof ApiService.MessageItem) {
                ApiService.MessageItem apiItem = (ApiService.MessageItem) item;
                chatHistory.add(new MessageItem(
                    apiItem.getRole(),
                    apiItem.getContent(),
                    apiItem.getTime()
                ));
            } else if (item instanceof MessageItem) {
                MessageItem localItem = (MessageItem) item;
                chatHistory.add(new MessageItem(
                    localItem.role,
                    localItem.content,
                    localItem.time
                ));
            }
        }
        saveChatHistory();
    }

    /**
     * Removes every entry of any role whose content equals the argument exactly, and saves even
     * when nothing matched.
     */
    public synchronized void deleteMessage(String content) {
        chatHistory.removeIf(item -> item.content.equals(content));
        saveChatHistory();
    }

    /**
     * Edits only the newest assistant entry containing the segment. All its occurrences are
     * removed and the result is trimmed: "Hi. Bye." minus "Bye." leaves "Hi.", and an entry left
     * empty is deleted.
     */
    public synchronized void removeTextSegmentFromHistory(String segment) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            MessageItem item = chatHistory.get(i);
            if (item.role.equals("assistant") && item.content.contains(segment)) {
                String cleanedContent = item.content.replace(segment, "").trim();
                if (!cleanedContent.isEmpty()) {
                    item.content = cleanedContent;
                } else {
                    chatHistory.remove(i);
                }
                saveChatHistory();
                break;
            }
        }
    }

    /**
     * Matches the newest entry of any role whose content contains the argument. With the flag, it
     * widens over neighbouring assistant entries and also removes the user entry just before them.
     * [u1,a1,a2,u2,a3] matching a2 removes a2 and a1, then u1, leaving [u2,a3]. Without the flag,
     * it removes the match and any assistant entries right after it.
     */
    public synchronized void deleteMessageWithReply(String content, boolean includeUserMessage) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            if (chatHistory.get(i).content.contains(content)) {
                if (includeUserMessage) {
                    int startIndex = i;
                    while (startIndex > 0 && chatHistory.get(startIndex - 1).role.equals("assistant")) {
                        startIndex--;
                    }
                    
                    int endIndex = i;
                    while (endIndex < chatHistory.size() - 1 && chatHistory.get(endIndex + 1).role.equals("assistant")) {
                        endIndex++;
                    }
                    
                    // Removes from the high index down so the lower indices still to be removed do
                    // not shift.
                    for (int j = endIndex; j >= startIndex; j--) {
                        chatHistory.remove(j);
                    }
                    
                    if (startIndex > 0 && chatHistory.get(startIndex - 1).role.equals("user")) {
                        chatHistory.remove(startIndex - 1);
                    }
                } else {
                    chatHistory.remove(i);
                    int index = i;
                    while (index < chatHistory.size() && chatHistory.get(index).role.equals("assistant")) {
                        chatHistory.remove(index);
                    }
                }
                saveChatHistory();
                break;
            }
        }
    }

    /**
     * From the newest assistant entry containing the text through the end of the list, every
     * assistant entry is removed while user entries remain. Walking j downwards keeps the indices
     * not yet visited valid.
     */
    public synchronized void deleteAllReplies(String content) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            MessageItem item = chatHistory.get(i);
            if (item.role.equals("assistant") && item.content.contains(content)) {
                for (int j = chatHistory.size() - 1; j >= i; j--) {
                    if (chatHistory.get(j).role.equals("assistant")) {
                        chatHistory.remove(j);
                    }
                }
                saveChatHistory();
                break;
            }
        }
    }

    /**
     * Runs only when auto backup is enabled. The local copy is made on the caller's thread and the
     * upload on a new one.
     */
    public void performManualBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoBackupEnabled = prefs.getBoolean(AUTO_BACKUP_ENABLED_KEY, true);
        
        if (!autoBackupEnabled) {
            return;
        }
        
        performAutoBackup();
        new Thread(this::backupChatHistoryToCloud).start();
    }

    /**
     * Sends the user id and the history file as a multipart form. enqueue returns at once, and the
     * outcome is only logged from OkHttp's callback thread.
     */
    private void backupChatHistoryToCloud() {
        try {
            String id = loginPreferences.getUserId();
            if (id.isEmpty()) {
                Log.w(TAG, "User ID is empty, skipping cloud backup");
                return;
            }

            if (!chatHistoryFile.exists()) {
                Log.w(TAG, "Chat history file does not exist, skipping cloud backup");
                return;
            }

            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", id)
                    .addFormDataPart("chat_history", chatHistoryFile.getName(),
                            RequestBody.create(chatHistoryFile, MediaType.parse("application/json")))
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.aiservice.example/user/chatbackup/index.php")
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Error backing up chat history to cloud: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it.
                        String responseBody = response.body().string();
                        Log.d(TAG, "Cloud backup response: " + responseBody);
                    } else {
                        Log.e(TAG, "Cloud backup failed: " + response.code());
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error backing up chat history to cloud: " + e.getMessage());
        }
    }

    /**
     * Static because the static nested MessageItem constructor calls it and cannot reach instance
     * methods.
     */
    private static String formatCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Reverses the minute format, so seconds are always zero. A null, empty or unparseable string
     * yields the current time instead of throwing.
     */
    public long parseTimeToTimestamp(String time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
            Date date = sdf.parse(time);
            return date != null ? date.getTime() : System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "Error parsing time string: " + e.getMessage());
            return System.currentTimeMillis();
        }
    }

    /**
     * A fresh 16-byte random IV, the AES block size, is drawn for each message, so the same
     * request JSON encrypts differently every time.
     */
    private static byte[] generateIV() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    // 输出格式：Base64(IV[16] + HMAC-SHA256[32] + 密文)
    private static String encrypt(Object data) throws Exception {
        // The HMAC is taken over the ciphertext bytes. A 20-byte JSON pads to 32 ciphertext bytes,
        // giving 16 + 32 + 32 = 80 bytes, which is 108 Base64 characters.
        String json = new Gson().toJson(data);
        byte[] keyBytes = ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        byte[] iv = generateIV();
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));

        Mac hmac256 = Mac.getInstance("HmacSHA256");
        hmac256.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
        byte[] mac = hmac256.doFinal(encrypted);

        byte[] fullData = new byte[16 + 32 + encrypted.length];
        System.arraycopy(iv, 0, fullData, 0, 16);
        System.arraycopy(mac, 0, fullData, 16, 32);
        System.arraycopy(encrypted, 0, fullData, 48, encrypted.length);

        return Base64.encodeToString(fullData, Base64.NO_WRAP);
    }

    /**
     * Splits the decoded bytes into a 16-byte IV, a 32-byte MAC and the remaining ciphertext.
     * Input shorter than 48 bytes throws at the array allocation, and sendMessage treats any throw
     * as a server error.
     */
    private static <T> T decrypt(String encrypted, Class<T> responseType) throws Exception {
        byte[] fullData = Base64.decode(encrypted, Base64.NO_WRAP);
        byte[] iv = new byte[16];
        System.arraycopy(fullData, 0, iv, 0, 16);
        byte[] mac = new byte[32];
        System.arraycopy(fullData, 16, mac, 0, 32);
        byte[] encryptedData = new byte[fullData.length - 48];
        System.arraycopy(fullData, 48, encryptedData, 0, encryptedData.length);

        byte[] keyBytes = ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8);
        Mac hmac256 = Mac.getInstance("HmacSHA256");
        hmac256.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
        byte[] calculatedMac = hmac256.doFinal(encryptedData);

        // The MAC is checked with a constant-time comparison before any decryption; a mismatch
        // throws and the ciphertext is never decrypted.
        if (!MessageDigest.isEqual(mac, calculatedMac)) {
            throw new Exception("HMAC验证失败");
        }

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        byte[] decrypted = cipher.doFinal(encryptedData);
        String json = new String(decrypted, StandardCharsets.UTF_8);
        return new Gson().fromJson(json, responseType);
    }
}
