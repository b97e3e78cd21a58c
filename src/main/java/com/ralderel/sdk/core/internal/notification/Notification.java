/*
 * Mutable holder for the display fields of a push message (title, body, icon, sound and channel)
 * and its string data map. It implements RalderelNotification so NotificationApi can read these
 * values when it builds the system notification. The from factory builds one for a locally created
 * message: it fills the data map from the event values and takes the icon from
 * RalderelNotificationHelper.
 */
package com.ralderel.sdk.core.internal.notification;

import android.content.Context;

import com.ralderel.sdk.core.notification.RalderelNotification;

import java.util.HashMap;
import java.util.Map;

public class Notification implements RalderelNotification {

    static String KEY_ANDROID_SOUND = "androidSound";
    static String KEY_BODY = "body";
    static String KEY_CHANNEL_ID = "channelId";
    static String KEY_TEXT = "text";
    static String KEY_TITLE = "title";
    private String body;
    private String channelId;
    private Map<String, String> data;
    private int icon;
    private String sound;
    private String title;

    public Notification(String title, String body, int icon, String sound, String channelId, Map<String, String> data) {
        this.title = title;
        this.body = body;
        this.icon = icon;
        this.sound = sound;
        this.channelId = channelId;
        // The map is copied, so later changes to the caller's map do not reach this notification;
        // a null map makes the HashMap constructor throw NullPointerException.
        this.data = new HashMap<>(data);
    }

    @Override
	public String toString() {
		// channelId is not printed.
		return "Notification{" +
				"title='" + title + '\'' +
				", body='" + body + '\'' +
				", icon='" + icon + '\'' +
				", sound='" + sound + '\'' +
				", data=" + data +
				'}';
	}

    /**
     * Tags the data with "ralderel" = "local". notificationCount stays a String here, as it is in
     * every data value.
     */
    public static Notification from(Context context, String title, String body, String sound, String messageEventType, String conversationId, String channelId, String notificationCount) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("ralderel", "local");
        data.put("eventType", messageEventType);
        data.put("notificationCount", notificationCount);
        // callState is not passed in. It is derived from the event type by
        // NotificationHelper.hasCallState.
        data.put("callState", NotificationHelper.hasCallState(messageEventType));
        data.put("conversationId", conversationId);

        return new Notification(
                title,
                body,
                RalderelNotificationHelper.getNotificationIcon(context),
                sound,
                channelId,
                data
        );
    }

    @Override
	public String getBody() {
        return this.body;
    }

    @Override
	public String getChannelId() {
        return this.channelId;
    }

    @Override
	public Map<String, String> getData() {
        return this.data;
    }

    @Override
	public int getIcon() {
        return this.icon;
    }

    @Override
	public String getSound() {
        return this.sound;
    }

    @Override
	public String getTitle() {
        return this.title;
    }

    @Override
	public void setBody(String body) {
        this.body = body;
    }

    @Override
	public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
	public void setData(Map<String, String> data) {
        // Unlike the constructor, this keeps the given map itself, so getData returns the caller's
        // map and later changes to it show through.
        this.data = data;
    }

    @Override
	public void setIcon(int icon) {
        this.icon = icon;
    }

    @Override
	public void setSound(String sound) {
        this.sound = sound;
    }

    @Override
	public void setTitle(String title) {
        this.title = title;
    }

}
