/*
 * Thread that adds one notification to the session's data store at priority 4, one below
 * Thread.NORM_PRIORITY.
 */
package com.telvivan.internal;

class QueueNotificationThread extends Thread
{

    QueueNotificationThread(SdkSession sdksession, Notification notification)
    {
        sdk = sdksession;
        this.notification = notification;
    }

    public void run()
    {
        setPriority(4);
        // Reads the static session at run time, not the sdk field.
        SdkSession.instance.dataStore.enqueue(notification);
    }

    final SdkSession sdk;
    final Notification notification;
}
