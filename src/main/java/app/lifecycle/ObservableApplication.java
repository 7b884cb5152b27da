/*
 * Application that keeps a list of observers and broadcasts events to them, and wraps reads and
 * writes of the default SharedPreferences. The Observable activity and service base classes add
 * themselves on creation and remove themselves on destruction. quit() broadcasts
 * APPLICATION_QUIT_EVENT so each of them closes, then clears the recorded service name so
 * checkinService will start the service again. onCreate stores the package name in a static field
 * for code that has no Context.
 */
package app.lifecycle;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObservableApplication extends Application implements Observable {

  private static final String tag = ObservableApplication.class.getSimpleName();
  public static String packageName;
  protected ComponentName serviceName = null;
  private String result = "ER_OK";
  private RunMode state = RunMode.NONE;

  public static int getPrefInt(Context context, String key, int dflt) {
    return getPrefs(context).getInt(key, dflt);
  }

  public void quit() {
    notifyObservers("APPLICATION_QUIT_EVENT");

    serviceName = null;
  }

  /**
   * Shared with the add, delete and notify methods; the order of adds is the order of
   * notification.
   */
  private List observers = new ArrayList();

  /**
   * An observer already in the list is not added again, so it is never notified twice for one
   * event.
   */
  public synchronized void addObserver(Observer o) {
    Log.i(tag, "addObserver(" + o + ")");
    if (observers.indexOf(o) < 0) observers.add(o);
  }

  /**
   * Starts the service only while no component name is recorded. startService returns null when no
   * matching service exists, which leaves the name null so the next call tries again.
   */
  public void checkinService(Class cls) {
    if (serviceName == null) {
      Log.i(tag, "checkin()");
      serviceName = startService(new Intent(this, cls));
      if (serviceName == null)  Log.i(tag, "checkin(): failed to startService()");

    }
  }

  /**
   * Calls each observer's update on the calling thread, in the order they were added.
   */
  public void notifyObservers(Object arg) {
    Log.i(tag, "notifyObservers(" + arg + ")");

    Iterator it = observers.iterator();
    while (it.hasNext()) {
      Observer obs = (Observer) it.next();
      Log.i(tag, "notify observer = " + obs);
      obs.update(this, arg);
    }
  }

  public boolean getBooleanSetting(String key, boolean defaultValue) {
    return getPrefs().getBoolean(key, defaultValue);
  }

  /**
   * Same store as the static getPrefs, reached through the application context.
   */
  public SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }

  public static boolean getPrefBoolean(Context context, String key, boolean dflt) {
    return getPrefs(context).getBoolean(key, dflt);
  }

  /**
   * commit writes synchronously and returns only after the value is stored.
   */
  public static void putPrefInt(Context context, String key, int value) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public static void putPrefBoolean(Context context, String key, boolean value) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public static SharedPreferences getPrefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Builds the path from the external storage root plus the package name; the directory is not
   * created here.
   */
  public static String getStoragePath(Context context) {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
            + context.getPackageName();
  }

  public synchronized void deleteObserver(Observer o) {
    Log.i(tag, "deleteObserver(" + o + ")");
    observers.remove(o);
  }

  public void putBooleanSetting(String key, boolean value) {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public void onCreate() {
    Log.i(tag, "onCreate()");
    packageName = getApplicationContext().getPackageName();
  }
}
