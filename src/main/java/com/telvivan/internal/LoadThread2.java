package com.telvivan.internal;

class LoadThread2 extends Thread
{

    LoadThread2(SdkSession sdksession, Notification notification)
    {
        sdk = sdksession;
        task = notification;
    }

    public void run()
    {
        // 4 is one below Thread.NORM_PRIORITY.
        setPriority(4);
        // Uses the static session, not the sdk field.
        SdkSession.instance.dataStore.enqueue(task);
    }

    final SdkSession sdk;
    final Notification task;
}
