/*
 * Runs a long-lived service that owns the chat backend and a cache of recent messages built from
 * its history. On creation it picks an ApiService from the default preferences, starts a worker
 * thread that turns history entries into Message objects, starts DaemonService, and begins a
 * handler loop that restarts DaemonService whenever it is missing from the running-service list.
 * Bound clients use LocalBinder to read the cache, poll isHistoryLoaded, or switch providers with
 * updateApiService, which rebuilds the backend and reloads history. onStartCommand either moves
 * the service to the foreground or, for the update action, only re-posts the notification, and
 * onDestroy starts both services again.
 */
package com.draterix.aixiaoling;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatForegroundService extends Service {
    private static final String TAG = "ChatForegroundService";
    /**
     * Intent action that makes onStartCommand only re-post the foreground notification and skip
     * the normal start path.
     */
    private static final String ACTION_UPDATE_NOTIFICATION = "com.draterix.aixiaoling.UPDATE_NOTIFICATION";
    /**
     * Delay between daemon checks in milliseconds: 3 * 60 * 1000 = 180000, three minutes.
     */
    private static final long CHECK_INTERVAL = 3 * 60 * 1000;
    private static final String PROVIDER_DRATERIX = "draterix";
    private static final String PROVIDER_DEEPSEEK = "deepseek";
    /**
     * Key in the default shared preferences; a missing value falls back to PROVIDER_DRATERIX.
     */
    private static final String KEY_API_PROVIDER = "api_provider";
    
    private NotificationHelper notificationHelper;
    private Handler handler;
    private Runnable checkDaemonRunnable;
    /**
     * Set in onCreate and replaced by updateApiService; preloadChatHistory reads it through this
     * field for both fetching and time parsing.
     */
    private ApiService apiService;
    
    private boolean isHistoryLoaded = false;
    /**
     * Raw history from the last preload; its element type depends on the provider, which is why
     * preloadChatHistory checks each item's class.
     */
    private List<?> cachedHistory = new ArrayList<>();
    /**
     * Volatile so a binder caller on another thread sees the complete list reference that the
     * preload thread swaps in.
     */
    private volatile List<Message> cachedMessages = new ArrayList<>();
    
    /**
     * In-process binder; getService hands back this instance so bound clients call its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        ChatForegroundService getService() {
            return ChatForegroundService.this;
        }
    }
    
    private final IBinder binder = new LocalBinder();
    
    /**
     * Reads the preference on every call, so a change takes effect only when this runs again, in
     * onCreate or updateApiService. Any value other than PROVIDER_DEEPSEEK, including a missing
     * one, yields WTApiService.
     */
    private ApiService createApiService() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String provider = prefs.getString(KEY_API_PROVIDER, PROVIDER_DRATERIX);
        if (PROVIDER_DEEPSEEK.equals(provider)) {
            Log.d(TAG, "Using DeepSeek API service");
            return new DeepSeekApiService(this);
        } else {
            Log.d(TAG, "Using WT API service");
            return new WTApiService(this);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ChatForegroundService created");
        
        notificationHelper = new NotificationHelper(this);
        apiService = createApiService();
        
        // onCreate runs on the main thread, so the synchronous history fetch is moved to its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                preloadChatHistory();
            }
        }).start();
        
        // The loop posts its first check at once and startDaemonService follows, so DaemonService
        // can receive two start requests; starting a running service only delivers another
        // onStartCommand.
        startDaemonCheckLoop();
        startDaemonService();
    }

    private void startDaemonCheckLoop() {
        // A Handler built with no arguments uses the current thread's looper, here the main
        // thread, so every check runs there.
        handler = new Handler();
        checkDaemonRunnable = new Runnable() {
            @Override
            public void run() {
                checkAndRestartDaemon();
                // Reposts itself, so the check repeats every CHECK_INTERVAL until onDestroy
                // removes the callback.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };
        handler.post(checkDaemonRunnable);
    }

    private void checkAndRestartDaemon() {
        if (!isServiceRunning(DaemonService.class)) {
            Log.d(TAG, "DaemonService not running, restarting...");
            startService(new Intent(this, DaemonService.class));
        }
    }

    private void startDaemonService() {
        startService(new Intent(this, DaemonService.class));
    }

    /**
     * Matches by fully qualified class name against every entry the system reports;
     * Integer.MAX_VALUE keeps the list from being cut short.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rebuilds cachedMessages from the current provider's history, on a worker thread, from both
     * onCreate and refreshHistory. Preloads run one at a time, and each fills a new list that
     * replaces cachedMessages only when complete. isHistoryLoaded is set only after the loop
     * finishes and is never reset, so it stays true during a refresh.
     */
    private synchronized void preloadChatHistory() {
        Log.d(TAG, "Preloading chat history in background");
        long startTime = System.currentTimeMillis();
        
        // Blocking call on the worker thread; the whole list is kept, even though only its tail is
        // converted below.
        cachedHistory = apiService.getAllChatHistory();
        
        // Only the last 100 history entries are turned into messages
        int startIndex = Math.max(0, cachedHistory.size() - 100);
        
        List<Message> messages = new ArrayList<>();
        // With 250 entries startIndex is 150, so indexes 150 through 249 are converted; with 40 it
        // is 0 and all are.
        for (int i = startIndex; i < cachedHistory.size(); i++) {
            Object item = cachedHistory.get(i);
            
            String role = null;
            String content = null;
            String time = null;
            
            // The three recognised item classes are tested in this order; any other object is
            // skipped and produces no message.
            if (item instanceof WTApiService.MessageItem) {
                WTApiService.MessageItem mi = (WTApiService.MessageItem) item;
                role = mi.role;
                content = mi.content;
                time = mi.time;
            } else if (item instanceof DeepSeekApiService.MessageItem) {
                DeepSeekApiService.MessageItem mi = (DeepSeekApiService.MessageItem) item;
                role = mi.role;
                content = mi.content;
                time = mi.time;
            } else if (item instanceof ApiService.MessageItem) {
                ApiService.MessageItem mi = (ApiService.MessageItem) item;
                role = mi.getRole();
                content = mi.getContent();
                time = mi.getTime();
            } else {
                continue;
            }
            
            // Any role other than "user" becomes TYPE_RECEIVE, the AI side.
            int type = role.equals("user") ? Message.TYPE_SEND : Message.TYPE_RECEIVE;
            // Every message produced from this entry, including each split paragraph, shares this
            // timestamp.
            long timestamp = apiService.parseTimeToTimestamp(time);
            
            // Entries starting with the localized image notice string are dropped entirely.
            if (content != null && content.startsWith(getString(R.string.the_other_side_sent_image))) {
                continue;
            } else if (content != null && content.startsWith("[IMAGE_PATH]")) {
                String imagePath;
                String caption = null;
                
                if (content.contains("||[CAPTION]")) {
                    // split takes a regex, hence the escaped pipes and brackets; trailing empty
                    // parts are dropped, so a caption marker with nothing after it leaves caption
                    // null.
                    String[] parts = content.split("\\|\\|\\[CAPTION\\]");
                    imagePath = parts[0].substring("[IMAGE_PATH]".length());
                    if (parts.length > 1) {
                        caption = parts[1];
                    }
                } else {
                    imagePath = content.substring("[IMAGE_PATH]".length());
                }
                
                if (caption != null) {
                    caption = removeTags(caption);
                }
                
                // A caption that is empty after tag removal falls back to the caption-less
                // constructor.
                Message message = caption != null && !caption.isEmpty()
                        ? new Message(imagePath, caption, type, timestamp, true)
                        : new Message(imagePath, type, timestamp, true);
                messages.add(message);
            } else {
                // AI replies become one Message per non-empty line, while user text always stays a
                // single message.
                if (type == Message.TYPE_RECEIVE) {
                    String processedContent = removeTags(content);
                    List<String> paragraphs = splitAIMessage(processedContent);
                    
                    for (String paragraph : paragraphs) {
                        // removeTags never returns null and an empty reply comes back as one empty
                        // string, which this check drops, so an empty AI entry yields no message.
                        if (!paragraph.isEmpty()) {
                            Message message = new Message(paragraph, type, timestamp);
                            messages.add(message);
                        }
                    }
                } else {
                    // Null user content becomes "" here and is still added as a message.
                    content = removeTags(content);
                    Message message = new Message(content, type, timestamp);
                    messages.add(message);
                }
            }
        }
        
        cachedMessages = messages;
        isHistoryLoaded = true;
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Chat history preloaded: " + cachedMessages.size() + " Message objects, took " + (endTime - startTime) + "ms");
    }
    
    /**
     * Returns "" for null; otherwise strips each run from '<' to the next '>' and trims, so "
     * <i>Hi</i> there " becomes "Hi there". A '<' with no later '>' is kept.
     */
    String removeTags(String content) {
        if (content == null) {
            return "";
        }
        
        // 移除所有 <...> 标签
        String processed = content.replaceAll("<[^>]*>", "");
        
        return processed.trim();
    }
    
    /**
     * Splits on line breaks into trimmed, non-empty paragraphs, removing one trailing full-width
     * comma or full stop from each. "你好。\r\n\r\n在吗，" gives ["你好", "在吗"]: "\r\n" counts as one
     * break and the blank line adds nothing.
     */
    List<String> splitAIMessage(String content) {
        List<String> paragraphs = new ArrayList<>();
        
        // Null or empty input comes back as a one-element list holding that same value, so the
        // result may be [null] or [""].
        if (content == null || content.isEmpty()) {
            paragraphs.add(content);
            return paragraphs;
        }
        
        StringBuilder currentParagraph = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            
            if (c == '\n' || c == '\r') {
                String paragraph = currentParagraph.toString().trim();
                if (!paragraph.isEmpty()) {
                    if (paragraph.endsWith("，") || paragraph.endsWith("。")) {
                        // Only one mark is removed, so "好。。" becomes "好。", while a line that is
                        // only "。" becomes empty and is skipped.
                        paragraph = paragraph.substring(0, paragraph.length() - 1).trim();
                    }
                    if (!paragraph.isEmpty()) {
                        paragraphs.add(paragraph);
                    }
                }
                currentParagraph = new StringBuilder();
                
                // Consumes the '\n' of a "\r\n" pair so it does not close a second, empty
                // paragraph.
                if (c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                currentParagraph.append(c);
            }
        }
        
        String lastParagraph = currentParagraph.toString().trim();
        if (!lastParagraph.isEmpty()) {
            if (lastParagraph.endsWith("，") || lastParagraph.endsWith("。")) {
                lastParagraph = lastParagraph.substring(0, lastParagraph.length() - 1).trim();
            }
            if (!lastParagraph.isEmpty()) {
                paragraphs.add(lastParagraph);
            }
        }
        
        // If every line was blank or only punctuation, the untouched input is returned, e.g. "。"
        // gives ["。"].
        if (paragraphs.isEmpty()) {
            paragraphs.add(content);
        }
        
        return paragraphs;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ChatForegroundService started");
        
        // The update action returns START_NOT_STICKY for this request, while the normal path below
        // returns START_STICKY.
        if (intent != null && ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
            updateNotification();
            return START_NOT_STICKY;
        }
        
        // The id is shared with updateNotification, so an update replaces this same notification.
        startForeground(NotificationHelper.NOTIFICATION_FOREGROUND_ID, 
                notificationHelper.getForegroundNotification());
        
        // After the process is killed, the system recreates the service and calls onStartCommand
        // with a null intent, which takes the foreground path above.
        return START_STICKY;
    }
    
    private void updateNotification() {
        Log.d(TAG, "Updating notification");
        // Calling startForeground again with the same id re-posts the notification with freshly
        // built content.
        startForeground(NotificationHelper.NOTIFICATION_FOREGROUND_ID, 
                notificationHelper.getForegroundNotification());
    }
    
    public boolean isHistoryLoaded() {
        return isHistoryLoaded;
    }
    
    /**
     * These return the live fields, not copies. A preload replaces cachedMessages with a new,
     * complete list rather than changing the one already handed out.
     */
    public List<?> getCachedHistory() {
        return cachedHistory;
    }
    
    public List<Message> getCachedMessages() {
        return cachedMessages;
    }
    
    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Until the new preload finishes, getCachedMessages still returns the previous provider's
     * messages, because the cache is only swapped at the end.
     */
    public void updateApiService() {
        this.apiService = createApiService();
        refreshHistory();
    }

    /**
     * Each call starts its own thread and returns immediately; the only sign of completion is the
     * swapped cachedMessages list.
     */
    public void refreshHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                preloadChatHistory();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the daemon check loop before this instance goes away.
        handler.removeCallbacks(checkDaemonRunnable);
        Log.d(TAG, "ChatForegroundService destroyed, restarting...");
        
        // Starts this service again right after it is destroyed; on O and later the new instance
        // must call startForeground, which its normal onStartCommand path does.
        Intent restartService = new Intent(this, ChatForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(restartService);
        } else {
            startService(restartService);
        }
        
        // DaemonService is restarted the same way, choosing the start call by platform version.
        Intent restartDaemon = new Intent(this, DaemonService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(restartDaemon);
        } else {
            startService(restartDaemon);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder.
        return binder;
    }
}
