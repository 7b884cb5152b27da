/*
 * Lazily loaded, expiring singleton of server settings fetched from the bootstrap URL of the
 * current env. Every static accessor goes through getInstance, which rebuilds the instance when
 * none exists or it has expired, so any accessor may block on a network fetch. Setting values
 * resolve as a server value over the DefaultSettings entry. Separate static lookups find the env,
 * platform and URL override through reflection, and each env or override lookup stops trying after
 * its first failure. checkForUpdate throttles version checks with a timestamp in
 * SharedPreferences.
 */
package com.telvivan.internal;

import android.content.SharedPreferences;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkSettings {

    /**
     * Replaced wholesale on reload, so the lists and maps returned by getters belong to whichever
     * instance was current at the call.
     */
    private static SdkSettings instance;
    /**
     * Key into bootstrapUrls; getEnv may change it, and a value with no entry there gives a null
     * url at 280.
     */
    private static int env = 0;
    private static boolean testMode = true;

    protected static final Map bootstrapUrls = new BootstrapUrls();
    protected static final Map defaults = new DefaultSettings();
    /**
     * These two flags go false after a failed reflective lookup, so later calls skip reflection.
     */
    private static boolean envLookupEnabled = true;
    private static boolean urlContentEnabled = true;
    private static boolean platformLookupPending = true;
    private static String platform = "Native";

    /**
     * Null counts as expired in isExpired, so an instance whose fetch or decode failed is rebuilt
     * on the next access.
     */
    private Time expireTime = null;
    private List processes = new ArrayList();
    private List executables = new ArrayList();
    private List files = new ArrayList();
    private List packageNames = new ArrayList();
    private Map urls = new HashMap();
    private Map settings = new HashMap();
    private String latestVersion = null;
    private boolean googleAid;

    private SdkSettings()
    {
        try
        {
            Logger.log("[Settings] initialize");
            String url = (String)bootstrapUrls.get(getEnv());
            Logger.log("[Settings] fetch");
            // The timeouts are literal here; reading them through getInt would call getInstance
            // again before this instance is assigned.
            JSONObject response = ApiClient.getInstance().requestJsonWithTimeouts(url, null, false, 60000, 60000);
            Logger.log("[Settings] decode");
            parseResponse(response);
        } catch(ApiException apiexception)
        {
            Logger.log("[Settings] failed to fetch");
            // Clearing expireTime makes this instance count as expired, so the next getInstance
            // call fetches again.
            expireTime = null;
            Logger.exception(getClass().toString(), "Exception when contacting settings list API : ", apiexception);
        } catch(JSONException jsonexception)
        {
            Logger.log("[Settings] failed to decode");

            expireTime = null;

            Logger.exception(getClass().toString(), "Exception when decoding settings list : ", jsonexception);
            Logger.error("Error in content for initialization");
        }
    }

    protected static String getUrl(String key)
    {
        SdkSettings settings = getInstance();
        if(settings != null)
            return (String)settings.urls.get(key);
        else
            return null;
    }

    private void parseResponse(JSONObject jsonobject)
        throws JSONException
    {
        long startTime = System.currentTimeMillis();
        parseExpireDate(jsonobject.getString("expire"));
        // A past or unparsable expire time is replaced by one minute from now, so the instance is
        // not refetched on every call in that minute.
        if(isExpired())
        {
            Logger.log("Extension of expire time");
            extendExpireTime();
        }
        // Absent sections are skipped, leaving the map or list empty.
        parseMap(jsonobject, "urls", urls);
        parseMap(jsonobject, "settings", settings);
        if(jsonobject.has("checklist"))
        {
            JSONObject checklist = jsonobject.getJSONObject("checklist");
            parseList(checklist, "processes", processes);
            parseList(checklist, "executables", executables);
            parseList(checklist, "files", files);
            parseList(checklist, "package_names", packageNames);
        }
        if(jsonobject.has("latest_version"))
            latestVersion = jsonobject.getString("latest_version");
        if(jsonobject.has("primary_uid"))
            googleAid = jsonobject.getString("primary_uid").equals("google_aid");

        Logger.timing(SdkSettings.class.toString(), "decode bootstrap response", startTime);
    }

    private void parseList(JSONObject jsonobject, String key, List list)
        throws JSONException
    {
        if(jsonobject.has(key))
        {
            JSONArray jsonarray = jsonobject.getJSONArray(key);
            for(int i = 0; i < jsonarray.length(); i++)
            {
                list.add(jsonarray.getString(i));
                Logger.debug(getClass().toString(), i + " -> " + list.get(i));
            }

        }
    }

    private void parseMap(JSONObject jsonobject, String key, Map map)
        throws JSONException
    {
        if(jsonobject.has(key))
        {
            JSONObject values = jsonobject.getJSONObject(key);
            String s;
            // The update clause logs each entry after the body has stored it.
            for(Iterator iterator = values.keys(); iterator.hasNext(); Logger.debug(getClass().toString(), s + " -> " + map.get(s)))
            {
                s = (String)iterator.next();
                map.put(s, values.getString(s));
            }

        }
    }

    protected static void setTestMode(boolean value)
    {
        testMode = value;
    }

    protected static boolean isLoaded()
    {
        return getInstance() != null;
    }

    /**
     * A missing key makes Long.parseLong(null) throw NumberFormatException, so both missing and
     * non-numeric values such as abc give 0.
     */
    protected static long getLong(String key)
    {
        long l = 0L;
        try {
            l = Long.parseLong(getValue(key));
        } catch(NumberFormatException e)
        {
            l = 0;
        }
        return l;
    }

    protected static boolean isTestMode()
    {
        return testMode;
    }

    protected static List getProcesses()
    {
        SdkSettings settings = getInstance();
        if(settings != null)
            return settings.processes;
        else
            return null;
    }

    protected static boolean getBoolean(String key)
    {
        return Boolean.parseBoolean(getValue(key));
    }

    protected static int getInt(String key)
    {
        int i = 0;
        try {
            i = Integer.parseInt(getValue(key));
        } catch(NumberFormatException e)
        {
            i = 0;
        }
        return i;
    }

    protected static List getExecutables()
    {
        SdkSettings settings = getInstance();
        if(settings != null)
            return settings.executables;
        else
            return null;
    }

    /**
     * The default is taken first and replaced only by a non-null server value: with
     * socket_time_out 30000 from the server the result is 30000, and without it 60000.
     */
    private static String getValue(String key)
    {
        String s = (String)defaults.get(key);
        SdkSettings settings = getInstance();
        if(settings != null && settings.settings.get(key) != null)
            s = (String)settings.settings.get(key);
            return s;
    }

    protected static List getFiles()
    {
        SdkSettings settings = getInstance();
        if(settings != null)
            return settings.files;
        else
            return null;
    }

    protected static List getPackageNames()
    {
        SdkSettings settings = getInstance();
        if(settings != null)
            return settings.packageNames;
        else
            return null;
    }

    /**
     * The text is read with pattern yyyy-MM-dd HH:mm:ss; a parse failure leaves expireTime null,
     * which parseResponse then extends by one minute.
     */
    private void parseExpireDate(String s)
    {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(simpledateformat.parse(s));
            expireTime = new Time("UTC");
            // Both APIs use 0-based months. The text is parsed in the default time zone but its
            // fields are copied into a UTC Time, so the wall-clock value is read as UTC.
            expireTime.set(calendar.get(Calendar.SECOND), calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
            Logger.debug(SdkSettings.class.toString(), "Expire time : " + expireTime.format2445() + " / received expire date : " + s);
        }
        catch(ParseException parseexception)
        {
            Logger.exception(SdkSettings.class.toString(), "Error when getting expire date", parseexception);
            expireTime = null;
        }
    }

    protected static boolean isPrimaryGoogleAid()
    {
        SdkSettings settings = getInstance();
        if(settings != null)
            return settings.isGoogleAid();
        else
            return false;
    }

    /**
     * When the reflected value differs from env, the held instance is marked expired, so the next
     * getInstance fetches from the new env's URL. Any failure, such as a missing class, disables
     * the lookup for good and env keeps its last value.
     */
    protected static int getEnv()
    {
        if(!envLookupEnabled)
            return env;
        try
        {
            Integer integer = (Integer)Class.forName("com.metaps.Config").getMethod("getEnv", new Class[0]).invoke(null, new Object[0]);
            if(env != integer.intValue())
            {
                env = integer.intValue();
                if(instance != null)
                    instance.expireTime = null;
            }
        }
        catch(RuntimeException runtimeexception)
        {
            envLookupEnabled = false;
        }
        catch(Exception exception)
        {
            envLookupEnabled = false;
        }
        return env;
    }

    /**
     * Tries two wrapper classes in turn and computes the result only once; a null or empty result
     * becomes Native.
     */
    protected static String getPlatform()
    {
        if(!platformLookupPending)
            return platform;
        if(platformLookupPending)
        {
            try {
                platform = (String)Class.forName("com.metaps.UnityWrapper").getMethod("getPlatform", new Class[0]).invoke(null, new Object[0]);
            } catch(Exception e)
            {
                try {
                    platform = (String)Class.forName("com.metaps.air.ExchangerAIRWrapper").getMethod("getPlatform", new Class[0]).invoke(null, new Object[0]);
                } catch(Exception e2)
                {

                }
            }
            if(platform == null || platform.length() == 0)
                platform = "Native";
            platformLookupPending = false;
        }
        return platform;
    }

    /**
     * Returns only a non-empty string; an empty result returns null but keeps the lookup enabled,
     * while an exception disables it.
     */
    protected static String getUrlOverride()
    {
        if(!urlContentEnabled)
            return null;
        try
        {
            String s = (String)Class.forName("com.metaps.Config").getMethod("getUrlContent", new Class[0]).invoke(null, new Object[0]);
            if(s != null && s.length() > 0)
                return s;
        }
        catch(RuntimeException runtimeexception)
        {
            urlContentEnabled = false;
        }
        catch(Exception exception)
        {
            urlContentEnabled = false;
        }
        return null;
    }

    /**
     * The timestamp is stored before comparing versions, so even a negative check waits a full
     * interval. With lastCheck at T and the default interval, the next comparison runs only once
     * now exceeds T + 1000000; a first run sees lastCheck 0 and always checks.
     */
    protected static boolean checkForUpdate()
    {
        boolean result = false;
        SharedPreferences sharedpreferences = SdkSession.getInstance().getPreferences();
        long lastCheck = sharedpreferences.getLong("checked_version_time", 0L);
        long interval = getLong("version_check_interval");
        long now = System.currentTimeMillis();
        if(now - interval > lastCheck)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putLong("checked_version_time", now);
            editor.commit();
            result = isNewerVersion();
        }
        return result;
    }

    /**
     * Synchronized so concurrent first callers share one fetch instead of each building an
     * instance.
     */
    private static synchronized SdkSettings getInstance()
    {
        if(instance == null)
        {
            Logger.log("[Settings] load settings");
            instance = new SdkSettings();
        } else
        if(instance.isExpired())
        {
            Logger.log("[Settings] reload expired settings");
            instance = new SdkSettings();
        }
        return instance;
    }

    private boolean isExpired()
    {
        if(expireTime == null)
        {
            Logger.debug(SdkSettings.class.toString(), "Settings expire time is null");
            return true;
        }
        Time time = new Time("UTC");
        time.setToNow();
        // after is strict, so settings stay valid through the exact expire instant.
        if(time.after(expireTime))
        {
            Logger.log("[Settings] settings expired " + time);
            Logger.debug(SdkSettings.class.toString(), "Settings has expired ? validy :" + expireTime + " and now :" + time);
            return true;
        } else
        {
            return false;
        }
    }

    private void extendExpireTime()
    {
        expireTime = new Time("UTC");
        // Time.set with milliseconds sets an instant one minute ahead: now 12:00:00 gives
        // 12:01:00.
        expireTime.set(System.currentTimeMillis() + 60000L);
        Logger.debug(SdkSettings.class.toString(), "Expire time is extended to " + expireTime);
    }

    // Compares the latest version announced by the settings with this SDK's version, part by part
    private static boolean isNewerVersion()
    {
        SdkSettings settings = getInstance();
        if(settings == null || settings.latestVersion == null)
            return false;
        String[] latestParts = settings.latestVersion.split("\\.");
        String[] currentParts = "1.1.1".split("\\.");
        for (int i = 0; i < currentParts.length; i++) {
            try {
                int latest = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                int current = Integer.parseInt(currentParts[i]);
                if (latest > current) {
                    return true;
                }
                if (latest < current) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    protected boolean isGoogleAid()
    {
        return googleAid;
    }
}
