/*
 * Chat message model holding text or an image path plus sender details. Every constructor sets
 * type and time, plus a default avatar key and sender name chosen by type: TYPE_SEND gives the
 * send avatar and "我", and every other type value gives the receive avatar and "小零". Text
 * constructors leave imagePath null. Image constructors either set content to "" or, with a
 * caption, copy the caption into both content and imageCaption.
 */
package com.draterix.aixiaoling;

public class Message {
    public static final int TYPE_SEND = 1;
    public static final int TYPE_RECEIVE = 2;
    public static final int TYPE_IMAGE = 3;
    private String content;
    private int type;
    private String avatar; // 发送方头像
    private String senderName; // 发送方名称
    /**
     * Epoch milliseconds; the constructors without a time argument use System.currentTimeMillis()
     * at creation.
     */
    private long time;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    private String imagePath;
    private String imageCaption;

    /**
     * Text message; imagePath and imageCaption stay null.
     */
    public Message(String content, int type) {
        this.content = content;
        this.type = type;
        this.avatar = (type == TYPE_SEND) ? "default_avatar_send" : "default_avatar_receive";
        this.senderName = (type == TYPE_SEND) ? "我" : "小零";
        this.time = System.currentTimeMillis();
    }

    public Message(String content, int type, long time) {
        this.content = content;
        this.type = type;
        this.avatar = (type == TYPE_SEND) ? "default_avatar_send" : "default_avatar_receive";
        this.senderName = (type == TYPE_SEND) ? "我" : "小零";
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The trailing boolean tells this image overload apart from the (String, int) text constructor
     * in overload resolution; getContent returns "" for such messages.
     */
    public Message(String imagePath, int type, boolean isImage) {
        this.content = "";
        this.type = type;
        this.avatar = (type == TYPE_SEND) ? "default_avatar_send" : "default_avatar_receive";
        this.senderName = (type == TYPE_SEND) ? "我" : "小零";
        this.time = System.currentTimeMillis();
        this.imagePath = imagePath;
    }

    public Message(String imagePath, int type, long time, boolean isImage) {
        this.content = "";
        this.type = type;
        this.avatar = (type == TYPE_SEND) ? "default_avatar_send" : "default_avatar_receive";
        this.senderName = (type == TYPE_SEND) ? "我" : "小零";
        this.time = time;
        this.imagePath = imagePath;
    }

    /**
     * With a caption, getContent and getImageCaption return the same string until one of the
     * setters changes either field.
     */
    public Message(String imagePath, String imageCaption, int type, boolean isImage) {
        this.content = imageCaption;
        this.type = type;
        this.avatar = (type == TYPE_SEND) ? "default_avatar_send" : "default_avatar_receive";
        this.senderName = (type == TYPE_SEND) ? "我" : "小零";
        this.time = System.currentTimeMillis();
        this.imagePath = imagePath;
        this.imageCaption = imageCaption;
    }

    public Message(String imagePath, String imageCaption, int type, long time, boolean isImage) {
        this.content = imageCaption;
        this.type = type;
        this.avatar = (type == TYPE_SEND) ? "default_avatar_send" : "default_avatar_receive";
        this.senderName = (type == TYPE_SEND) ? "我" : "小零";
        this.time = time;
        this.imagePath = imagePath;
        this.imageCaption = imageCaption;
    }

    public String getImageCaption() {
        return imageCaption;
    }

    public void setImageCaption(String imageCaption) {
        this.imageCaption = imageCaption;
    }
}
