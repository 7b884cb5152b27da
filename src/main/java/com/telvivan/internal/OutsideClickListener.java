/*
 * Click handler for clicks outside the fullscreen dialog: it logs the event and dismisses the
 * prelude with code 3.
 */
package com.telvivan.internal;

import android.view.View;

class OutsideClickListener implements View.OnClickListener {
	
	final FullscreenPreludeView prelude;
	
	OutsideClickListener(FullscreenPreludeView prelude) {
		this.prelude = prelude;
	}
	@Override
	public void onClick(View v) {
		Logger.debug(prelude.getClass().toString(), "catch the out of dialog click event");
		prelude.dismiss(3);
	}
	
}
