/*
 * Defines a notification whose body, title, icon, sound, data map and channel id can each be read
 * and replaced, so it can be changed before it is shown.
 */
package com.ralderel.sdk.core.notification;

import java.util.Map;

/**
 * Ralderel Notification.
 */
public interface RalderelNotification {

    String getBody();

    void setBody(String body);

    String getTitle();

    void setTitle(String title);

    int getIcon();

    void setIcon(int icon);

    String getSound();

    void setSound(String sound);

    Map<String, String> getData();

    void setData(Map<String, String> data);

    void setChannelId(String channelId);

    String getChannelId();
}
