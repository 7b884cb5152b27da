/*
 * Sends form-encoded POST requests to a JSON API, signs them with a one-legged OAuth 1.0 HMAC-SHA1
 * Authorization header, and downloads bitmaps over HTTP. A single lazily created instance reads
 * device facts once from the session's Activity, and addCommonParams appends them to every
 * request's parameters. Requests flow from requestJson to requestJsonWithTimeouts to postRequest.
 * postRequest signs and writes the body, then reads the response text, following 301/302/303 by
 * calling itself again. requestJsonWithTimeouts unwraps the envelope, returns its "data" object,
 * and stores any user_id it carries; later requests send that user_id as xoauth_requestor_id.
 */
package com.telvivan.internal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {

    private static ApiClient instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance. SdkSession must already
     * hold an Activity, because the constructor reads resources, preferences and the advertising
     * ID through it.
     */
    protected static synchronized ApiClient getInstance() {
        return instance == null ? (instance = new ApiClient(SdkSession.getInstance().getActivity())) : instance;
    }

    /**
     * Reads the stream in 4 KB chunks until read returns 0 or -1, then decodes the bytes as UTF-8.
     * A null stream gives null, which postRequest gets when a failed connection has no error body.
     */
    private static String readStream(InputStream is) throws IOException {
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ( (n = is.read(buffer)) > 0 ) {
                baos.write( buffer, 0, n );
            }
            is.close();
            return new String(baos.toByteArray(), "UTF-8");
        }
        return null;
    }

    /**
     * Computes the HMAC-SHA1 of the value's UTF-8 bytes keyed by the key's UTF-8 bytes, then turns
     * the raw digest into text with base64Encode. The checked JCA exceptions are rethrown
     * unchecked.
     */
    private static String hmacSha1(String value,
                                   String key) {
        try {
            // Get an hmac_sha1 key from the raw key bytes

            SecretKeySpec signingKey =
                     new SecretKeySpec(toUtf8Bytes(key), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize
            // with the signing key
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            // Compute the hmac on input data buffer
            byte[] rawHmac = mac.doFinal(toUtf8Bytes(value));

            return base64Encode(rawHmac);

           } catch (NoSuchAlgorithmException shouldNotHappen) {
             throw new RuntimeException(shouldNotHappen);
           } catch (InvalidKeyException invalidKey) {
            throw new RuntimeException(invalidKey);
        }
    }

    /**
     * The signing key is the consumer secret plus "&" with no token secret, as one-legged OAuth
     * has no token. A random UUID nonce and a seconds timestamp make each header unique. The
     * TreeMap keeps the oauth_ parameters sorted by name for both the base string and the header.
     */
    private static String buildAuthorizationHeader(String url,
                                                   String method,
                                                   List<NameValuePair> parameters) {
        String consumerKey = consumerKey();
        String consumerSecret = consumerSecret() + "&";

        TreeMap<String, String> oauthParams = new TreeMap<String, String>();
        oauthParams.put("oauth_consumer_key", consumerKey);
        oauthParams.put("oauth_nonce", UUID.randomUUID().toString());
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        // OAuth timestamps are whole seconds, so the milliseconds are divided down.
        oauthParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_version", "1.0");

        String baseString = buildSignatureBaseString(url, method, parameters, oauthParams);
        String oauthSignature = hmacSha1(baseString, consumerSecret);

        // Added only after signing, because the signature must not be part of its own base string.
        oauthParams.put("oauth_signature", oauthSignature);
        String authorizationHeader = buildOAuthHeader("", oauthParams);

        return authorizationHeader;
    }

    private static String buildSignatureBaseString(String url,
                                                   String method,
                                                   List<NameValuePair> parameters,
                                                   TreeMap<String, String> oauthParams) {
        URI uri = URI.create(url);
        String baseUrl = normalizeUrl(uri);
        List<NameValuePair> allParameters;
        if (parameters != null) {
            allParameters = new ArrayList<NameValuePair>(parameters);
        } else {
            allParameters = new ArrayList<NameValuePair>();
        }
        if (uri.getQuery() != null) {
            String[] params = uri.getQuery().split("&");
            for(String param : params) {
                // The limit of 2 keeps any later "=" inside the value. Each query pair must
                // contain "=" because nv[1] is read unconditionally.
                String[] nv = param.split("=", 2);
                allParameters.add(new BasicNameValuePair(urlDecode(nv[0]), urlDecode(nv[1])));
            }
        }
        for(String key : oauthParams.keySet()) {
            allParameters.add(new BasicNameValuePair(key, oauthParams.get(key)));
        }
        // Sorts by name only. Collections.sort is stable, so parameters with the same name keep
        // their insertion order (body, then query, then oauth_) instead of being ordered by value.
        Collections.sort(allParameters, new NameComparator());
        String normalizedParameters = "";
        boolean firstParam = true;
        for (NameValuePair nameValuePair : allParameters) {
            if (!firstParam) {
                normalizedParameters += "&";
            }
            firstParam = false;
            normalizedParameters += urlEncode(nameValuePair.getName()) + "=" + urlEncode(nameValuePair.getValue());
        }
        // The joined parameter string is encoded again as a whole, so "&" becomes %26, "=" becomes
        // %3D, and an earlier %20 becomes %2520.
        String baseString = method + "&" + urlEncode(baseUrl) + "&" + urlEncode(normalizedParameters);

        return baseString;
    }

    /**
     * Each value is percent-encoded and quoted, and keys follow TreeMap order. So oauth_signature
     * sits between oauth_nonce and oauth_signature_method, because it is a prefix of the latter.
     */
    private static String buildOAuthHeader(String realm, TreeMap<String, String> oauthParams) {
        String header = "OAuth realm=\"" + realm + "\"";
        for(String key : oauthParams.keySet()) {
            header += "," + key + "=\"" + urlEncode(oauthParams.get(key)) + "\"";
        }
        return header;
    }

    private static String normalizeUrl(URI uri) {
        if ((uri.getScheme().equals("http") && uri.getPort() != -1 && uri.getPort() != 80)
                    || (uri.getScheme().equals("https") && uri.getPort() != -1 && uri.getPort() != 443)) {
            return uri.getScheme().toLowerCase(Locale.ENGLISH) + "://"
                        + uri.getHost().toLowerCase(Locale.ENGLISH) + ":" + uri.getPort() + uri.getPath();
         } else {
            return uri.getScheme().toLowerCase(Locale.ENGLISH) + "://"
                        + uri.getHost().toLowerCase(Locale.ENGLISH) + uri.getPath();
         }
    }

    /**
     * Uses URLEncoder's form encoding, with "+" for a space; the signature instead uses
     * urlEncode's %20. A null value becomes "name=" followed by nothing. The list order is kept.
     */
    private static String encodeFormBody(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (NameValuePair param: params) {
            if (first)
                first = false;
            else
                sb.append("&");

            sb.append(URLEncoder.encode(param.getName(), "UTF-8"));
            sb.append("=");
            if (param.getValue() != null)
                sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String base64Encode(byte[] raw) {
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < raw.length; i++) {
            encoded.append(String.format("", Integer.parseInt(Integer.toBinaryString(raw[i] & 0xFF))));
        }

        // Pads with '0' until the length is a multiple of 6, so the loop below consumes whole
        // 6-character groups.
        while (encoded.length()%6!=0) {
            encoded.append("0");
        }

        StringBuffer encodedOctets = new StringBuffer();
        for (int i=0;i<=encoded.length()-6;i=i+6) {
            // Parses each 6-character group as a binary number from 0 to 63 and uses it to index
            // the 64-character alphabet.
            int value = Integer.valueOf(encoded.substring(i, i+6), 2);
            encodedOctets.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".substring(value, value+1));
        }

        // Appends "=" until the output length is a multiple of 4.
        while (encodedOctets.length()%4!=0) {
            encodedOctets.append("=");
        }

        return encodedOctets.toString();
    }

    /**
     * Loaded from preferences by the constructor and replaced when a response returns
     * data.user_id. Sent both as user_id and as xoauth_requestor_id.
     */
    private String userId = null;
    /**
     * Read from Settings.Secure on first need and then cached.
     */
    private String androidId = null;
    private String advertisingId = null;
    private boolean limitAdTracking = false;
    /**
     * Holds "RELEASE;SDK_INT;". It is sent as a request parameter and embedded in the User-Agent
     * header.
     */
    private String userAgent = null;
    private int screenDpi = 0;
    private int screenLayout = 0;
    /**
     * Width and height joined with no separator, for example 1080 and 1920 give "10801920".
     */
    private String screenSize = null;
    private String packageName = null;

    private boolean enabled = false;

    private ApiClient(Activity activity) {
        advertisingId = AdvertisingIdProvider.getInstance(activity).getAdvertisingId();
        limitAdTracking = AdvertisingIdProvider.getInstance(activity).isLimitAdTracking();
        Logger.debug(ApiClient.class.toString(), "advertisingId" + " : " + advertisingId
                + " / " + "isLimitAdTracking" + " : " + limitAdTracking);

        StringBuilder userAgentBuilder = new StringBuilder();
        if (android.os.Build.VERSION.RELEASE != null) {
            userAgentBuilder.append(android.os.Build.VERSION.RELEASE);
        }
        // Example: release "13" and SDK_INT 33 give "13;33;". A null release gives ";33;".
        userAgentBuilder.append(";").append(android.os.Build.VERSION.SDK_INT).append(";");
        userAgent = userAgentBuilder.toString();

        // Passing null reads the stored user_id back into the field without writing anything.
        saveUserId(null);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenDpi = dm.densityDpi;
        // Keeps only the screen-size class bits of screenLayout.
        screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        screenSize = String.valueOf(dm.widthPixels)+""+String.valueOf(dm.heightPixels);

        packageName = activity.getPackageName();

        // Applies to API levels below 8. It sets a JVM-wide system property, so it affects every
        // HttpURLConnection in the process, not only this client's.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
            // Disable keep-alive for old platform
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Appends to the caller's list in place, which is why postRequest copies the list first. With
     * needIds, android_id is added only when the advertising ID is absent or SdkSettings does not
     * treat the Google ID as primary. google_aid and the tracking flag are added whenever needIds
     * is set, even when they are null.
     */
    private void addCommonParams(List<NameValuePair> appClientParams, boolean needIds) {
        appClientParams.add(new BasicNameValuePair("", "1.1.1"));
        appClientParams.add(new BasicNameValuePair("env", String.valueOf(SdkSettings.getEnv())));

        appClientParams.add(new BasicNameValuePair("media_code", SdkSession.getInstance().getAppId()));
        appClientParams.add(new BasicNameValuePair("orientation", String.valueOf(SdkSession.getInstance().getOrientation())));
        appClientParams.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        appClientParams.add(new BasicNameValuePair("build_model", android.os.Build.MODEL));
        appClientParams.add(new BasicNameValuePair("user_id", userId));
        if (needIds) {
            if (advertisingId == null || advertisingId.length() == 0 || !SdkSettings.isPrimaryGoogleAid()) {
                if (androidId == null) {
                    androidId = Settings.Secure.getString(SdkSession.getInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                appClientParams.add(new BasicNameValuePair("android_id", androidId));
            }
            appClientParams.add(new BasicNameValuePair("google_aid", advertisingId));
            // 1 means the user has limited ad tracking.
            appClientParams.add(new BasicNameValuePair("google_ad_tracking", limitAdTracking ? String.valueOf(1) : String.valueOf(0)));
        }
        appClientParams.add(new BasicNameValuePair("", userAgent));
        // The test flag is sent only in test mode.
        if (SdkSettings.isTestMode()) {
            appClientParams.add(new BasicNameValuePair("test", String.valueOf(1)));
        }
        appClientParams.add(new BasicNameValuePair("screen_dpi", String.valueOf(screenDpi)));
        appClientParams.add(new BasicNameValuePair("screen_layout", String.valueOf(screenLayout)));
        appClientParams.add(new BasicNameValuePair("screen_size", screenSize));
        appClientParams.add(new BasicNameValuePair("package_name", packageName));

    }

    private String getRequestPath(String btsUrl) {
        return (btsUrl.indexOf("?") > -1) ? btsUrl.substring(btsUrl.lastIndexOf('/'),btsUrl.indexOf("?")) : btsUrl.substring(btsUrl.lastIndexOf('/'));
    }

    private static String consumerKey() {
        // characters are stored XOR-masked with 0x2a
        char[] buffer = new char[]{};
        for(int i=0; i<buffer.length; i++) {
            buffer[i] ^= 0x2a;
        }
        return new StringBuilder(String.valueOf(buffer)).toString();
    }

    /**
     * UTF-8 must be supported on every Java platform, so the catch only satisfies the checked
     * exception.
     */
    private static byte[] toUtf8Bytes(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return bytes;
    }

    private static String consumerSecret() {
        // characters are stored XOR-masked with 0x2a
        char[] buffer = new char[]{};
        for(int i=0; i<buffer.length; i++) {
            buffer[i] ^= 0x2a;
        }
        return new StringBuilder(String.valueOf(buffer)).toString();
    }

    /**
     * Encodes in the OAuth percent style: URLEncoder's "+" for a space is rewritten as %20, and a
     * null value encodes to nothing.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * String.valueOf turns a null input into the text "null" instead of throwing.
     */
    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-null id is written with a synchronous commit before it replaces the field. A null id
     * reloads the stored value instead.
     */
    private void saveUserId(String userIdToSave) {
        if (userIdToSave != null) {
            SharedPreferences.Editor editor = SdkSession.getInstance().getPreferences().edit();
            editor.putString("user_id", userIdToSave);
            editor.commit();
        } else {
            userIdToSave = SdkSession.getInstance().getPreferences().getString("user_id", "");
        }
        userId = userIdToSave;
    }

    /**
     * Returns null for a null or empty URL. Otherwise it returns BitmapFactory's result, which is
     * null if the bytes do not decode. The stream is closed before the finally block disconnects
     * the connection. URL and I/O failures are logged and rethrown as ApiException.
     */
    protected Bitmap downloadBitmap(String urlBitmap) throws ApiException {
         if (urlBitmap != null && urlBitmap.length() > 0) {
            try {
                Logger.debug(ApiClient.class.toString(), "Getting URL from urlBitmap " + urlBitmap);
                URL url = new URL(urlBitmap);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try (InputStream is = connection.getInputStream()) {
                    if (is != null) {
                        return BitmapFactory.decodeStream(is);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                Logger.exception(ApiClient.class.toString(), "Error loading bitmap", e);
                throw new ApiException("Error loading bitmap");
            } catch (IOException e) {
                Logger.exception(ApiClient.class.toString(), "Error loading bitmap", e);
                throw new ApiException("Error loading bitmap");
            }
        }
       return null;
    }

    protected JSONObject requestJson(String url, List<NameValuePair> parameters, boolean needIds) throws ApiException  {
        // HttpURLConnection takes these two configured timeouts in milliseconds.
        return requestJsonWithTimeouts(url, parameters, needIds, SdkSettings.getInt("connection_time_out"), SdkSettings.getInt("socket_time_out"));
    }

    protected JSONObject requestJsonWithTimeouts(String url, List<NameValuePair> parameters, boolean needIds, int connectionTimeOut, int socketTimeOut) throws ApiException  {

        Logger.info("[API] call");

        String result = postRequest(url, parameters, needIds, connectionTimeOut, socketTimeOut);
        if (result != null) {
           try {
               Logger.info("[API] response handling");
               long interimTime = System.currentTimeMillis();
               JSONObject root = new JSONObject(result);
               // Skips pretty-printing responses for URLs containing "view".
               if (!url.contains("view")) {
                   Logger.debug(this.getClass().toString(), url + " " +"API response\n" + root.toString(4));
               }
               if (root.has("code")) {
                  String code = root.getString("code");
                  String message = null;
                  // Any code beginning with "20", such as "200" or "201", counts as success. In
                  // that case "data" must exist, otherwise getJSONObject throws and the
                  // parsing-error path runs.
                  if (code.startsWith("20")) {
                      if (root.has("message")) {
                          message = root.getString("message");
                          Logger.info("[API] response [" + message + "]" );
                      }
                      JSONObject data = root.getJSONObject("data");
                      // Keeps the persisted client identity in step with the server's, so the next
                      // request's xoauth_requestor_id uses it.
                      if (data.has("user_id")) {
                            saveUserId(data.getString("user_id"));
                      }
                      String logMessage = getRequestPath(url) + " to generate JSON response from api";
                      Logger.timing(ApiClient.class.toString(), logMessage, interimTime);
                      return data;
                  } else {
                      message = "Error API call code=[" + code + "]";
                      if (root.has("message")) {
                          message += " message=[" + root.getString("message") + "]";
                      }
                      Logger.error(message);
                      throw new ApiException("url=[" + url + "] " + message);
                  }
               } else {
                   String errorMessage = "Server response syntax error";
                   Logger.error(errorMessage);
                   throw new ApiException("url=[" + url + "] " + errorMessage);
               }
           } catch (JSONException e) {
               Logger.exception(this.getClass().toString(), "API response : " + result, e);
               String errorMessage = "Error in raw content";
               Logger.error(errorMessage);
               throw new ApiException("url=[" + url + "] " + "Response parsing error " + e.getClass()+ " " + e.getMessage());
           }
       } else {
            // Happens when a failed request had no error stream to read.
            String errorMessage = "Response from server is null";
            Logger.error(errorMessage);
            throw new ApiException("url=[" + url + "] " + "Response content from server is null");
        }

    }

    protected String getUserAgent() {
        StringBuffer agent = new StringBuffer();
        // Produces "<sdk> ver1.1.1 (RELEASE;SDK_INT;) Android <platform>", wrapping the stored
        // userAgent in parentheses.
        agent.append("ExchangerSDK").append(" ").append("ver").append("1.1.1").append(" ").append("(").append(userAgent).append(")").append(" ");
        agent.append("Android").append(" ");
        agent.append(SdkSettings.getPlatform());
        return agent.toString();
    }

    protected String postRequest(String url, List<NameValuePair> parameters, boolean needIds, int connectionTimeOut, int socketTimeOut) throws ApiException {
        long postTime = System.currentTimeMillis();
        if (url == null || url.length() == 0) {
            throw new ApiException("The url can't be null or empty");
        }
        if (parameters == null) {
            parameters = new ArrayList<NameValuePair>();
        }
        // Copied before addCommonParams changes the list, so a redirect re-sends only the caller's
        // parameters and the common ones are not added twice.
        List<NameValuePair> backupParameters = new ArrayList<NameValuePair>(parameters);
        addCommonParams(parameters, needIds);
        // The requestor id goes into the query string, so buildSignatureBaseString reads it back
        // from the URL and signs it too.
        String realUrl = url + "?xoauth_requestor_id=" + instance.userId;
        Logger.debug(this.getClass().toString(), "API call " + realUrl + " with POST parameters :");
        if (!parameters.isEmpty()) {
            for (int j = 0; j < parameters.size(); j++) {
                 Logger.debug(this.getClass().toString(), "     " + parameters.get(j).getName() + " = [" + parameters.get(j).getValue()+ "]");
            }
        }

        // The Authorization value must be built after addCommonParams and realUrl, because it
        // signs both. Adding parameters after this point would break the signature.
        Header[] headers = new Header[] {
           new BasicHeader("Content-Type", "application/x-www-form-urlencoded"),
           new BasicHeader("Authorization", buildAuthorizationHeader(realUrl, "POST", parameters)),
           new BasicHeader("Accept-Encoding", "identity"),
           new BasicHeader("Connection", "close"),
           new BasicHeader("User-Agent", getUserAgent())
        };

        Logger.debug(this.getClass().toString(), " with headers :");
        for (Header header : headers) {
            // the OAuth credentials are kept out of the log
            String value = "Authorization".equals(header.getName()) ? "***" : header.getValue();
            Logger.debug(this.getClass().toString(), "     " + header.getName()+ " = " + value);
        }

        String result = null;
        long start = 0;

        try {

                start = System.currentTimeMillis();

                // Encoded before the connection opens so that its length can fix the streaming
                // size.
                String encodedOutput = encodeFormBody(parameters);
                URL apiUrl = new URL(realUrl);
                 HttpURLConnection connection = (HttpURLConnection)apiUrl.openConnection();
                 connection.setDoInput(true);
                 connection.setDoOutput(true);
                 connection.setRequestMethod("POST");
                 connection.setUseCaches(false);
                 // getBytes() uses the platform charset while the writer uses UTF-8. Both give the
                 // same length because the URL-encoded body is pure ASCII.
                 connection.setFixedLengthStreamingMode(encodedOutput.getBytes().length);
                 for (Header header : headers) {
                        connection.setRequestProperty(header.getName(), header.getValue());
                 }
                 // Set before getOutputStream, which opens the connection.
                 connection.setConnectTimeout(connectionTimeOut);
                 connection.setReadTimeout(socketTimeOut);
                 OutputStream os = connection.getOutputStream();

                 BufferedWriter writer = new BufferedWriter(
                         new OutputStreamWriter(os, "UTF-8"));

                 writer.write(encodedOutput);
                 // Closing the writer flushes the buffered body onto the connection.
                 writer.close();
                 os.close();

                 try {

                        int code = connection.getResponseCode();
                        if ( code != HttpURLConnection.HTTP_OK ) {
                                // A redirect re-posts the original parameters to Location through
                                // a recursive call; a missing Location makes that call throw
                                // ApiException on its URL check. Other non-200 codes fall through,
                                // and getInputStream throws for 4xx and 5xx, which sends control
                                // to the error-stream branch.
                                if (code == HttpURLConnection.HTTP_MOVED_PERM
                                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                                        || code == HttpURLConnection.HTTP_SEE_OTHER) {
                                    String newUrl = connection.getHeaderField("Location");
                                    return postRequest(newUrl, backupParameters, needIds, connectionTimeOut, socketTimeOut);
                                }
                        }

                       Logger.debug(this.getClass().toString(), realUrl + " " + "API try to get input stream");
                       InputStream inputStream = connection.getInputStream();
                       Logger.timing(ApiClient.class.toString(), getRequestPath(realUrl) + " API CONNECT", start);
                       start = System.currentTimeMillis();
                       result = readStream(inputStream);
                       Logger.timing(ApiClient.class.toString(), getRequestPath(realUrl) + " API RESPONSE READ" + " size = " + result.length() +" " + connection.getContentLength(), start);

            } catch (java.io.IOException e1) {
                try {
                    Logger.debug(this.getClass().toString(), realUrl + " " + "API try to get error stream for error");
                    result = readStream(connection.getErrorStream());
                } catch (java.io.IOException e2) {
                    String errorMessage =  "Problem in encoding or the connection was aborted " + e1.getClass();
                    Logger.error(errorMessage);
                    Logger.exception(this.getClass().toString(), "url=[" + realUrl + "]", e1);
                    throw new ApiException("Problem in encoding or the connection was aborted " + e1.getClass() + " " + e1.getMessage());
                }
            } finally {
                // Runs on success, on the error-stream path and before a redirect returns.
                connection.disconnect();
            }

        } catch (java.io.IOException ee) {
            String errorMessage =  "Problem in encoding or the connection was aborted " + ee.getClass();
            Logger.error(errorMessage);
            Logger.exception(this.getClass().toString(), "url=[" + realUrl + "]", ee);
            throw new ApiException("Problem in encoding or the connection was aborted " + ee.getClass() + " " + ee.getMessage());

        } catch (RuntimeException eee) {
            String errorMessage =  "RuntimeException " + eee.getClass();
            Logger.error(errorMessage);
            Logger.exception(this.getClass().toString(), "url=[" + realUrl + "]", eee);
            throw new ApiException("Runtime exception when calling API " + eee.getClass() + " " + eee.getMessage());
        }


         // Total time is logged only on the non-redirect path, because the redirect branch returns
         // early.
         Logger.timing(this.getClass().toString(), getRequestPath(realUrl) + " API called TOTAL", postTime);
         return result;

    }


}
