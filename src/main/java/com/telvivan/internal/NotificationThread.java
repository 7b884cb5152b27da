/*
 * Background loop that flushes a NotificationQueue. Each pass calls sendAll under queue.queueLock,
 * sleeps check_loop_interval milliseconds, then runs again only while hasPending reports work. An
 * interval of 0 ends the thread before its first send.
 */
package com.telvivan.internal;

final class NotificationThread extends Thread {
	final NotificationQueue queue;

	NotificationThread(NotificationQueue queue) {
		this.queue = queue;
	}

	public void run() {
		// One below the normal thread priority of 5.
		setPriority(4);

		// Loop to check notifications.
		boolean again = true;

        long sleepPeriod = SdkSettings.getLong("check_loop_interval");

        if (sleepPeriod == 0) {
            Logger.error("No network");
            Logger.warn(NotificationQueue.class.toString(),
                    "Notification thread can't be started because sleep time is set to 0");
            return;
        }

		while (again) {

			synchronized (queue.queueLock) {
				queue.sendAll();
			}

			try {
				Logger.debug(NotificationQueue.class.toString(), "********* Sleeping " + sleepPeriod + "");
				sleep(sleepPeriod);
			} catch (InterruptedException e) {
				Logger.exception(NotificationQueue.class.toString(),
				        "Exception in notification thread why waiting for next loop", e);
			}

			// check if there are still
			// notifications to be sent
			synchronized (queue.queueLock) {
				boolean pending = queue.hasPending();
				again = pending;
				if (!again)
					Logger.debug(NotificationQueue.class.toString(), "Will finish : No more to notify");
				else
					Logger.debug(NotificationQueue.class.toString(), "Will continue : Still to notify");
			}


		}

	}

}
