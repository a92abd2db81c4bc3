/*
 * Keeps a chat conversation in memory and in a JSON file in app-specific external storage, and
 * sends each new user message to a streaming chat-completions endpoint. sendMessage works on its
 * own thread: it builds a request from a system prompt, up to the last 100 filtered history
 * entries and the tagged new message, then stores the user turn, reads the streamed reply and
 * stores the assistant turn. The shared chatHistory list is guarded by this instance's monitor,
 * and each change to it is written back by saveChatHistory. Local backups copy that file on a
 * message count, on an hourly timer or on demand. Read methods hand out copies with the memory and
 * new-message tags removed.
 */
package com.draterix.aixiaoling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DeepSeekApiService implements ApiService {
    private static final String TAG = "DeepSeekApiService";
    private static final String API_URL = "https://api.deepseek.com/chat/completions";
    private static final String DEFAULT_MODEL = "deepseek-v4-flash";
    private static final String KEY_DEEPSEEK_API_KEY = "deepseek_api_key";
    private static final String KEY_DEEPSEEK_MODEL = "deepseek_model";
    private static final String KEY_API_PROVIDER = "api_provider";
    private static final String PROVIDER_DEEPSEEK = "deepseek";
    /**
     * Media type for the chat request body; sendMessage also sets a Content-Type header by hand.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private OkHttpClient client;
    private Gson gson;
    private Context context;
    /**
     * Whole conversation, oldest first. Entries are mutable and are changed in place by
     * markImageGenerationPrompt and removeTextSegmentFromHistory. Image entries are stored as text
     * that starts with "[IMAGE_PATH]" or "[IMAGE_PROMPT]".
     */
    private List<MessageItem> chatHistory;
    private File chatHistoryFile;
    /**
     * Size of the tail of history that getRecentMessages looks at. Filtering happens after
     * slicing, so fewer entries may be sent: with 150 entries, only indices 50 to 149 are
     * examined, and image entries among them are dropped.
     */
    private static final int RECENT_MESSAGES_LIMIT = 100;
    private NotificationHelper notificationHelper;
    private List<MessageItem> systemMessages;
    /**
     * Number of user-role entries. countUserMessages rebuilds it from the loaded history, and
     * sendMessage and saveImageMessage raise it for each stored user turn. The message-count
     * backup reads it modulo BACKUP_FREQUENCY.
     */
    private int userMessageCount = 0;
    /**
     * A backup is taken after a stored assistant reply whenever the user count is a multiple of
     * this, so at counts 5, 10, 15 and so on.
     */
    private static final int BACKUP_FREQUENCY = 5;
    private static final String AUTO_BACKUP_ENABLED_KEY = "auto_backup_enabled";
    private static final String BACKUP_DIR_NAME = "chat_backups";

    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long HOURLY_BACKUP_INTERVAL = 3600000L;
    /**
     * Set at construction and after each hourly backup. Only checkAndPerformHourlyBackup reads it;
     * message-count and manual backups leave it alone.
     */
    private long lastBackupTime = 0L;
    private Handler backupHandler;
    private Runnable backupRunnable;

    /**
     * Order matters here. initChatHistoryFile must set chatHistoryFile before loadChatHistory
     * reads it, and initAutoBackup counts user messages, so it must run after the history is
     * loaded. The 300 s read timeout bounds each wait for data on a long streamed reply.
     */
    public DeepSeekApiService(Context context) {
        this.context = context;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build();
        this.gson = new Gson();
        this.chatHistory = new ArrayList<>();
        this.systemMessages = new ArrayList<>();
        this.notificationHelper = new NotificationHelper(context);
        initChatHistoryFile();
        // Replaces the empty list created above with the persisted history, or with an empty list
        // if there is no file or it can't be read.
        chatHistory = loadChatHistory();
        initAutoBackup();
    }

    /**
     * Builds the persona part of the system message from the default shared preferences. ai_gender
     * 0 selects the female label and any other value the male one. An empty name falls back to a
     * built-in default name. The age, personality and user-info lines appear only when their
     * preference is non-empty. The formatting rules asking for one paragraph per line are always
     * appended, so the result is never empty.
     */
    private String buildSystemPrompt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int aiGender = prefs.getInt("ai_gender", 0);
        String aiName = prefs.getString("ai_girlfriend_name", "");
        String aiAge = prefs.getString("ai_girlfriend_age", "");
        String aiPersonality = prefs.getString("ai_girlfriend_personality", "");
        String userCognition = prefs.getString("ai_girlfriend_user_cognition", "");

        String displayName = aiName.isEmpty() ? "小零" : aiName;

        StringBuilder systemPrompt = new StringBuilder();
        systemPrompt.append("### AI身份信息 ###\n");
        systemPrompt.append("你的名字是：").append(displayName).append("\n");
        systemPrompt.append("你的性别是：").append(aiGender == 0 ? "女性" : "男性").append("\n");
        if (!aiAge.isEmpty()) {
            systemPrompt.append("你的年龄是：").append(aiAge).append("岁\n");
        }
        if (!aiPersonality.isEmpty()) {
            systemPrompt.append("你的设定：").append(aiPersonality).append("\n");
        }
        if (!userCognition.isEmpty()) {
            systemPrompt.append("关于用户的信息：").append(userCognition).append("\n");
        }

        systemPrompt.append("\n### 回复格式要求 ###\n");
        systemPrompt.append("- 请在回复中使用换行符来分隔不同的段落或话题\n");
        systemPrompt.append("- 每个段落或话题应该在不同的行上\n");
        systemPrompt.append("- 这样可以让我的聊天界面显示更加清晰美观\n");

        return systemPrompt.toString();
    }

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so the service must be
     * constructed on a thread that has one, such as the main thread. The first hourly check runs
     * one interval after construction.
     */
    private void initAutoBackup() {
        countUserMessages();
        lastBackupTime = System.currentTimeMillis();
        backupHandler = new Handler();
        backupRunnable = new Runnable() {
            @Override
            public void run() {
                checkAndPerformHourlyBackup();
                // The runnable posts itself again after each check, so the check repeats every
                // interval whether or not a backup happened.
                backupHandler.postDelayed(this, HOURLY_BACKUP_INTERVAL);
            }
        };
        backupHandler.postDelayed(backupRunnable, HOURLY_BACKUP_INTERVAL);
    }

    /**
     * Rebuilds userMessageCount from scratch by matching the exact role "user" across the loaded
     * history.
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

    @Override
    public void sendMessage(String userMessage, ApiService.Callback callback) {
        // The default path stores the user message in history before the reply arrives.
        sendMessage(userMessage, callback, true);
    }

    @Override
    public void saveImageMessage(String imagePath) {
        saveImageMessage(imagePath, null, "user");
    }

    @Override
    public void saveImageMessage(String imagePath, String caption) {
        saveImageMessage(imagePath, caption, "user");
    }

    @Override
    public synchronized void saveImageMessage(String imagePath, String caption, String role) {
        String content;
        if (caption != null && !caption.isEmpty()) {
            content = "[IMAGE_PATH]" + imagePath + "||[CAPTION]" + caption;
        } else {
            content = "[IMAGE_PATH]" + imagePath;
        }
        MessageItem messageItem = new MessageItem(role, content);
        chatHistory.add(messageItem);
        if (role.equals("user")) {
            userMessageCount++;
        }
        saveChatHistory();
    }

    @Override
    public synchronized void markImageGenerationPrompt(String userMessage) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            MessageItem item = chatHistory.get(i);
            if (item.role.equals("user") && item.content.equals(userMessage)) {
                item.content = "[IMAGE_PROMPT]" + item.content;
                saveChatHistory();
                break;
            }
        }
    }

    /**
     * An empty default makes sendMessage fail at once, before anything is stored or sent.
     */
    private String getApiKey() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEEPSEEK_API_KEY, "");
    }

    private String getModel() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEEPSEEK_MODEL, DEFAULT_MODEL);
    }

    @Override
    public void sendMessage(String userMessage, ApiService.Callback callback, boolean saveToHistory) {
        new Thread(() -> {
            try {
                String apiKey = getApiKey();
                if (apiKey.isEmpty()) {
                    callback.onFailure("请先在API设置中配置深度求索的API密钥");
                    return;
                }

                String requestBody = buildRequestBody(userMessage);
                RequestBody body = RequestBody.create(requestBody, JSON);

                // The append, count and save happen together under the instance lock, so they
                // don't interleave with UI-side edits or reads of the list.
                if (saveToHistory) {
                    synchronized (this) {
                        chatHistory.add(new MessageItem("user", userMessage));
                        userMessageCount++;
                        saveChatHistory();
                    }
                }

                Request request = new Request.Builder()
                        .url(API_URL)
                        .addHeader("Authorization", "Bearer " + apiKey)
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();

                // A blocking call, which is allowed here because this is a worker thread.
                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    StringBuilder fullResponse = new StringBuilder();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.body().byteStream()));
                    String line;
                    // Server-sent events: each non-empty line is a JSON chunk, optionally prefixed with "data: "
                    while ((line = reader.readLine()) != null) {
                        if (line.isEmpty()) {
                            continue;
                        }
                        // Removes the six-character "data: " prefix. Lines without it are parsed
                        // as they stand, so a plain non-streamed JSON body also yields content,
                        // and "[DONE]" ends the loop.
                        if (line.startsWith("data: ")) {
                            line = line.substring(6);
                        }
                        if (line.equals("[DONE]")) {
                            break;
                        }
                        // A line that is not valid JSON, such as an SSE comment line, fails to
                        // parse. It is logged and skipped, and reading continues.
                        try {
                            ApiResponse streamResponse = gson.fromJson(line, ApiResponse.class);
                            if (streamResponse != null && streamResponse.choices != null
                                    && !streamResponse.choices.isEmpty()) {
                                Choice choice = streamResponse.choices.get(0);
                                String deltaContent = null;
                                // Only the first choice is used. The streaming delta content is
                                // preferred, and a full message content is used for a non-streamed
                                // response shape.
                                if (choice.delta != null && choice.delta.content != null) {
                                    deltaContent = choice.delta.content;
                                } else if (choice.message != null && choice.message.content != null) {
                                    deltaContent = choice.message.content;
                                }
                                if (deltaContent != null) {
                                    fullResponse.append(deltaContent);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing stream response: " + e.getMessage());
                        }
                    }
                    reader.close();

                    String fullContent = fullResponse.toString();
                    Log.d(TAG, "Full API Response: " + fullContent);

                    // An empty accumulated reply is reported as a failure, and nothing is stored.
                    // A reply containing the image-description marker that the system prompt
                    // defines is not stored or notified, but it still reaches onSuccess unchanged.
                    if (!fullContent.isEmpty()) {
                        if (!fullContent.contains("[描述词]")) {
                            String processedContent = fullContent;
                            // Strips only leading tags followed by a space: first the memory tag,
                            // then the new-message tag. So "[记忆] [新消息] hi" is stored as "hi". The
                            // callback below still receives the untrimmed fullContent.
                            if (processedContent.startsWith("[记忆] ")) {
                                processedContent = processedContent.substring("[记忆] ".length());
                            }
                            if (processedContent.startsWith("[新消息] ")) {
                                processedContent = processedContent.substring("[新消息] ".length());
                            }
                            synchronized (this) {
                                chatHistory.add(new MessageItem("assistant", processedContent));
                                saveChatHistory();
                            }
                            // Runs after the reply is stored, so the copied file includes it. The
                            // count already includes this turn's user message when it was saved,
                            // so the fifth stored user message triggers a backup after its reply.
                            checkAndPerformMessageCountBackup();
                            notificationHelper.sendMessageNotification(processedContent);
                        }
                        callback.onSuccess(fullContent);
                    } else {
                        callback.onFailure("Empty response from API");
                    }
                } else {
                    // Only the status code reaches the caller; the error body is discarded.
                    response.close();
                    callback.onFailure("Request failed: " + response.code());
                }
            } catch (IOException e) {
                // Connection, timeout and stream read errors all end up as a "Network error"
                // failure message.
                Log.e(TAG, "Error sending message: " + e.getMessage());
                callback.onFailure("Network error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Builds the JSON request: a system message (time block, message-tag rules, image-prompt
     * rules, then the persona), the tagged recent history, and the tagged new message.
     * formatCurrentTime returns "yyyy-MM-dd-HH:mm". The time part contains no dash, so
     * lastIndexOf('-') splits off the date, and 14:05 gives timeStr "14:05". The English-locale
     * 12-hour format gives "02:05 PM", which yields amPm "PM", hour "02" and minute "05" for the
     * Chinese afternoon phrasing.
     */
    private String buildRequestBody(String userMessage) {
        List<MessageItem> messages = new ArrayList<>();
        Date now = new Date();
        String currentTimestamp = formatCurrentTime();
        String dateStr = currentTimestamp.substring(0, currentTimestamp.lastIndexOf('-'));
        String timeStr = currentTimestamp.substring(currentTimestamp.lastIndexOf('-') + 1);
        // Locale.ENGLISH keeps the AM/PM marker in English on every device, so the equals("AM")
        // test below gives a correct result.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        String time12Hour = format.format(now);
        String amPm = time12Hour.substring(time12Hour.lastIndexOf(' ') + 1).toUpperCase();
        String hour = time12Hour.substring(0, time12Hour.indexOf(':'));
        String minute = time12Hour.substring(time12Hour.indexOf(':') + 1, time12Hour.lastIndexOf(' '));
        String semanticTime = (amPm.equals("AM") ? "上午" : "下午") + hour + "点" + minute + "分";

        String baseInfo = "### 时间信息（最高优先级）###\n现在的准确时间是：\n- 完整时间："
                + dateStr + " " + timeStr + "\n"
                + "- 中文表达：" + dateStr + " " + semanticTime
                + "\n\n**核心规则**：\n"
                + "1. 你必须始终知道并记住上述当前时间信息\n"
                + "2. **只有**当我明确问你现在几点、今天几号、今天星期几或其他任何与当前时间直接相关的问题时，才需要直接使用上述时间信息进行回答\n"
                + "3. 所有与时间相关的内容都必须基于上述时间，不能使用其他时间\n"
                + "4. 绝对不允许自行生成、猜测或修改时间\n"
                + "5. 必须严格区分上午和下午，根据提供的中文表达使用正确的时间描述\n"
                + "\n### 消息类型说明###\n"
                + "在对话历史中，你会看到两种类型的消息：\n"
                + "1. **[记忆]** - 这是历史对话内容，作为你的记忆\n"
                + "2. **[新消息]** - 这是用户刚刚发送的消息，需要你立即回应\n"
                + "\n**处理规则**：\n"
                + "- 你应该记住[记忆]中的内容，作为对话上下文\n"
                + "- 你应该优先回应[新消息]中的内容\n"
                + "- 你的回答应该基于[记忆]和[新消息]的综合信息\n"
                + "\n### 生图功能###\n"
                + "当用户要求生成图片时，你需要：\n"
                + "1. 分析用户的请求，确定用户想要生成什么图片\n"
                + "2. 生成一个详细的描述词，描述用户想要的图片\n"
                + "3. 描述词必须符合以下要求：\n"
                + "   - 不包含任何露骨、暴力内容\n"
                + "   - 不包含任何敏感或描述\n"
                + "   - 使用文明、得体的语言\n"
                + "4. 使用以下格式调用生图功能：\n"
                + "[描述词]详细的描述词内容[/描述词]\n"
                + "5. 只返回描述词，不返回其他任何内容\n"
                + "\n例如：\n"
                + "用户：生成一张小猫的图片\n"
                + "你：[描述词]一只可爱的小猫，毛茸茸的，大眼睛，趴在沙发上，阳光照射，温暖的色调[/描述词]\n"
                + "用户：生成一张小狗的图片\n"
                + "你：[描述词]一只活泼的小狗，在草地上奔跑，阳光明媚，蓝天白云[/描述词]\n"
                + "\n";

        String systemPrompt = buildSystemPrompt();
        if (!systemPrompt.isEmpty()) {
            baseInfo = baseInfo + systemPrompt + "\n";
        }

        // The system message is a MessageItem like the others, so it is serialized with its time
        // field as well.
        messages.add(new MessageItem("system", baseInfo));

        // Past messages are tagged as memory so the model can tell them apart from the new one
        List<MessageItem> recentMessages = getRecentMessages();
        for (MessageItem msg : recentMessages) {
            String processedContent = msg.content;
            // Works on copies, so stored history keeps its untagged text. Entries that already
            // start with either tag keep it, and all others get the memory tag.
            if (!processedContent.startsWith("[记忆] ") && !processedContent.startsWith("[新消息] ")) {
                processedContent = "[记忆] " + processedContent;
            }
            messages.add(new MessageItem(msg.role, processedContent, msg.time));
        }

        // The new message is appended with the new-message tag unless a user entry in the list
        // already has exactly the same content.
        boolean currentMessageExists = false;
        for (MessageItem msg : messages) {
            if (msg.content.equals(userMessage) && msg.role.equals("user")) {
                currentMessageExists = true;
                break;
            }
        }
        if (!currentMessageExists) {
            String processedContent = "[新消息] " + userMessage;
            messages.add(new MessageItem("user", processedContent));
        }

        // Gson uses the field names as JSON keys, which is why they are in snake_case. stream must
        // stay true, because sendMessage reads the reply as event lines. The reply is capped at
        // 1024 tokens, with temperature 2.0, thinking enabled and high reasoning effort.
        RequestData requestData = new RequestData();
        requestData.model = getModel();
        requestData.messages = messages;
        requestData.max_tokens = 1024;
        requestData.temperature = 2.0f;
        requestData.stream = true;

        RequestData.ThinkingConfig thinking = new RequestData.ThinkingConfig();
        thinking.type = "enabled";
        requestData.thinking = thinking;
        requestData.reasoning_effort = "high";

        return gson.toJson(requestData);
    }

    // Recent history without image messages and image-generation exchanges
    private synchronized List<MessageItem> getRecentMessages() {
        List<MessageItem> recentMessages = new ArrayList<>();
        if (!chatHistory.isEmpty()) {
            int startIndex = Math.max(0, chatHistory.size() - RECENT_MESSAGES_LIMIT);
            for (int i = startIndex; i < chatHistory.size(); i++) {
                MessageItem msg = chatHistory.get(i);
                if (msg.content.startsWith("[IMAGE_PATH]") || msg.content.startsWith("[IMAGE_PROMPT]")) {
                    continue;
                }
                String content = msg.content.toLowerCase();
                if (msg.role.equals("user")) {
                    // A user message is dropped if it contains any single keyword listed here, or
                    // generate together with picture or photo.
                    if (content.contains("生成") && (content.contains("图片") || content.contains("照片"))
                            || content.contains("想看") || content.contains("穿")
                            || content.contains("拍照") || content.contains("照片") || content.contains("图片")) {
                        continue;
                    }
                } else if (msg.role.equals("assistant")) {
                    if (content.contains("[描述词]") || content.contains("[/描述词]")
                            || (content.contains("生成") && (content.contains("图片") || content.contains("照片")))) {
                        continue;
                    }
                }
                recentMessages.add(msg);
            }
        }
        return recentMessages;
    }

    /**
     * Keeps the history under an app-specific external folder. Only the File object is built here;
     * the file itself is created by the first saveChatHistory.
     */
    private void initChatHistoryFile() {
        File parentDir = new File(context.getExternalFilesDir(null), "aixiaoling_chat");
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        chatHistoryFile = new File(parentDir, "chat_history.json");
    }

    /**
     * Reads the whole file, joining lines without separators, which JSON tolerates. It first tries
     * the current format with a string time and falls back to the older numeric-time format if
     * that parse throws. Any I/O or runtime error yields an empty history, and the next save then
     * overwrites the file with the in-memory list.
     */
    private List<MessageItem> loadChatHistory() {
        List<MessageItem> history = new ArrayList<>();
        if (!chatHistoryFile.exists()) {
            return history;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(chatHistoryFile), "UTF-8"))) {
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            String json = jsonBuilder.toString();
            try {
                Type type = new TypeToken<ArrayList<MessageItem>>(){}.getType();
                history = gson.fromJson(json, type);
                if (history == null) {
                    history = new ArrayList<>();
                }
                // Gson also reads old numeric times into the String field; they are converted here.
                for (MessageItem item : history) {
                    // A digits-only time is taken as epoch milliseconds and rewritten in the
                    // stored "yyyy-MM-dd-HH:mm" format, using the device's default time zone.
                    if (item.time != null && item.time.matches("\\d+")) {
                        item.time = formatTimestampToStandard(Long.parseLong(item.time));
                    }
                }
            } catch (Exception e) {
                // Fall back to the older format with numeric timestamps
                Type type = new TypeToken<ArrayList<OldMessageItem>>(){}.getType();
                // Older entries keep their role and content, and their millisecond time is
                // converted to the current string format.
                List<OldMessageItem> oldHistory = gson.fromJson(json, type);
                if (oldHistory != null) {
                    for (OldMessageItem oldItem : oldHistory) {
                        String formattedTime = formatTimestampToStandard(oldItem.time);
                        history.add(new MessageItem(oldItem.role, oldItem.content, formattedTime));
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
     * Uses the same pattern as formatCurrentTime and parseTimeToTimestamp, so stored times convert
     * back and forth at minute precision.
     */
    private String formatTimestampToStandard(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
        Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * Rewrites the whole file from the in-memory list on each call, so its cost grows with history
     * length. A write error is only logged, and memory then holds changes the file lacks.
     */
    private synchronized void saveChatHistory() {
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(chatHistoryFile), "UTF-8")) {
            gson.toJson(chatHistory, writer);
            Log.d(TAG, "Saved chat history: " + chatHistory.size() + " messages");
        } catch (IOException e) {
            Log.e(TAG, "Error saving chat history: " + e.getMessage());
        }
    }

    /**
     * The auto-backup preference defaults to on. A count of 0 also passes the modulo test, for
     * example when replies arrive while nothing has been stored with saveToHistory.
     */
    private void checkAndPerformMessageCountBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoBackupEnabled = prefs.getBoolean(AUTO_BACKUP_ENABLED_KEY, true);
        if (autoBackupEnabled && userMessageCount % BACKUP_FREQUENCY == 0) {
            performAutoBackup();
        }
    }

    /**
     * Runs on the handler's thread. A backup happens only when auto-backup is on and at least an
     * hour has passed since lastBackupTime. When the setting is off, lastBackupTime stays
     * unchanged.
     */
    private void checkAndPerformHourlyBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoBackupEnabled = prefs.getBoolean(AUTO_BACKUP_ENABLED_KEY, true);
        if (autoBackupEnabled) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackupTime >= HOURLY_BACKUP_INTERVAL) {
                performAutoBackup();
                lastBackupTime = currentTime;
            }
        }
    }

    /**
     * Always writes the same backup file name, so each backup replaces the previous one. It copies
     * the file on disk, so it holds whatever the last saveChatHistory wrote.
     */
    private void performAutoBackup() {
        try {
            File externalDir = context.getExternalFilesDir(null);
            File backupDir = new File(externalDir, BACKUP_DIR_NAME);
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
     * Streams the file in 4096-byte chunks; a 10000-byte file is copied as 4096, 4096 and 1808
     * bytes. If the source is missing, it logs a warning and returns without creating or touching
     * the destination.
     */
    private void copyFile(File source, File destination) throws IOException {
        if (!source.exists()) {
            Log.w(TAG, "Source file does not exist: " + source.getAbsolutePath());
            return;
        }
        File destParent = destination.getParentFile();
        if (destParent != null && !destParent.exists()) {
            destParent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalBytes = 0;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            out.flush();
            Log.d(TAG, "Copied " + totalBytes + " bytes from "
                    + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
        }
    }

    @Override
    public synchronized List<?> getChatHistory() {
        int startIndex = Math.max(0, chatHistory.size() - 200);
        List<MessageItem> recentHistory = new ArrayList<>();
        for (int i = startIndex; i < chatHistory.size(); i++) {
            MessageItem item = chatHistory.get(i);
            String cleanedContent = removeTags(item.content);
            recentHistory.add(new MessageItem(item.role, cleanedContent, item.time));
        }
        return recentHistory;
    }

    @Override
    public synchronized List<?> getAllChatHistory() {
        List<MessageItem> allHistory = new ArrayList<>();
        for (MessageItem item : chatHistory) {
            String cleanedContent = removeTags(item.content);
            allHistory.add(new MessageItem(item.role, cleanedContent, item.time));
        }
        return allHistory;
    }

    /**
     * Applies only the first rule that matches, in this order: a comma followed by a tag anywhere,
     * where everything up to and including the first such tag is dropped, then a leading tag with
     * or without a trailing space. For example, "x,[记忆] hello" becomes "hello" and "[新消息]hi"
     * becomes "hi", while "[记忆] [新消息] hi" keeps "[新消息] hi".
     */
    private String removeTags(String content) {
        if (content == null) {
            return null;
        }
        String result = content;
        if (result.contains(",[记忆] ")) {
            result = result.substring(result.indexOf(",[记忆] ") + ",[记忆] ".length());
        } else if (result.contains(",[记忆]")) {
            result = result.substring(result.indexOf(",[记忆]") + ",[记忆]".length());
        } else if (result.contains(",[新消息] ")) {
            result = result.substring(result.indexOf(",[新消息] ") + ",[新消息] ".length());
        } else if (result.contains(",[新消息]")) {
            result = result.substring(result.indexOf(",[新消息]") + ",[新消息]".length());
        } else if (result.startsWith("[记忆] ")) {
            result = result.substring("[记忆] ".length());
        } else if (result.startsWith("[记忆]")) {
            result = result.substring("[记忆]".length());
        } else if (result.startsWith("[新消息] ")) {
            result = result.substring("[新消息] ".length());
        } else if (result.startsWith("[新消息]")) {
            result = result.substring("[新消息]".length());
        }
        return result;
    }

    /**
     * Rewrites a stored "yyyy-MM-dd-HH:mm" time in Chinese full-date form; the seconds are always
     * 00 because stored times have minute precision. Input that can't be parsed yields the current
     * time in the same form.
     */
    private String formatTimestamp(String timeString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
            Date date = sdf.parse(timeString);
            if (date != null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error formatting time string: " + e.getMessage());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
        return sdf.format(new Date());
    }

    @Override
    public synchronized void updateChatHistory(List<?> history) {
        chatHistory.clear();
        for (Object item : history) {
            if (item instanceof ApiService.MessageItem) {
                ApiService.MessageItem msgItem = (ApiService.MessageItem) item;
                chatHistory.add(new MessageItem(msgItem.getRole(), msgItem.getContent(), msgItem.getTime()));
            } else if (item instanceof MessageItem) {
                MessageItem msgItem = (MessageItem) item;
                chatHistory.add(new MessageItem(msgItem.role, msgItem.content, msgItem.time));
            }
        }
        saveChatHistory();
    }

    @Override
    public synchronized void deleteMessage(String content) {
        chatHistory.removeIf(item -> item.content.equals(content));
        saveChatHistory();
    }

    @Override
    public synchronized void removeTextSegmentFromHistory(String textToRemove) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            MessageItem item = chatHistory.get(i);
            if (item.role.equals("assistant") && item.content.contains(textToRemove)) {
                String newContent = item.content.replace(textToRemove, "").trim();
                if (!newContent.isEmpty()) {
                    item.content = newContent;
                } else {
                    chatHistory.remove(i);
                }
                saveChatHistory();
                break;
            }
        }
    }

    @Override
    public synchronized void deleteMessageWithReply(String content, boolean deleteReplies) {
        for (int i = chatHistory.size() - 1; i >= 0; i--) {
            MessageItem item = chatHistory.get(i);
            if (item.content.contains(content)) {
                if (deleteReplies) {
                    int replyStart = i;
                    for (int j = i - 1; j >= 0; j--) {
                        if (chatHistory.get(j).role.equals("assistant")) {
                            replyStart = j;
                        } else {
                            break;
                        }
                    }
                    int replyEnd = i;
                    for (int j = i + 1; j < chatHistory.size(); j++) {
                        if (chatHistory.get(j).role.equals("assistant")) {
                            replyEnd = j;
                        } else {
                            break;
                        }
                    }
                    for (int j = replyEnd; j >= replyStart; j--) {
                        chatHistory.remove(j);
                    }
                    if (replyStart > 0 && chatHistory.get(replyStart - 1).role.equals("user")) {
                        chatHistory.remove(replyStart - 1);
                    }
                } else {
                    chatHistory.remove(i);
                    for (int j = i; j < chatHistory.size(); j++) {
                        if (chatHistory.get(j).role.equals("assistant")) {
                            chatHistory.remove(j);
                            // After a removal, the next entry moves into index j, so j is stepped
                            // back to look at it.
                            j--;
                        } else {
                            break;
                        }
                    }
                }
                saveChatHistory();
                break;
            }
        }
    }

    @Override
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

    @Override
    public void performManualBackup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoBackupEnabled = prefs.getBoolean(AUTO_BACKUP_ENABLED_KEY, true);
        if (autoBackupEnabled) {
            performAutoBackup();
            new Thread(() -> backupChatHistoryToCloud()).start();
        }
    }

    /**
     * Uploads the history file as a multipart form with the user id and the file. It skips the
     * upload if the id is empty or the file is missing. The call is asynchronous, and its result
     * is only logged.
     */
    private void backupChatHistoryToCloud() {
        try {
            LoginPreferences loginPreferences = new LoginPreferences(context);
            String userId = loginPreferences.getUserId();
            if (userId.isEmpty()) {
                Log.w(TAG, "User ID is empty, skipping cloud backup");
                return;
            }
            if (!chatHistoryFile.exists()) {
                Log.w(TAG, "Chat history file does not exist, skipping cloud backup");
                return;
            }
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", userId)
                    .addFormDataPart("chat_history", chatHistoryFile.getName(),
                            RequestBody.create(chatHistoryFile, MediaType.parse("application/json")))
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.backup-service.example/user/chatbackup/index.php")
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

    @Override
    public synchronized int getChatHistorySize() {
        return chatHistory.size();
    }

    @Override
    public synchronized List<?> getChatHistoryRange(int startIndex, int endIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (endIndex > chatHistory.size()) {
            endIndex = chatHistory.size();
        }
        List<MessageItem> range = new ArrayList<>();
        for (int i = startIndex; i < endIndex; i++) {
            MessageItem item = chatHistory.get(i);
            String cleanedContent = removeTags(item.content);
            range.add(new MessageItem(item.role, cleanedContent, item.time));
        }
        return range;
    }

    /**
     * Static so that MessageItem's two-argument constructor can stamp entries. It uses the default
     * locale and time zone.
     */
    private static String formatCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    @Override
    public long parseTimeToTimestamp(String timeString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
            Date date = sdf.parse(timeString);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing time string: " + e.getMessage());
        }
        return System.currentTimeMillis();
    }

    /**
     * A separate type from ApiService.Callback, which is the type sendMessage takes.
     */
    public interface Callback {
        void onStreamUpdate(String content);
        void onSuccess(String content);
        void onFailure(String error);
    }

    /**
     * The form used both for stored history and for request messages. Gson writes role, content
     * and time under these names, so renaming a field changes both the history file format and the
     * request JSON.
     */
    public static class MessageItem implements ApiService.MessageItem {
        String role;
        String content;
        String time;

        /**
         * Stamps the entry with the current time in the stored format.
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

        @Override
        public String getRole() {
            return role;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public String getTime() {
            return time;
        }
    }

    /**
     * Field names become the JSON keys of the chat request, so they must match what the endpoint
     * expects.
     */
    private static class RequestData {
        String model;
        List<MessageItem> messages;
        int max_tokens;
        float temperature;
        boolean stream;
        ThinkingConfig thinking;
        String reasoning_effort;

        static class ThinkingConfig {
            String type = "enabled";
        }
    }

    /**
     * Only the fields read while parsing are declared; Gson skips unknown keys in each streamed
     * chunk.
     */
    private static class ApiResponse {
        List<Choice> choices;
    }

    private static class Choice {
        MessageData delta;
        MessageData message;
    }

    private static class MessageData {
        String content;
    }

    /**
     * The older history shape with epoch-millisecond times, read only in loadChatHistory's
     * fallback path.
     */
    private static class OldMessageItem {
        String role;
        String content;
        long time;
    }
}
