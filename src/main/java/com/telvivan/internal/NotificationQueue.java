/*
 * Keeps a persistent queue of Notification objects, stored as one JSON array string under
 * notifs_list in the session's SharedPreferences. enqueue loads the list, removes the first entry
 * the new notification replaces, appends it, saves and starts a NotificationThread. sendAll loads
 * the list, sends each notification and writes back only those still unfinished. queueLock
 * serializes read-modify-write of the list, and prefsLock guards each read and write of the stored
 * string.
 */
package com.telvivan.internal;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationQueue {
	private Thread worker = null;
	/**
	 * Package-visible so other classes in the package can synchronize on the same lock.
	 */
	Object queueLock = new Object();
	private Object prefsLock = new Object();

	/**
	 * Overwrites the whole stored list; a null list stores an empty array, and commit writes
	 * synchronously.
	 */
	private void saveList(List list) {
		synchronized (prefsLock) {
			JSONArray jNotifs = new JSONArray();
			if (list != null) {
				Notification notif;
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					notif = (Notification) iter.next();
					jNotifs.put(notif.toJson());
				}
			}
			SharedPreferences.Editor editor = SdkSession.getInstance().getPreferences().edit();
			editor.putString("notifs_list", jNotifs.toString());
			editor.commit();
		}
	}

	/**
	 * To check if there are notifications to send
	 */
	final boolean hasPending() {
		synchronized (queueLock) {
			return !loadList().isEmpty();
		}
	}

	/**
	 * To check if the notification has expired according to configuration
	 * "install_check_period"
	 */
	private boolean isTooOld(Notification notif) {
		// Only notifications that check installs age out, and a period of 0 or less turns this
		// off. Example: with a period of 86400000 ms, a notification created 90000000 ms ago is
		// too old, and sendAll drops it by not saving it back.
		if (notif.checksInstall()) {
			long now = System.currentTimeMillis();
			long created = notif.getCreationTime();
			long tDiff = now - created;

			long maxPeriod = SdkSettings.getLong("install_check_period");
			if (maxPeriod > 0 && (maxPeriod - tDiff) <= 0) {
				Logger.log(NotificationQueue.class.toString(),
						"This notification " + notif.getDescription()
								+ " is too old");
				return true;
			}
		}
		return false;
	}

	/**
	 * Start the worker to process sending notifications requests
	 */
	private void startWorker() {
		// Starts a new worker only when none is alive; callers hold queueLock.
		if (worker == null || !worker.isAlive()) {
			worker = new NotificationThread(this);
			worker.start();
		}
	}

	/**
	 * Send to API Query
	 */
	private boolean sendNotification(Notification notif) {
		// Returns false only on ApiException, and handleResponse runs only after a request that
		// did not throw.
		boolean status = true;
		try {
			List params = notif.getParams();
			JSONObject response = ApiClient.getInstance().requestJson(
					SdkSettings.getUrl(notif.getApiName()), params, true);
			notif.handleResponse(response);
		} catch (ApiException e) {
			Logger.log(NotificationQueue.class.toString(), "", e);
			status = false;
		}
		return status;
	}

	/**
	 * Load what is in local storage according to key "notifs_list"
	 */
	private List loadList() {
		// Each entry is tried as an AppImpression, then as an Impression. Entries neither accepts
		// are dropped, and a JSON error stops parsing but keeps the entries read so far.
		JSONObject jNotif;
		synchronized (prefsLock) {
			List list = new ArrayList();
			String notifsStr = SdkSession.getInstance().getPreferences()
					.getString("notifs_list", "");
			if (notifsStr.length() > 0) {
				try {
					JSONArray jNotifs = new JSONArray(notifsStr);
					for (int i = 0; i < jNotifs.length(); i++) {
						jNotif = jNotifs.getJSONObject(i);
						Notification notif = AppImpression.fromJson(jNotif);
						if (notif == null)
							notif = Impression.fromJson(jNotif);
						if (notif != null)
							list.add(notif);
					}
				} catch (JSONException e) {
					Logger.log(NotificationQueue.class.toString(),
							"Failed to decode stored JSON Object", e);
				}
			}
			return list;
		}
	}

	/**
	 * Send all stored notifications
	 */
	final void sendAll() {
		// Each notification is sent again and again while the last request did not throw and it
		// still asks to be sent, so one failure ends its attempts for this pass. Unfinished ones
		// are saved back, while finished and too-old ones are dropped. An empty stored list leaves
		// storage untouched.
		List notifications = loadList();
		List failed = new ArrayList();
		if (notifications != null && !notifications.isEmpty()) {
			Logger.log(NotificationQueue.class.toString(),
					"********* There are " + notifications.size()
							+ " notifications to send *********");
			Notification notif;
			for (Iterator iter = notifications.iterator(); iter.hasNext();) {
				notif = (Notification) iter.next();
				Logger.log(NotificationQueue.class.toString(),
						"---> Try to notify : " + notif.getDescription());
				if (!isTooOld(notif)) {
					boolean retry = true;
					while (retry && notif.shouldSend(notifications)) {
						retry = sendNotification(notif);
					}

					if (notif.isUnfinished()) {
						failed.add(notif);
						Logger.log(NotificationQueue.class.toString(),
								"-x- Notification failed or not finished : "
										+ notif.getDescription());
					} else {
						Logger.log(NotificationQueue.class.toString(),
								"-o- Notification succeed : "
										+ notif.getDescription());
					}
				}
			}
			saveList(failed);
		}
	}

	/**
	 * Holds both this object's monitor and queueLock; a worker starts only when none is alive and
	 * the stored list is non-empty.
	 */
	protected synchronized void ensureWorker() {
		synchronized (queueLock) {
			if (worker == null || !worker.isAlive()) {
				if (hasPending()) {
					startWorker();
				}
			}
		}
	}

	/**
	 * Add notification to the process queue of notification to send and start
	 * the worker
	 */
	protected void enqueue(Notification notif) {
		// The new notification always goes to the end, and starting the worker does nothing when
		// one is already alive.
		synchronized (queueLock) {
			List list = loadList();
			for (int i = 0; i < list.size(); i++) {
				if (notif.replaces((Notification) list.get(i))) {
					Logger.log(
							NotificationQueue.class.toString(),
							"This notification is already in notifications list so we"
									+ " remove the old one to add the new one");
					list.remove(i);
					break;
				}
			}
			list.add(notif);
			saveList(list);
			startWorker();
		}
	}
}
