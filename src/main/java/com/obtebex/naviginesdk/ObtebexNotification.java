/*
 * Carries one notification's id, title, content and image location as public fields. Objects can
 * only be created inside the package, but the Listener interface lets outside code receive them
 * together with a Context.
 */
package com.obtebex.naviginesdk;

import android.content.Context;

public class ObtebexNotification
{
    public int id;
    public String title;
    public String content;

    /**
     * Package-private constructors mean only SDK package code can create instances, although any
     * caller may change the public fields.
     */
    ObtebexNotification() {}

    /**
     * Stores all five arguments as given without checking them, so any of the strings may be null.
     */
    ObtebexNotification(int id, String title, String content, String imageUrl, String imagePath)
    {
        this.id = id;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
    }

    /**
     * Listener for received notifications
     */
    public interface Listener
    {
        /**
         * Notification has been received.
         *
         * @param context Context
         * @param notification Original notification
         */
        void onNotificationReceived(Context context, ObtebexNotification notification);
    }

    public String imageUrl;
    public String imagePath;
}
