package com.telvivan.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Icon strip for one view type. It is either a normal child view or, in overlay mode, added
 * directly to the WindowManager by AddOverlayTask.
 */
final class PreludeOverlay extends FrameLayout {

	// current activity, passed by constructor
	Activity activity;
	// instance of impression needed to get ads
	Impression impression;
	// pointer to client's listener for callbacks
	PreludeListener callback;
	// UIconfig object to store UI adaptation settings
	DisplayConfig config;

	// type of view of this ExPrelude
	int type;
	// whether the view is shown as an overlay through the WindowManager
	private boolean overlayMode = false;
	// live displayed prelude layout
	LinearLayout layout;

	// Object used to lock any update to the view
	Object lock = new Object();
	// whether the overlay has been added to the WindowManager
	boolean displayed = false;

	/**
	 * Starts INVISIBLE. RefreshIconsTask makes it visible once the icon layout is built.
	 */
	protected PreludeOverlay(Activity activity, int type, DisplayConfig config, PreludeListener callback, boolean overlayMode) {
		super(activity);
		this.activity = activity;
		this.type = type;
		this.overlayMode = overlayMode;
		// we start as initially invisible
		setVisibility(View.INVISIBLE);
		// allow the content to be refreshed without messing with focus
		setFocusable(false);
		// setFocusableInTouchMode(true) also makes the view focusable again, so the net state is
		// focusable in touch mode.
		setFocusableInTouchMode(true);
		// if null was passed as config, create with default
		this.config = config == null ? new DisplayConfig() : config;
		// use client's listener for callbacks
		this.callback = callback;
	}

	/**
	 * Used to hide the Prelude after an icon has been clicked
	 */
	void onIconClicked(final AppImpression app) {
		Logger.log(PreludeOverlay.class.toString(), "Click on an icon : hide prelude");
		// layout is set by RefreshIconsTask, which also creates the icons that can be clicked.
		layout.setVisibility(INVISIBLE);

		// add main Impression, not previously in notification list because we were waiting for user interaction
		OverlayRegistry.addToNotifications(impression);
		// save app tap time and click status
		app.markTapped();
		// trigger sending of the tap
		SdkSession.getInstance().queueNotification(app);

		// show the current ExView instance
		new ShowCurrentThread(this).start();
	}

	/**
	 * Used to add an icon inside the view
	 * @param layout
	 * @param app
	 */
	final boolean addIconView(LinearLayout layout, AppImpression app) {
		// if app's icon has not been loaded, cancel
		if (app.getIcon() == null) {
			// no icon, no show
			return false;
		}
		// or else, if image is loaded into state, install image into the view
		ImageView view = new ImageView(getContext());
		// set icon source
		view.setImageBitmap(app.getIcon());
		// register click listener
		view.setOnClickListener(new IconClickListener(this, app));
		// Each icon is a square of config.getMaxSize() dp, with the same margin on all four sides.
		int dpWidthInPx = SdkSession.dpToPx(getContext(), config.getMaxSize());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpWidthInPx, dpWidthInPx);
		int dpMarginInPx = SdkSession.dpToPx(getContext(), PreludeManager.getPreludeIconMargin());
		layoutParams.setMargins(dpMarginInPx, dpMarginInPx, dpMarginInPx, dpMarginInPx);
		layout.addView(view, layoutParams);
		return true;
	}

	/**
	 * Used to display the view and start its refresh
	 */
	final void showOverlay() {
		// Overlay mode posts the WindowManager add. Both modes then start the refresh.
		if (isOverlayMode()) {
			// display ExPrelude as visible from its caller thread
			activity.runOnUiThread(new PostShowTask(this));

		}
		OverlayRegistry.refreshOverlay(this);
	}

	/**
	 * To hide the view from the current activity
	 */
	final void hideOverlay() {
		if (isOverlayMode()) {
			Logger.log(PreludeOverlay.class.toString(),
					"Overlay ExPrelude is removed from the WindowManager");
			try {
				WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				// If removeView throws, the overlay stays registered and displayed keeps its
				// value.
				windowManager.removeView(this);
				// Same monitor as AddOverlayTask uses when it sets displayed to true.
				synchronized (this) {
					displayed = false;
				}
			} catch (RuntimeException e) {
				// if an exception occurred, warn user
				Logger.warn(PreludeOverlay.class.toString(), "Failed to remove the overlay");
				// stop here without unregistering the instance
				return;
			}
		}

		OverlayRegistry.removeOverlay(this);
	}

	final WindowManager.LayoutParams buildWindowParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// set height to scale on content
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// idem with width
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// use on screen overlay view
		params.format = PixelFormat.RGBA_8888;
		// place the view according to the configuration
		params.gravity = config.getGravity();
		params.verticalMargin = 0f;
		params.horizontalMargin = 0f;
		// attach the overlay as a dialog of the activity window
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		// the overlay never takes key focus
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// let touches outside the overlay go to the windows behind
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// do not lay out in the whole screen
		params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		// we handle outside touched evens
		params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		return params;
	}

	/**
	 * Hides all content at prepare event fired
	 */
	protected void hideContent() {
		// Only hides the view. It stays attached and registered.
		activity.runOnUiThread(new HideOverlayTask(this));
	}

	/**
	 * Used to switch activity to the newly resumed one, if available
	 */
	protected void attachActivity(Activity activity) {
		// set activity as tracked activity
		this.activity = activity;
		// show the view in UI thread
		this.activity.runOnUiThread(new ShowOverlayTask(this));
	}

	/**
	 * Used to update the content of the view when called by the resuming activity
	 */
	protected void refresh(Impression impression) {
		Logger.log(PreludeOverlay.class.toString(), "Try to refresh ExPrelude");
		// Set before the thread starts, because RefreshIconsTask reads this field.
		this.impression = impression;
		// run a thread which requires a lock to be updated
		new RefreshThread(this).start();
	}

	protected void setCallback(PreludeListener callback) {
		this.callback = callback;
	}

	protected void setLayoutConfig(DisplayConfig config) {
		// if null was passed as config, create with default
		this.config = config == null ? new DisplayConfig() : config;
	}

	protected boolean isOverlayMode() {
		return overlayMode;
	}

	/**
	 * This method is called when the View becomes visible/invisible.
	 * @param changedView : The View whose visibility changed.
	 * @param visibility : The new visibility of changedView.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		Logger.log(ExView.class.toString(), "ExPrelude visibilityChanged detected " + visibility);
		// Fires on every visibility change. The ready flag in addToNotifications limits the
		// impression to one queuing.
		if (this.isVisible()) { // as soon as one of the ExPreludes is visible, we add the main impression
			OverlayRegistry.addToNotifications(impression);
		}
	}

	/**
	 * Used to check whether the window of this instance of ExPrelude is not gone
	 * @return
	 */
	protected boolean isVisible() {
		Logger.log(PreludeOverlay.class.toString(), "ExPrelude getWindowVisibility() " + this.getWindowVisibility());
		// Checks the window's visibility, not this view's own visibility flag.
		return this.getWindowVisibility() != GONE;
	}

	protected int getType() {
		return type;
	}

	protected Activity getActivity() {
		return activity;
	}

	/**
	 * In overlay mode, also re-applies the window layout params after the default attach
	 */
	@Override
	public void onAttachedToWindow() {
		// In overlay mode, the window params are re-applied to the view already added as well.
		if (!isOverlayMode()) {
			super.onAttachedToWindow();
		} else {
			super.onAttachedToWindow();
			try {
				// get window manager
				WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				windowManager.updateViewLayout(this, buildWindowParams());
			} catch (RuntimeException e) {
				Logger.logException(getClass().toString(), "Error when attaching to windows", e);
			}
		}
	}

	protected int getIconCount() {
		return config.getIconCount();
	}

}
