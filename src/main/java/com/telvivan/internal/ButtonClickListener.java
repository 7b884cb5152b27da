/*
 * Click handler that dismisses its view and passes the button index fixed at construction as the
 * dismiss code.
 */
package com.telvivan.internal;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
	
	final ExView view;
	final int index;
	
	ButtonClickListener(ExView view, int index) {
		this.view = view;
		this.index = index;
	}
	
	@Override
	public void onClick(View view) {
		this.view.dismiss(index);
	}

}
