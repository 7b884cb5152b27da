/*
 * Callbacks passed along with a prelude request, each receiving the activity and, for two of them,
 * the prelude type.
 */
package com.telvivan.internal;

import android.app.Activity;

public interface PreludeListener {
    public abstract boolean canShow(Activity activity, int type);
    public abstract void onShow(Activity activity);
    public abstract void onClose(Activity activity);
    public abstract void onCloseWithType(Activity activity, int type);
}
