package com.telvivan.internal;

final class NotificationThread extends Thread {
	final NotificationQueue notifier;

	NotificationThread(NotificationQueue queue) {
		notifier = queue;
	}

	public void run() {
		setPriority(4);

		// Loop to check notifications.
		boolean again = true;

        long sleepPeriode = SdkSettings.getLong("check_loop_interval");

        if (sleepPeriode == 0) {
            Logger.error("No network");
            Logger.warn(NotificationQueue.class.toString(),
                    "Notification thread can't be started because sleep time is set to 0");
            return;
        }

		while (again) {

			synchronized (notifier.queueLock) {
				notifier.sendAll();
			}

			try {
				Logger.debug(NotificationQueue.class.toString(), "********* Sleeping " + sleepPeriode + "");
				sleep(sleepPeriode);
			} catch (InterruptedException e) {
				Logger.exception(NotificationQueue.class.toString(),
				        "Exception in notification thread why waiting for next loop", e);
			}

			// check if there are still
			// notifications to be sent
			synchronized (notifier.queueLock) {
				boolean pending = notifier.hasPending();
				again = pending;
				if (!again)
					Logger.debug(NotificationQueue.class.toString(), "Will finish : No more to notify");
				else
					Logger.debug(NotificationQueue.class.toString(), "Will continue : Still to notify");
			}


		}

	}

}
