/*
 * Under the registry's overlays lock, adds the overlay to its type's list, creating the list on
 * first use. If PreludeManager holds a view with an impression for that type, the impression from
 * copy() gets icons loaded and is passed to the registered overlays and the notification queue.
 * The type's refresh timer is then started.
 */
package com.telvivan.internal;

import java.util.ArrayList;
import java.util.List;

final class NotifyPreludeThread extends Thread {
	final PreludeOverlay prelude;
	
	NotifyPreludeThread(final PreludeOverlay prelude) {
		this.prelude = prelude;
	}

	@Override
	public void run() {
		// ShowPreludeThread locks the same object, so registering and showing never interleave.
		synchronized(OverlayRegistry.overlays) {
			final int type = prelude.getType();
			List<PreludeOverlay> list = OverlayRegistry.overlays.get(type);
			if(list == null) {
				Logger.log(PreludeManager.class.toString(), "Add an instance of ExPrelude from the list to notify");
				list = new ArrayList<PreludeOverlay>();
				OverlayRegistry.overlays.put(type, list);
			}
			list.add(prelude);
			ExView preloaded = PreludeManager.getView(type);
			if(preloaded != null && preloaded.getExData() != null) {
				final Impression imp = preloaded.getExData().copy();
				// Icons are loaded for the overlay's icon count before notifyImpression and
				// addToNotifications receive the impression.
				AdLoader.loadPreludeIcons(imp, prelude.getIconCount());
				OverlayRegistry.notifyImpression(type, imp);
				OverlayRegistry.addToNotifications(imp);
			}
			// Started on every run, even when no preloaded view exists.
			OverlayRegistry.startRefreshTimer(prelude.getActivity(), type);
		}
	}
}
