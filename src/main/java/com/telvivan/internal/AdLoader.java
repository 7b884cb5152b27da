/*
 * Loads content for the fullscreen (type 1) and petit (type 2) views in the background and hands
 * it to callers. startLoad starts a LoadThread, which calls fetchFeatures to sort candidate ads
 * and cross promotions by whether their package is installed. It then passes the resulting
 * parameters to loadView, which stores Impression objects and pre-downloads their button bitmaps.
 * The static impressions, bitmaps and state fields are shared with LoadThread, and getImpression
 * and getBitmaps join a running load before reading them.
 */
package com.telvivan.internal;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdLoader retrieves the content to be shown in the fullscreen and petit views.
 * 
 * This is done by:
 * 
 * - Calling features API in order to get the ads and cross promotions which are not installed
 * - Then calling the view API in order to get html and impression id
 * 
 * also by:
 * 
 * - Fetching bitmaps from the URL provided
 */
final class AdLoader {
  /**
   * The current load thread; startLoad replaces it only after it has finished, so at most one load
   * runs at a time.
   */
  private static Thread loadThread = null;
  /**
   * View type, boxed as an Integer, to its Impression; package-visible because LoadThread reads
   * and clears it at the start of each load.
   */
  static Map impressions = new HashMap();
  /**
   * View type to a map of button position to Bitmap. Nothing in this class removes entries, so a
   * type's buttons are downloaded only for the first impression parsed for it.
   */
  private static Map bitmaps = new HashMap();
  static int state = 0;

  /** Return an Impression object from the type which is 1 or 2 */
  protected static synchronized Impression getImpression(int type) {
    waitForLoad();
    return (Impression) impressions.get(type);
  }

  /**
   * Blocks like getImpression; returns null when no impression of this type has ever been parsed.
   */
  protected static synchronized Map getBitmaps(int type) {
    waitForLoad();
    return (Map) bitmaps.get(type);
  }

  /**
   * Queries the features endpoint and builds the parameters for the view endpoint. Returns null
   * when none of ads, t_ads or the fullscreen cross promotions holds an item. Otherwise each
   * present array adds its id lists, which may be empty strings when every item was installed or
   * filtered out. Example: ads a1 (not installed) and a2 (installed) give ad_ids="a1" and
   * ad_inst_ids="a2".
   */
  protected static List fetchFeatures(String previousAppId) throws ApiException, JSONException {
    boolean hasAds = false;
    String adAppIds = null;
    String adIds = null;
    String tAdIds = null;
    String crossPromoIds = null;
    String instIdsCP = null;
    String instIdsAds = null;
    List<String> rnms = new ArrayList<String>();
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    Map collectIds = null;

    if (previousAppId != null && previousAppId.length() > 0) {
      params.add(new BasicNameValuePair("prev_app_id", previousAppId));
    }

    JSONObject response = ApiClient.getInstance().requestJson(SdkSettings.getUrl("features"), params, true);
    
    // Ads Items
    if (response.has("ads")) {
      JSONArray jAds = response.getJSONArray("ads");
      if (jAds.length() > 0) { hasAds = true;}
      collectIds = collectIds(jAds, "app_id", false, null);
      adAppIds = (collectIds != null) ? (String) collectIds.get(0) : null;
      instIdsAds = (collectIds != null) ? (String) collectIds.get(1) : null;

      // Second pass over the same ads for campaign ids; only the not-installed part is sent.
      collectIds = collectIds(jAds, "id", false, null);
      adIds = (collectIds != null) ? (String) collectIds.get(0) : null;
    }

    // T Items
    if (response.has("t_ads")) {
      JSONArray jTAds = response.getJSONArray("t_ads");
      if (jTAds.length() > 0) {hasAds = true;}
      // For t_ads an item must also pass matchTargeting, and installed package names found in its
      // targets are collected into rnms.
      collectIds = collectIds(jTAds, "id", true, rnms);
      tAdIds = (collectIds != null) ? (String) collectIds.get(0) : null;
    }

    // Cross Promotion
    if (response.has("cross_promotions")) {
      JSONObject jCrossPromo = response.getJSONObject("cross_promotions");
      if (jCrossPromo.has("petit")) { /* petit cross promotions are not handled */ }
      if (jCrossPromo.has("fullscreen")) {
        JSONArray jFullScreen = jCrossPromo.getJSONArray("fullscreen");
        if (jFullScreen.length() > 0) { hasAds = true;}
        collectIds = collectIds(jFullScreen, "app_id", false, null);
        crossPromoIds = (collectIds != null) ? (String) collectIds.get(0) : null;
        instIdsCP = (collectIds != null) ? (String) collectIds.get(1) : null;
      }
    }

    if (hasAds) {
      params = new ArrayList<NameValuePair>();
      if (adAppIds != null) {
        params.add(new BasicNameValuePair("ad_ids", adAppIds));
        params.add(new BasicNameValuePair("ad_inst_ids", instIdsAds));
      }

      if (adIds != null) {
        params.add(new BasicNameValuePair("campaign_ids", adIds));
      }

      if (tAdIds != null) {
        params.add(new BasicNameValuePair("t_campaign_ids", tAdIds));
      }

      // rnms is sent only when the send_rnms setting is on, as one encrypted comma-joined string.
      if (SdkSettings.getBoolean("send_rnms") && rnms.size() > 0) {
        params.add(new BasicNameValuePair("rnms", encryptRnms(TextUtils.join(",", rnms))));
      }

      if (crossPromoIds != null) {
        params.add(new BasicNameValuePair("fullscreen_cross_promotion_ids", crossPromoIds));
        params.add(new BasicNameValuePair("crossp_inst_ids", instIdsCP));
      }

      String petCrossPromoIds = "";
      if (petCrossPromoIds.length() > 0) {
        params.add(new BasicNameValuePair ("petit_cross_promotion_ids", petCrossPromoIds));
      }
    } else {
      params = null;
    }

    return params;
  }

  /**
   * Joins the key values into comma-separated strings: key 0 for items whose package_name is not
   * installed, key 1 for installed ones. With installRequired, items failing matchTargeting go
   * into neither. Example: ids 5 (not installed), 6 (installed), 7 (not installed) give {0:"5,7",
   * 1:"6"}. Returns null for a null or empty array.
   */
  private static Map collectIds(JSONArray items, String key, boolean installRequired, List crossAppIds) throws JSONException {
    Map map = null;
    if (items != null && items.length() > 0) {
      map = new HashMap();
      String appIds = "";
      String instIds = "";
      JSONObject item;
      for (int i = 0; i < items.length(); i++) {
        item = items.getJSONObject(i);
        if (!installRequired || matchTargeting(item, crossAppIds)) {
          if (!SdkSession.getInstance().isPackageInstalled(item.getString("package_name"))) {
            appIds += (appIds.length() > 0 ? "," : "") + item.getString(key);
          } else {
            instIds += (instIds.length() > 0 ? "," : "") + item.getString(key);
          }
        }
      }
      map.put(0, appIds);
      map.put(1, instIds);
    }
    return map;
  }

  /**
   * True only when the item has attrs, no unrel group is fully installed and some rel group is.
   * Both lists are evaluated before the result is combined, so installed names from both reach
   * crossAppIds even for a rejected item. Example: rel ["p1:p2"] with both installed and unrel
   * ["p3"] with p3 missing gives true. Malformed attrs are logged and give false.
   */
  private static boolean matchTargeting(JSONObject item, List crossAppIds) {
    boolean uninstalledTargetsFound = false;
    try {
      if (item.has("attrs")) {
        JSONObject jAttrs = item.getJSONObject("attrs");
        boolean uninstalledTargetFound = matchTargets(jAttrs, "unrel", crossAppIds);
        boolean installTargetFound = matchTargets(jAttrs, "rel", crossAppIds);
        uninstalledTargetsFound = (!uninstalledTargetFound && installTargetFound);
      }
    } catch (JSONException e) {
      Logger.log(AdLoader.class.toString(), "Error while decoding for targeting", e);
    }
    return uninstalledTargetsFound;
  }

  /**
   * Each entry is a colon-separated group that matches only when every package in it is installed.
   * Returns true when any group matches, and false for an absent key or an empty array. Each
   * installed package seen is added once to crossAppIds, even from groups that do not fully match.
   */
  private static boolean matchTargets(JSONObject attrs, String key, List crossAppIds) throws JSONException {
    boolean installTargetFound = false;
    if (attrs.has(key)) {
      JSONArray targets = attrs.getJSONArray(key);
      boolean targetFound;
      for (int i = 0; i < targets.length(); i++) {
        targetFound = true;
        String[] packageNames = targets.getString(i).split(":");
        for (String packageName: packageNames) {
          if (!SdkSession.getInstance().isPackageInstalled(packageName)) {
            targetFound = false;
          } else if (crossAppIds != null) {
            if (!crossAppIds.contains(packageName)) {
              crossAppIds.add(packageName);
            }
          }
        }
        installTargetFound |= targetFound;
      }
    }
    return installTargetFound;
  }

  /**
   * Load everything: first checks if there are ads to show, then fetch the view
   * and also download the bitmaps from the button url which will be shown if
   * possible the petit view
   */
  protected static synchronized void startLoad() {
    // A call made while a load is alive does nothing, so repeated calls never start parallel
    // loads.
    Logger.log("[Load] prepare process");
    Logger.log(AdLoader.class.toString(), "-> load() is called");
    if (loadThread == null || !loadThread.isAlive()) {
      loadThread = new LoadThread();
      loadThread.start();
    }
  }

  /**
   * Expects parseImpression to have put the type's map already; a null download or an ApiException
   * leaves the position without a bitmap.
   */
  private static void loadButtonBitmap(int type, int position, Impression imp) {
    // if the button url exists, then we download the image
    if (imp.hasButtonUrl(position)) {
      try {
        long start = System.currentTimeMillis();
        Bitmap bitmap = ApiClient.getInstance().downloadBitmap(
            imp.getButtonUrl(position));
        Logger.log(AdLoader.class.toString(), "loadBitmap " + position, start);
        if (bitmap != null) {
          Map b = (Map) bitmaps.get(type);
          b.put(position, bitmap);
        }
      } catch (ApiException e) {
        Logger.log(AdLoader.class.toString(),
            "Error while fetching the image of the button", e);
      }
    }
  }

  /**
   * Sets count as the prelude's num and downloads icons for apps that have an icon URL but no
   * icon. Each app with an icon URL counts toward count, even if it already had an icon or its
   * download failed. Example: count 2 and apps A (url), B (none), C (url), D (url) handle A and C;
   * a count of 0 or less handles every app.
   */
  protected static synchronized void loadPreludeIcons(Impression prelude, int count) {
    Logger.log(AdLoader.class.toString(), "Load the prelude icon bitmap");
    //load icons
    if (prelude == null) {
      Logger.warn(AdLoader.class.toString(), "The Impression instance for the prelude should not be null");
    } else {
      if (prelude != null && !prelude.getApps().isEmpty()) {
        prelude.setNum(count);
        Logger.log(AdLoader.class.toString(), "There are icons to load");
        int loaded = 0;
        AppImpression app;
        for (Iterator iter = prelude.getApps().iterator(); iter.hasNext();) {
          app = (AppImpression) iter.next();
          if (app.getIconUrl() != null) {
            if (app.getIcon() == null) {
              try {
                long start = System.currentTimeMillis();
                app.setIcon(ApiClient.getInstance().downloadBitmap(app.getIconUrl()));
                Logger.log(AdLoader.class.toString(), "load prelude bitmap " + app.getIconUrl(), start);
              } catch (ApiException e) {
                Logger.log(AdLoader.class.toString(), "Error while fetching the icon for the prelude", e);
              }
            }
            if (++loaded == count) {
              break;
            }
          }
        }
      }
    }   
  }

  /**
   * Parses petit as type 2, then fullscreen as type 1; a null response stores nothing, which
   * LoadThread sees as an empty result.
   */
  static void loadView(List params) throws ApiException, JSONException {
    JSONObject response = ApiClient.getInstance().requestJson(SdkSettings.getUrl("view"), params, true);
    if (response != null) { // check null in order to prevent error
      parseImpression(response, "petit", 2);
      
      // parse impression JSONObject for fullscreen type
      parseImpression(response, "fullscreen", 1);
    }
  }

  /**
   * Stores the Impression built from response[key] under type, replacing an earlier one; both
   * types take their ttl from fullscreen_refresh_timing. A missing key changes nothing, and a null
   * from Impression.create is only logged.
   */
  private static void parseImpression(JSONObject response, String key, int type) throws JSONException {
    if (response.has(key)) {
      long ttl = SdkSettings.getLong("fullscreen_refresh_timing");
      Impression impression = Impression.create(response.getJSONObject(key), type, SdkSettings.isTestMode(), ttl);
      if (impression != null) {
        // makes Impression object available for view display on screen
        AdLoader.impressions.put(type, impression);
        // fetch the buttons bitmap
        if (AdLoader.bitmaps.get(type) == null) {
          // We fetch all button bitmaps in advance
          // in order to prevent to download them when displaying the button
          AdLoader.bitmaps.put(type, new HashMap());
          // The empty map goes in before the downloads because loadButtonBitmap writes into it;
          // the five downloads then run one after another on the calling thread.
          long startAllBitmaps = System.currentTimeMillis();
          // button positions: 0 close, 1 back, 2 finish, 3 back landscape, 4 finish landscape
          AdLoader.loadButtonBitmap(type, 0, impression);
          AdLoader.loadButtonBitmap(type, 1, impression);
          AdLoader.loadButtonBitmap(type, 2, impression);
          AdLoader.loadButtonBitmap(type, 3, impression);
          AdLoader.loadButtonBitmap(type, 4, impression);
          Logger.log(AdLoader.class.toString(), "to preload all bitmaps", startAllBitmaps);
        }   
      } else {
        Logger.warn(AdLoader.class.toString(), "Not possible to instantiate an Impression object with API response");
      }
    }
  }

  protected static synchronized int getState() {
    return state;
  }

  /**
   * Gzips the text, encrypts it with AES/ECB/PKCS5Padding under a key made from the UTF-8 bytes of
   * a string literal, and Base64-encodes it without line breaks. Any failure is logged and yields
   * an empty string, which is then sent as rnms.
   */
  private static final String encryptRnms(String appIds) {
    String encoded = "";
    try {
      SecretKeySpec skeySpec = new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY_000".getBytes("UTF-8"), "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      byte[] enc = cipher.doFinal(gzip(appIds));
      encoded = Base64.encodeToString(enc, Base64.NO_WRAP);
      Logger.log(AdLoader.class.toString(), "rnms base64: " + encoded);
    } catch (Exception e) {
      Logger.log(AdLoader.class.toString(), "Failed to encrypt", e);
    }
    return encoded;
  }

  /**
   * Uses the platform default charset. The stream must be closed before toByteArray, because
   * closing writes the final compressed block and trailer; reading earlier gives a truncated
   * archive.
   */
  private static final byte[] gzip(String appIds) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(appIds.length());
    GZIPOutputStream gs = new GZIPOutputStream(baos);
    gs.write(appIds.getBytes());
    gs.close();
    byte[] compressed = baos.toByteArray();
    baos.close();
    return compressed;
  }

  /**
   * The callers hold the class lock while joining, so startLoad and loadPreludeIcons also wait. On
   * interruption it returns early, and the caller reads whatever the load has stored so far.
   */
  private static void waitForLoad(){
    if(loadThread != null && loadThread.isAlive()){
      try {
        loadThread.join();
      } catch (InterruptedException e) {
        Logger.log(AdLoader.class.toString(), "load thread has been interrupted", e);
      }
    }
  }
}
