/*
 * Sets the chat backend contract: sending messages with a Callback that reports success, failure
 * and, for streamed replies, updated content; reading, paging, replacing and deleting stored
 * history; saving image messages; and a manual backup trigger. MessageItem exposes the role,
 * content and time of one entry.
 */
package com.draterix.aixiaoling;

import java.util.List;

public interface ApiService {
    List<?> getAllChatHistory();
    void sendMessage(String content, Callback callback);
    void sendMessage(String content, Callback callback, boolean useStream);
    
    void performManualBackup();
    
    List<?> getChatHistory();
    
    void markImageGenerationPrompt(String prompt);
    
    void removeTextSegmentFromHistory(String messageId);
    
    void deleteMessage(String itemId);
    
    void updateChatHistory(List<?> newHistory);
    
    void saveImageMessage(String imageUrl);
    
    void saveImageMessage(String imageUrl, String filePath);
    
    void saveImageMessage(String imageUrl, String filePath, String content);
    
    long parseTimeToTimestamp(String timeString);
    
    void deleteAllReplies(String messageId);
    
        List<?> getChatHistoryRange(int start, int end);
        
        // 获取聊天记录大小
        int getChatHistorySize();
    
    void deleteMessageWithReply(String messageId, boolean isImageGeneration);
    
    // 消息项接口
    public interface MessageItem {
        String getRole();
        String getContent();
        String getTime();
    }
    
    // 回调接口
    public interface Callback {
        /**
         * onStreamUpdate below has an empty default body, so a callback that does not need
         * streaming only has to implement these two methods.
         */
        void onSuccess(String response);
        void onFailure(String error);
        
        // 流式更新回调
        default void onStreamUpdate(String updatedContent) {}
    }
}
