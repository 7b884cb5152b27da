/*
 * Fullscreen ExView whose constructor sets id 1 and computes the content size as a percentage of
 * the smaller of usable height and width. It then installs an outside-click dismiss handler and
 * the configured background alpha, and shows itself at once. The margin overrides use negative
 * offsets, built from the configured margin and radius, for positions 0 to 2. Positions 3 and 4
 * use the base margins only in orientation 3 and keep the configured margin otherwise, and all
 * other positions always use the base margins.
 */
package com.telvivan.internal;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.Map;

final class FullscreenPreludeView extends ExView {
	
	protected FullscreenPreludeView(Activity activity, Impression impression, Map bitmaps) {
		super(activity,impression,bitmaps);
	
		exViewId = 1;
		overlayHeight = -1;
		overlayWidth = -1;
		
		// The height is computed before show(activity) runs at the end of the constructor.
		height = buildLayout();
	
		clickListener = new OutsideClickListener(this);
		backgroundAlpha = PreludeManager.getFullscreenAlpha();
	
		overlay = true;
		show(activity);
	}
	
	private int buildLayout() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
	
		final int currentOrientation = SdkSession.getInstance().getOrientation();
	
		int percent = PreludeManager.getFullscreenPercent(currentOrientation);
		// A percent of 0, which is what the getter returns when the orientation has no entry,
		// falls back to 90.
		percent = ((percent==0)?(90):(percent));
	
		// Multiplying before dividing keeps integer precision: with 1920 px height, a 72 px status
		// bar, 1080 px width and 90 percent, the result is 90 * min(1848, 1080) / 100 = 972.
		final int result = percent * Math.min(metrics.heightPixels - getStatusBarHeight(), metrics.widthPixels) / 100;
	
		// A zero size is only logged and is still returned.
		if(result==0) { // catch error
			Logger.error(getClass().toString(), "Error when computing the webview size. parentActivity.getResources().getDisplayMetrics() returned metrics.widthPixels : "+metrics.widthPixels+" and metrics.heightPixels "+metrics.heightPixels);
		}
	
		return result;
	}
	
	private int getStatusBarHeight() {
		final Rect rect = new Rect();
		((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame serves as the status bar height; the cast requires
		// the context to be an Activity.
		return rect.top;
	}
	
	@Override
	protected int getMarginLeft(int position, int width) {
		int marginLeft = SdkSession.dpToPx(getContext(), PreludeManager.getFullscreenMargin());
		if(position==0) {
			int radius = PreludeManager.getFullscreenRadius();
			// Position 0 shifts left by the gap between radius and its 45-degree point, plus half
			// the width, plus the margin: radius 100, width 40 and a 16 px margin give -(100 - 70
			// + 20 + 16) = -66.
			marginLeft = - ((radius - ((int) (Math.sin(Math.toRadians(45)) * radius)) + (width/2)) + marginLeft);
		} else if (position==1) {
			// Position 1 sits fully outside on the left, offset by its width plus the margin.
			marginLeft = - width - marginLeft;
		} else if (position==3) {
			if(SdkSession.getInstance().getOrientation()==3) {
				marginLeft = super.getMarginLeft(position, width);
			}
		} else {
			marginLeft = super.getMarginLeft(position, width);
		}
		return marginLeft;
	}
	
	@Override
	protected int getMarginRight(int position, int width) {
		int marginRight = SdkSession.dpToPx(getContext(), PreludeManager.getFullscreenMargin());
		if(position==2) {
			// Position 2 mirrors position 1 on the right side.
			marginRight = -width - marginRight;
		} else if(position==4) {
			if(SdkSession.getInstance().getOrientation()==3) {
				marginRight = super.getMarginRight(position, width);
			}
		} else {
			marginRight = super.getMarginRight(position, width);
		}
		return marginRight;
	}
	
	@Override
	protected int getMarginBottom(int position, int height) {
		int marginBottom = 0;
		if(position==0) {
			int radius = PreludeManager.getFullscreenRadius();
			// This is the same 45-degree geometry applied vertically, and since cos 45 equals sin
			// 45, radius 100, height 40 and a 16 px margin also give -66.
			marginBottom = - ((radius - ((int) (Math.cos(Math.toRadians(45)) * radius)) + (height/2)) + SdkSession.dpToPx(getContext(), PreludeManager.getFullscreenMargin()));
		} else {
			marginBottom = super.getMarginBottom(position, height);
		}
		return marginBottom;
	}
	
}
