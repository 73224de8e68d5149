/*
 * Holds a deal or message for the app to show. On top of the control id and text that every value
 * has, it keeps four plain strings: name, message text, image and link. Each has a getter, and all
 * but the name have a setter.
 */
package com.solrafen.snappii.values;

/**
 * A deal or message that the app shows: its name, text, image and link.
 */
public class SDealValue extends SValue {
    private String name;
    private String notificationText;
    private String notificationImage;
    private String notificationURL;

    public String getName() {
        return name;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public String getNotificationURL() {
        return notificationURL;
    }

    public void setNotificationURL(String notificationURL) {
        this.notificationURL = notificationURL;
    }
}
