/*
 * Holds one piece of view content: html, impression id, button URLs for positions 0 to 4, widths,
 * an optional nested prelude and its AppImpression list. It is also a Notification sent to the
 * impression endpoint. create builds it from view JSON, while toJson and fromJson round-trip only
 * the notification fields, so a restored impression has no html, buttons, apps or ttl. It stays
 * pending for the queue until handleResponse marks it notified, and isExpired compares its age
 * with ttl.
 */
package com.telvivan.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Impression is the class which contains informations about impression/view and
 * will be sent to the impression API as a notification.
 */
final class Impression implements Notification {
  private JSONObject impression;
  /**
   * Set by handleResponse; while false, shouldSend and isUnfinished keep the impression in the
   * queue.
   */
  private boolean notified;
  /**
   * Sent as num only for prelude impressions; AdLoader.loadPreludeIcons sets it to the count it
   * was given.
   */
  private int num;
  private Map widths; 
  private Impression preludeImpression;

  /**
   * 1 fullscreen, 2 petit, 3 prelude, as passed by AdLoader and by create for nested preludes.
   */
  private int viewId;
  private String impressionId;
  private HashMap buttonUrls;
  private String html;
  private long creationTime;
  private boolean testMode;
  private boolean ready;
  /**
   * Restored from storage and sent when above 0; nothing in this class raises it.
   */
  private int retry;
  /**
   * True when the content had an apps array; it adds num to the params and changes how clearApps
   * works.
   */
  private boolean prelude;
  private List apps;
  /**
   * Milliseconds. toJson does not store it, so a restored impression has ttl 0 and counts as
   * expired as soon as its creation time has passed.
   */
  private long ttl;

  private Impression() {
    this.html = null;
    this.impressionId = null;
    this.impression = null;
    this.buttonUrls = new HashMap();
    this.widths = new HashMap();
    this.prelude = false;
    this.apps = new ArrayList();
    this.ready = false;
    this.retry = 0;
  }

  /**
   * Given an API JSONObject and other flag, instantiate this class
   * 
   * @param response the JSONObject from the API call
   * @param viewId the type of view
   * @param testMode whether the impression is made in test mode
   * @param ttl the time in milliseconds after which the impression expires
   * @return an instance of Impression or null if we cannot instantiate one
   */
  protected static Impression create(JSONObject response, int viewId, boolean testMode, long ttl) {
    // Returns null for an empty object, an empty html string or a missing impression_id, and for
    // any JSONException, such as a width value that is not an int. An absent html key is allowed
    // and leaves html null. viewId and testMode are set last, only once everything else has
    // parsed.
    long start = System.currentTimeMillis();
    Impression impression = new Impression();
    impression.creationTime = System.currentTimeMillis();  
    impression.ttl = ttl;
    
    try {
      if (response.length() == 0) {
        Logger.log(Impression.class.toString(), "No content for this type of view");
        return null;
      }

      if (response.has("html")) { 
        String html = response.getString("html");
        if (html == null || html.length() == 0) {
          Logger.log(Impression.class.toString(), "No html for this impression "
              + response.getString("impression_id")); 
          return null;
        }
        impression.setHtml(html);
      }

      impression.setImpressionId(response.getString("impression_id"));

      if (response.has("impression"))
        impression.setImpression(response.getJSONObject("impression"));

      // button positions: 0 close, 1 back, 2 finish, 3 back landscape, 4 finish landscape
      if (response.has("close_button_url"))
        impression.setButtonUrl(0,
            response.getString("close_button_url"));

      if (response.has("back_button_url"))
        impression.setButtonUrl(1,
            response.getString("back_button_url"));

      if (response.has("finish_button_url"))
        impression.setButtonUrl(2,
            response.getString("finish_button_url"));

      if (response.has("back_landscape_button_url"))
        impression.setButtonUrl(3,
            response.getString("back_landscape_button_url"));

      if (response.has("finish_landscape_button_url"))
        impression.setButtonUrl(4,
            response.getString("finish_landscape_button_url"));

      if (response.has("width")) {
        Iterator<String> it = response.getJSONObject("width").keys();
        String key = null;
        while(it.hasNext()) {
          key = it.next();
          impression.getWidths().put(key, response.getJSONObject("width").getInt(key));
        }
      }

      if (response.has("prelude")) {
        // 3 is the view type of the prelude
        Impression preludeImpression = create(response.getJSONObject("prelude"), 3, testMode, ttl);
        impression.setPreludeImpression(preludeImpression);
      }

      if (response.has("apps")) {
        impression.setPrelude(true);
        JSONArray applications = response.getJSONArray("apps");
        for (int i = 0; i < applications.length(); i++) {
          // Each app takes this impression's id and view id; apps that fail to build are logged
          // and skipped.
          AppImpression appImpression = AppImpression.create(applications.getJSONObject(i), impression.getImpressionId(), viewId ,testMode);
          if (appImpression != null)
            impression.getApps().add(appImpression);
          else
            Logger.warn(Impression.class.toString(), "Error when loading an App for the prelude");
        }
      }

      impression.setViewId(viewId);
      impression.setTestMode(testMode);
    } catch (JSONException e) {
      Logger.log(Impression.class.toString(),
          "Error with the response from view API", e);
      Logger.warn("Error in view content");
      return null;
    }
    Logger.log(Impression.class.toString(), "build impression from JSON", start);
    return impression;
  }
  
  /**
   * Restores an impression written by toJson. All nine keys are required, and a missing one gives
   * null. NotificationQueue tries this only after AppImpression.fromJson returned null.
   */
  protected static Impression fromJson(JSONObject jAppImpression) {
    if (jAppImpression != null) {
      try {
        Impression impression = new Impression();
        impression.setImpression(jAppImpression.getJSONObject("impression"));
        impression.setImpressionId(jAppImpression.getString("impression_id"));
        impression.setViewId(jAppImpression.getInt("view_id"));
        impression.setCreationTime(jAppImpression.getLong("creation_time"));
        impression.setNotified(jAppImpression.getBoolean("notified"));
        impression.setNum(jAppImpression.getInt("num"));
        impression.setTestMode(jAppImpression.getBoolean("test_mode"));
        impression.setPrelude(jAppImpression.getBoolean("prelude"));
        impression.setRetry(jAppImpression.getInt("retry"));
        return impression;
      } catch (JSONException e) {
        Logger.log(Impression.class.toString(), "Not possible to instantiate an Impression from this JSONObject instance");
      }
    } else {
      Logger.warn(AppImpression.class.toString(), "JSONObject cannot be null to instantiate an Impression");
    }
    return null;
  }

  /**
   * A new, not yet ready Impression holding the prelude content of this one, so that a newly
   * registered overlay loads its icons and queues the prelude impression once more.
   *
   * @return the copy, or null where this impression has no prelude
   */
  protected Impression copy() {
    if (preludeImpression == null) {
      return null;
    }
    Impression copy = new Impression();
    copy.impression = preludeImpression.impression;
    copy.impressionId = preludeImpression.impressionId;
    copy.viewId = preludeImpression.viewId;
    copy.testMode = preludeImpression.testMode;
    copy.num = preludeImpression.num;
    copy.prelude = preludeImpression.prelude;
    copy.apps.addAll(preludeImpression.getApps());
    return copy;
  }

  protected String getHtml() {
    return html;
  }

  protected String getButtonUrl(int position) {
    return (String) buttonUrls.get(position);
  }

  protected void setButtonUrl(int position, String url) {
    buttonUrls.put(position, url);
  }

  protected void setCreationTime(long creationTime) {
    this.creationTime = creationTime;
  }
  
  protected void setPreludeImpression(Impression preludeImpression) {
    this.preludeImpression = preludeImpression;
  }

  protected void setHtml(String html) {
    this.html = html;
  }

  /**
   * Any response, whatever its content, marks the impression done; NotificationQueue calls this
   * only after a request that raised no ApiException.
   */
  @Override
  public void handleResponse(JSONObject response) {
    notified = true;
  }
  
  protected void setNotified(boolean notified) {
    this.notified = notified;
  }
  
  /**
   * enqueue therefore never removes a stored notification when adding an Impression, even one with
   * the same id.
   */
  @Override
  public boolean replaces(Notification notif) {
    return false;
  }

  @Override
  public boolean shouldSend(List existing) {
    return !notified;
  }

  protected String getImpressionId() {
    return impressionId;
  }

  protected void setImpressionId(String impressionId) {
    this.impressionId = impressionId;
  }

  protected void setImpression(JSONObject impression) {
    this.impression = impression;
  }

  protected void setTestMode(boolean testMode) {
    this.testMode = testMode;
  }

  protected boolean hasButtonUrl(int position) {
    return getButtonUrl(position) != null;
  }

  protected JSONObject getImpression() {
    return impression;
  }

  protected void setViewId(int viewId) {
    this.viewId = viewId;
  }

  protected void setPrelude(boolean isPrelude) {
    this.prelude = isPrelude;
  }

  protected Map getWidths() {
    return widths;
  }

  protected void setNum(int num) {
    this.num = num;
  }

  protected void setReady(boolean ready) {
    this.ready = ready;
  }

  protected int getViewId() {
    return viewId;
  }
  
  protected void setRetry(int retry) {
    this.retry = retry;
  }

  @Override
  public JSONObject toJson() {
    JSONObject jImpression;
    try {
      jImpression = new JSONObject();
      jImpression.put("impression", impression);
      jImpression.put("impression_id", impressionId);
      jImpression.put("view_id", viewId);
      jImpression.put("creation_time", creationTime);
      jImpression.put("notified", notified);
      jImpression.put("num", num);
      jImpression.put("test_mode", testMode);
      jImpression.put("prelude", prelude);
      jImpression.put("retry", retry);
    } catch (JSONException e) {
      Logger.log(getClass().toString(), "Failed to convert to JSON Object", e);
      jImpression = null;
    }
    return jImpression;
  }
  
  /**
   * The first event id wins and later calls are only logged; nothing happens when there is no
   * payload.
   */
  protected void addEventId(int eventId) {
    if (impression != null) {
      try {
        if (!impression.has("event_id")) {
          impression.put("event_id", eventId);
        } else {
          Logger.log(Impression.class.toString(), "Impression object has already an event_id key");
        }
      } catch (JSONException e) {
        Logger.log(Impression.class.toString(), "Error when adding event_id to impression object", e);
      }
    }
  }

  @Override
  public List getParams() {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("impression_id", getImpressionId()));
    params.add(new BasicNameValuePair("data", getImpression().toString()));
    params.add(new BasicNameValuePair("view_id", String.valueOf(getViewId())));
    if (prelude) {
      params.add(new BasicNameValuePair("num", String.valueOf(getNum())));
    }
    if (testMode && !SdkSettings.isTestMode()) 
      params.add(new BasicNameValuePair("test", String.valueOf(1)));
    
    if (retry > 0)
      params.add(new BasicNameValuePair("retry", String.valueOf(retry)));
    
    return params;
  }

  @Override
  public long getCreationTime() {
    return creationTime;
  }

  @Override
  public String getApiName() {
    return "impression";
  }

  @Override
  public boolean isUnfinished() {
    return !notified;
  }

  @Override
  public String getDescription() {
    return Impression.class.toString() + " impression_id=[" + impressionId + "]"
        + (retry > 0 ? " retry count : " + retry : "");
  }

  /**
   * Always false, so NotificationQueue.isTooOld never drops an impression for age.
   */
  @Override
  public boolean checksInstall() {
    return false;
  }

  protected int getNum() {
    return num;
  }
  
  protected Impression getPreludeImpression() {
    return preludeImpression;
  }

  /**
   * The lock covers only returning the reference; callers that iterate, as clearApps does, must
   * synchronize on the list themselves.
   */
  protected List getApps() {
    synchronized (apps) {
      return apps;
    }
  }

  /**
   * A non-prelude impression that has a prelude delegates to it; otherwise each app's icon is
   * cleared and the list emptied. Because copy shares AppImpression objects, clearing icons here
   * also clears them for other holders.
   */
  protected void clearApps() {
    if (!prelude && preludeImpression != null) {
      preludeImpression.clearApps();
    } else {
      synchronized (apps) {
        if (!apps.isEmpty()) {
          AppImpression app;
          for (Iterator iter = apps.iterator(); iter.hasNext();) {
            app = (AppImpression) iter.next();
            app.clearIcon();
          }
          apps.clear();
        }
      }
    }
  }

  /**
   * Returns the app id of the first prelude app, in list order, that has an icon. Example: apps A
   * (no icon), B (icon), C (icon) give B; the result is null when there is no prelude or no icon.
   * LoadThread sends it as prev_app_id.
   */
  protected String getLastAppId() {
    String appId = null;
    if (preludeImpression != null && !preludeImpression.getApps().isEmpty()) {
      for (Iterator iter = preludeImpression.getApps().iterator(); iter.hasNext();) {
        AppImpression app = (AppImpression) iter.next();
        if (app.getIcon() != null) {
          appId = app.getAppId();
          break;
        }
      }
    }
    return appId;
  }

  protected boolean isReady() {
    return ready;
  }

  /**
   * Uses strictly greater than ttl: with ttl 60000, an impression is still valid exactly 60000 ms
   * after creation and expires a millisecond later.
   */
  protected boolean isExpired() {
    return (System.currentTimeMillis() - creationTime) > ttl;
  }
}
