/*
 * Shows an impression's HTML in a WebView inside a RelativeLayout with optional bitmap buttons,
 * either in the view tree or added straight to the activity's WindowManager as its own window.
 * display and show are called off the UI thread: they post building and loading to the activity's
 * UI thread and block on lock until a notifyAll or the animation timeout, and display then
 * registers the view with PreludeManager under exViewId. Dismissal, cancellation and the back key
 * unregister the view and report to the listener on the UI thread, and dismissal also sets state
 * to 5. Subclasses tune size, gravity, overlay mode and button margins through the protected
 * fields and margin hooks.
 */
package com.telvivan.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class ExView extends FrameLayout {

    /**
     * Default for exViewId, the key under which PreludeManager.setView registers and clears this
     * view; ShowPreludeThread acts only on this type.
     */
    protected static final int TYPE_FULLSCREEN = 1;
    
    /**
     * Dismiss cause that also finishes the displaying activity.
     */
    protected static final int DISMISS_EVENT_WEBVIEW = 2;
    
    /**
     * Set by display; the listener callbacks and finish calls skip their work when it is null or
     * finishing.
     */
    protected Activity activity;
	/**
	 * Built by buildLayout and holds the WebView and the buttons; createButton adds to it, so it
	 * must exist before any button is made.
	 */
	RelativeLayout layout;
    protected WebView webView;
    /**
     * Button bitmaps by button type.
     */
    private Map bitmaps = null;
    private ImageView closeButton = null;
    private ImageView leftOverlayButton = null;
    private ImageView rightOverlayButton = null;
    private ImageView topOverlayButton = null;
    private ImageView bottomOverlayButton = null;

    /**
     * Its callbacks are posted to the activity's UI thread rather than called on the caller's
     * thread.
     */
    protected PreludeListener listener = null;
    /**
     * Size of the WebView, which is centred in the layout; overlayWidth and overlayHeight instead
     * size the window that addOverlay creates.
     */
    protected int width = LayoutParams.WRAP_CONTENT;
    protected int height = LayoutParams.WRAP_CONTENT;
    protected int overlayHeight = LayoutParams.WRAP_CONTENT;
    protected int overlayWidth = LayoutParams.WRAP_CONTENT;
    protected int gravity = Gravity.CENTER;
    protected int backgroundColor = Color.BLACK;
    /**
     * ColorDrawable alpha runs from 0 to 255, so the default 0 makes backgroundColor fully
     * transparent.
     */
    protected int backgroundAlpha = 0;
    
    /**
     * When true the window gets its own type and stays focusable, so dispatchKeyEvent can take the
     * back key; when false the window is created not focusable.
     */
    protected boolean overlay = false;
	protected int exViewId = TYPE_FULLSCREEN;
    protected View.OnClickListener clickListener = null;
    
    /**
     * This object is used to wait for the rendering to occur
     */
    Object lock = new Object();
    /**
     * The state of the ExView
     * 
     * 0 : created
     * 1 : layout built
     * 5 : dismissed
     */
    int state = 0;
    
    private boolean overlayVisible = true;

    private Impression exData;

    /**
     * Copied from display's closeActivity; it picks which buttons updateButtonVisibility shows
     * after rotation, and whether a failed show finishes the activity.
     */
    private boolean finishOnFail = false;
    /**
     * Time at which the content started to load in the webview
     */
    long startTime = 0;

    /**
     * Create a new ExView for the given impression and button bitmaps.
     * 
     * @param context Activity object
     */
    protected ExView(final Context context, final Impression exData, final Map bitmaps) {
        super(context);
		this.exData = exData;
        this.bitmaps = bitmaps;
        this.overlayVisible = true;
    }

    /**
     * Returns null and adds nothing when bitmaps is null or has no bitmap for type, so any button
     * field may stay null and every caller checks it. New buttons start GONE until
     * updateButtonVisibility shows them.
     */
    private ImageView createButton(final int type, final List addRules, final List removeRules, final int previousId, final int eventId) {
    	final Bitmap bitmap = this.bitmaps != null ? (Bitmap) this.bitmaps.get(type) : null;
    	ImageView imageView = null;
    	// create the ImageView which represents the button
    	if (bitmap != null) {
    		imageView = new ImageView(getContext());
    		imageView.setOnClickListener(new ButtonClickListener(this, eventId));
    		imageView.setVisibility(GONE);
    		imageView.setImageBitmap(bitmap);
    		
    		// create LayoutParameters for the button, scaled to the screen density
    		float scaleFactor = 1.0f;
    		// Scales from the density the bitmap was drawn for to the screen's; a value of 0 or
    		// less keeps pixel size. Example: densityDpi 480 and buttonDensity 320 give 1.5, so a
    		// 40x40 bitmap becomes 60x60.
    		final int buttonDensity = PreludeManager.getCloseButtonDensity();
    		if (buttonDensity > 0) {
    			scaleFactor = (float) getContext().getResources().getDisplayMetrics().densityDpi / buttonDensity;
    		}
    		final int buttonWidth = (int) (bitmap.getWidth() * scaleFactor);
    		final int buttonHeight = (int) (scaleFactor * bitmap.getHeight());
    		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    		
    		if (addRules != null) {
	    		for (final Integer rule : (List<Integer>) addRules) {
	    			// Each add rule anchors the button to previousId, the WebView's id.
	    			params.addRule(rule, previousId);
	    		}
    		}
    		if (removeRules != null) {
	    		for (final Integer rule : (List<Integer>) removeRules) {
	    			// A rule with anchor 0 clears that rule instead of setting it.
	    			params.addRule(rule, 0);
	    		}
    		}
    		// Margins come from the overridable hooks, which all return 0 here.
    		final int marginLeft = getMarginLeft(type, buttonWidth);
    		final int marginTop = getMarginTop(type, buttonHeight);
    		final int marginRight = getMarginRight(type, buttonWidth);
    		final int marginBottom = getMarginBottom(type, buttonHeight);
    		params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    		layout.addView(imageView, params);
    	}
    	return imageView;
    }
    
    /**
     * Called when the ExView can't be displayed: unregisters the view,
     * wakes up the threads waiting for the rendering and optionally
     * notifies the listener.
     */
    void cancelShow(final int reason, final boolean finishActivity) {
    	Logger.log(ExView.class.toString(), "Can't show ExView for reason number " + reason);
    	PreludeManager.setView(exViewId, null);        
    	// Wakes a thread blocked in waitForRender, so display or show returns without waiting for
    	// the timeout.
    	synchronized(lock) {
            lock.notifyAll();
        }
    	if (finishActivity) {
    		notifyShowNotPossible(this.activity, reason, listener, finishOnFail);
    	}
    }
    
    /**
     * With a listener, AutoFinishTask makes the report and the finish decision on the UI thread;
     * without one, the activity is finished directly only when finishActivity is set. Nothing
     * happens when activity is null.
     */
    protected static void notifyShowNotPossible(final Activity activity, final int reason, final PreludeListener listener, final boolean finishActivity) {
    	Logger.log(ExView.class.toString(), "onShowNotPossible() is called");
        if (activity != null) {
        	if (listener != null) {
        		activity.runOnUiThread(new AutoFinishTask(listener, activity, reason, finishActivity));
        	} else if (finishActivity) {
        		if (!activity.isFinishing()) {
        			activity.finish();
        		}
        	}
        }
    }

    protected static void notifyShow(final Activity activity, final PreludeListener listener) {
    	// No-op when either the listener or the activity is null.
    	if (listener != null && activity != null) {
    		activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				listener.onShow(activity);
    			}
    		});
    	}
    }

    void updateButtonVisibility(final boolean closeActivity) {
    	// Every button is hidden first so a rotation never leaves the other orientation's pair
    	// visible. With closeActivity, landscape shows top and bottom and portrait shows left and
    	// right; otherwise only the close button shows.
    	if (rightOverlayButton != null) {
    		rightOverlayButton.setVisibility(View.GONE);
    	}
    	if (leftOverlayButton != null) {
    		leftOverlayButton.setVisibility(View.GONE);
    	}
    	if (topOverlayButton != null) {
    		topOverlayButton.setVisibility(View.GONE);
    	}
    	if (bottomOverlayButton != null) {
    		bottomOverlayButton.setVisibility(View.GONE);
    	}
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
        if (closeActivity) {
            final boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
            	if (topOverlayButton != null) {
            		topOverlayButton.setVisibility(View.VISIBLE);
            	}
            	if (bottomOverlayButton != null) {
            		bottomOverlayButton.setVisibility(View.VISIBLE);
            	}
            } else {
                if (rightOverlayButton != null) {
                	rightOverlayButton.setVisibility(View.VISIBLE);
                }
                if (leftOverlayButton != null) {
                    leftOverlayButton.setVisibility(View.VISIBLE);
                }
            }
        }
        if (!closeActivity && closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Changes the state of the ExView to 5 (dismissed), unregisters it and
     * finishes the activity when the cause is DISMISS_EVENT_WEBVIEW.
     */
    private void dismissWithCause(final int dismissCause) {
        // onDismiss posts the listener callback before the state changes to 5 and the view is
        // unregistered; only DISMISS_EVENT_WEBVIEW finishes the activity.
        clickListener = null;
        onDismiss(dismissCause);
        state = 5;
        PreludeManager.setView(exViewId, null);
        if (dismissCause == DISMISS_EVENT_WEBVIEW) {
        	if (activity != null) {
        		if (!activity.isFinishing()) {
        	        activity.finish();
        		}
        	}
        }
    }

    /**
     * Starts INVISIBLE so nothing shows before the content renders, and sets state to 1 only after
     * the layout is attached. Button types 0 to 4 map to close, right, left, top and bottom, each
     * placed relative to the WebView.
     */
    private void buildLayout() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVisibility(View.INVISIBLE);

        final ColorDrawable drawable = new ColorDrawable(this.backgroundColor);
        drawable.setAlpha(this.backgroundAlpha);
        setBackgroundDrawable(drawable);

        this.layout = new RelativeLayout(getContext());

        if (this.clickListener != null) {
        	this.layout.setOnClickListener(this.clickListener);
        }
        setupWebView();
        // Id 1 is the anchor that every createButton call passes as previousId.
        this.webView.setId(1);
        final RelativeLayout.LayoutParams fillParent = new RelativeLayout.LayoutParams(this.width, this.height);
        fillParent.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.layout.addView(this.webView, fillParent);

        final List closeButtonAddRules = new ArrayList();
        closeButtonAddRules.add(RelativeLayout.ABOVE);
        closeButtonAddRules.add(RelativeLayout.RIGHT_OF);
        this.closeButton = createButton(0, closeButtonAddRules, null, this.webView.getId(), 1);
        
        final List leftOverlayAddRules = new ArrayList();
        leftOverlayAddRules.add(RelativeLayout.BELOW);
        leftOverlayAddRules.add(RelativeLayout.LEFT_OF);
        this.leftOverlayButton = createButton(2, leftOverlayAddRules, null, this.webView.getId(), 2);
        
        final List rightOverlayAddRules = new ArrayList();
        rightOverlayAddRules.add(RelativeLayout.BELOW);
        rightOverlayAddRules.add(RelativeLayout.RIGHT_OF);
        this.rightOverlayButton = createButton(1, rightOverlayAddRules, null, this.webView.getId(), 1);
        
        final List bottomOverlayAddRules = new ArrayList();
        final List bottomOverlayRemoveRules = new ArrayList();
    	bottomOverlayAddRules.add(RelativeLayout.LEFT_OF);
    	// The same remove list is reused for the top button, so both edge buttons drop
    	// CENTER_IN_PARENT.
    	bottomOverlayRemoveRules.add(RelativeLayout.CENTER_IN_PARENT);
    	this.bottomOverlayButton = createButton(4, bottomOverlayAddRules, bottomOverlayRemoveRules, this.webView.getId(), 2);
    	
        final List topOverlayAddRules = new ArrayList();
        topOverlayAddRules.add(RelativeLayout.RIGHT_OF);
        this.topOverlayButton = createButton(3, topOverlayAddRules, bottomOverlayRemoveRules, this.webView.getId(), 1);
        
        addView(this.layout);

        this.state = 1;
    }

    /**
     * The callback runs only when the activity is alive and a listener is set; otherwise dismissal
     * is silent.
     */
    private void onDismiss(final int dismissCause) {
    	Logger.log(ExView.class.toString(), "onDismiss() is called");
    	if (this.activity != null) {
    		if (!this.activity.isFinishing()) {
		    	if (this.listener != null) {
		    		this.activity.runOnUiThread(new CloseWithTypeCallbackTask(this, dismissCause));
		    	}
    		}
    	}
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint({ "SetJavaScriptEnabled" })
    private void setupWebView() {
        this.webView = new WebView(getContext());
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setBackgroundColor(0x00000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        try {
	        	// Asks for software rendering through reflection; any failure is swallowed and
	        	// setup goes on with the default layer type.
	        	View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class }).invoke(this.webView, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
	        } catch (Exception e) {
	        }
        }

        this.webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// Exposes this object to page scripts as ExchangerJS, only on API 17 and above.
        	this.webView.addJavascriptInterface(this, "ExchangerJS");
        }
        this.webView.getSettings().setUserAgentString(ApiClient.getInstance().getUserAgent());
        // Bypasses the cache, so each load fetches the content anew.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.webView.setWebViewClient(new PreludeWebViewClient(this));
        this.webView.setPictureListener(new PictureVisibilityListener(this));
    }
    
    /**
     * Needs setupWebView to have run, since it uses webView. An override URL from SdkSettings wins
     * over the impression HTML; otherwise the HTML loads as UTF-8 text/html with no base URL.
     */
    final void loadContent() {
    	this.startTime = System.currentTimeMillis();
        Logger.log(ExView.class.toString(), "TIMER start to load in the webview");
        final String urlOverride = SdkSettings.getUrlOverride();
        if (urlOverride != null) {
        	Logger.log(ExView.class.toString(), "Load a dummy content url");
        	this.webView.loadUrl(urlOverride);
        } else {
        	Logger.log(ExView.class.toString(), "Load html content");
        	this.webView.loadDataWithBaseURL(null, this.exData.getHtml(), "text/html", "utf-8", null);
        }
    }

    /**
     * Object.wait needs the monitor of lock, so every caller calls this inside synchronized(lock);
     * waiting releases it so cancelShow can take it to notify. A timeout of 0 or less waits with
     * no limit, and an interrupt is logged and the method returns as if rendering had finished.
     */
    private void waitForRender() {
        final int timeout = PreludeManager.getAnimationTimeout();
        try {
        	if (timeout > 0) {
            	this.lock.wait(timeout);
        	} else {
        		this.lock.wait();
        	}
        } catch (InterruptedException e) {
            Logger.logError(getClass().toString(), "Interrupt while waiting for rendering dismiss", e);
        }
    }
    
    /**
     * Marks the impression of this ExView as displayed and reports it
     * to the session, once.
     */
    final void recordImpression() {
        // The ready flag keeps the same impression from being queued twice; a null exData is
        // ignored.
        if (this.exData != null && !this.exData.isReady()) {
        	this.exData.setReady(true);
			SdkSession.getInstance().queueNotification(this.exData);
        }
    }
    
    private boolean canShow() {
    	boolean activityState = true;
        if (this.activity == null || this.activity.isFinishing()) {
        	Logger.log("[Show] can't show because of displaying activity");
            activityState = false;
        }
        return activityState;
    }
    
    /**
     * activity must be set by display first. A RuntimeException from WindowManager is logged, not
     * thrown, so a failed add leaves the view detached.
     */
    final void addOverlay() {
        if (isOverlayVisible()) {
	        Logger.log(getClass().toString(), "Overlay ExView is added to the WindowManager");
	        try {
	        	final WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
	            final WindowManager.LayoutParams params = createOverlayParams();
	            windowManager.addView(this, params);
	        } catch (RuntimeException e) {
	        	Logger.logError(ExView.class.toString(), "Failed to show the overlay", e);
	        }
        }
    }
    
    final void removeOverlay() {
        if (isOverlayVisible()) {
        	if (this.activity != null) {
		        Logger.log(getClass().toString(), "Overlay ExView is removed from the WindowManager");
		        try {
		        	final WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
			        // removeView throws when the view was never added; that case is only logged as
			        // a warning.
			        windowManager.removeView(this);
		        } catch (RuntimeException e) {
		            Logger.warn(ExView.class.toString(), "Failed to remove the overlay");
		        }
        	}
        }
    }
    
    private WindowManager.LayoutParams createOverlayParams() {
    	final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = this.overlayHeight;
        params.width = this.overlayWidth;
        params.format = PixelFormat.RGBA_8888;
    	params.gravity = this.gravity;
        params.verticalMargin = 0f;
        params.horizontalMargin = 0f;
        // A non-overlay window starts from FLAG_NOT_FOCUSABLE; an overlay keeps the default flags
        // and sets a window type instead, so it can receive keys.
        if (!this.overlay) {
	        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
        	params.type = 3029;
        }
        // allow touch events outside the view
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // avoid fullscreen
        params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // be notified of touches outside the window
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        return params;
    }

    final void onShow() {
        Logger.log(ExView.class.toString(), "onShow() is called");
        // CloseCallbackTask is posted only when the activity is alive and a listener is set.
        if (this.activity != null) {
        	if (!this.activity.isFinishing()) {
		        if (this.listener != null) {
		        	this.activity.runOnUiThread(new CloseCallbackTask(this));
		        }
        	}
        }
    }
    
    /**
     * Left margin of the button of the given type; 0 by default.
     */
    protected int getMarginLeft(final int type, final int width) {
    	int margin = 0;
    	return margin;
    }
    
    /**
     * Remove the current ExView for the given dismiss cause.
     */
    protected void dismiss(final int dismissCause) {
    	// WebViewDestroyTask is posted to the UI thread, while dismissWithCause runs at once on
    	// the caller's thread, so unregistering can happen before the WebView is destroyed.
    	Logger.log(getClass().toString(), "dismiss for cause " + dismissCause);
        if (this.activity != null) {
        	if (!this.activity.isFinishing()) {
        		this.activity.runOnUiThread(new WebViewDestroyTask(this));
        	}
        }
        dismissWithCause(dismissCause);
    }

    /**
     * Builds the ExView and loads its content on the UI thread of the
     * given activity, then waits for the rendering.
     */
    protected void show(final Activity activity) {
    	// Does nothing for a null activity and, unlike display, does not register the view with
    	// PreludeManager.
    	if (activity != null) {
	        synchronized(this.lock) {
	        	activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	long t = System.currentTimeMillis();
		                buildLayout();
		                Logger.logTime(ExView.class.toString(), "ExView.build()", t);
		                t = System.currentTimeMillis();
		                loadContent();
		                Logger.logTime(ExView.class.toString(), "ExView.load()", t);
		            }
		        });
	        	// Blocks the calling thread while the posted build and load run on the UI thread.
	        	waitForRender();
    		}
    	}
    }

    /**
     * Display the ExView on top of the given activity and wait for the
     * rendering before registering it.
     * 
     * This method can not be called from the main thread.
     */
    protected void display(final Activity activity, final boolean closeActivity, final PreludeListener listener) {
    	this.activity = activity;
		this.listener = listener;
    	finishOnFail = closeActivity;
    	
    	int type;
    	
    	// The impression records event id 2 when the activity is to be closed, otherwise 1.
    	if (closeActivity) {
    		type = 2;
    	} else {
    		type = 1;
    	}
    	
        this.exData.addEventId(type);
        
        // Fails for a null or finishing activity; cancelShow(1, true) then unregisters, wakes
        // waiters and reports through notifyShowNotPossible, which finishes the activity only if
        // closeActivity was true.
        if (canShow()) {
	    	synchronized(this.lock) {
		    	this.activity.runOnUiThread(new DisplayViewTask(this, closeActivity));
		        waitForRender();
		        // Registration happens after waitForRender returns, whether it was notified or the
		        // timeout expired.
		        PreludeManager.setView(exViewId, this);
	    	}
        } else {
        	Logger.warn(ExView.class.toString(), "Error because can't display");
			cancelShow(1, true);
        }
    }
    
    protected boolean isOverlayVisible() {
    	// Set to true by the constructor and never changed here, so the overlay paths in
    	// addOverlay, removeOverlay and onAttachedToWindow run unless a subclass overrides this.
    	return overlayVisible;
    }

    /**
     * Right margin of the button of the given type; 0 by default.
     */
    protected int getMarginRight(final int type, final int width) {
    	int margin = 0;
    	return margin;
    }

    protected Impression getExData() {
    	return this.exData;
    }

    /**
     * Top margin of the button of the given type; 0 by default.
     */
    protected int getMarginTop(final int type, final int height) {
    	int margin = 0;
    	return margin;
    }

    /**
     * Bottom margin of the button of the given type; 0 by default.
     */
    protected int getMarginBottom(final int type, final int height) {
    	int margin = 0;
    	return margin;
    }

    /**
     * Dismisses the ExView on the back key when it is shown as an overlay.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
    	// Consumes only the first ACTION_DOWN of BACK when overlay is true; everything else goes
    	// to FrameLayout. Cause 0 does not finish the activity.
    	boolean handled = true;
    	Logger.log(ExView.class.toString(), "Back button click event " + (this.state == 4) + " " + this.overlay + " " + (event.getRepeatCount() == 0) + " " + (event.getAction() == KeyEvent.ACTION_DOWN) + " " + (event.getKeyCode() == KeyEvent.KEYCODE_BACK));
        if (this.overlay && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	this.state = 5;
            Logger.log(ExView.class.toString(), "Back button click event");
            dismiss(0);
        } else {
        	handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

	@Override
	public void onAttachedToWindow() {
		// Reapplies createOverlayParams once attached so the window uses the current field values;
		// failure is logged.
		if (isOverlayVisible()) {
			super.onAttachedToWindow();
			try {
				final WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);			
	            windowManager.updateViewLayout(this, createOverlayParams());
	        } catch (RuntimeException e) {
	    		Logger.logError(getClass().toString(), "Error when attaching to windows", e);
	        }
		} else {
			super.onAttachedToWindow();
		}
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		// Orientation decides which button pair shows, so visibility is recomputed on every
		// configuration change.
		updateButtonVisibility(finishOnFail);
	}

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // An expired impression is dismissed with cause 7 when the window becomes visible or
        // invisible; cause 7 does not finish the activity.
        if (visibility != View.GONE && this.exData.isExpired()) {
            Logger.log(ExView.class.toString(), "Visiblity of ExView changed and impression expired so we dismiss");
            dismiss(7);
        }
    }

}
