/*
 * Resolves named service URLs for the app by reading TXT records from DNS, falling back on
 * built-in defaults. A lazily created singleton seeds a static key-to-URL map; findUrlFromDns
 * answers from that map at once when it can, then always starts a background TXT lookup. The
 * lookup parses each record into a key and value, and the result returns on the main thread to a
 * callback that merges it into the map. The caller's callback is invoked at most once per request.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Retries after the first attempt, so a lookup that keeps returning nothing makes 11 attempts
     * in all.
     */
    private static final int retryCount = 10;
    private static DnsManager instance;

    /**
     * Static, so every caller shares it; the defaults are added once, when the instance is first
     * created.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
        // private constructor (singleton)
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }

        return instance;
    }

    /**
     * The callback gets either the cached URL at once, or the DNS value later, or an error, and
     * never more than one of these. The DNS refresh runs even on a cache hit, so later calls see
     * fresher values.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        final boolean completionCalled;

        if (cache.get(urlKey) != null) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }
        else {
            completionCalled = false;
        }

        // Runs on the main thread from onPostExecute.
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> responses) {
                final String urlToKeepSecure = "config.service-directory.example";

                // The map is merged only when the requested key has a non-empty value; other keys
                // in the same response are then merged too, even empty ones.
                if ((responses.containsKey(urlKey)) && (!TextUtils.isEmpty(responses.get(urlKey)))) {
                    DnsManager.updateCache(responses);

                    if (!completionCalled) {
                        callback.onUrlFound(responses.get(urlKey));
                    }
                }
                else if(!completionCalled) {
                    // Code -2 means the records arrived without this key while the device is
                    // online; -1 means it is offline.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, urlToKeepSecure), -2);
                    }
                    else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        // Each call starts its own task, so concurrent requests do separate lookups.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "config.service-directory.example"));
    }

    /**
     * Each default is written through updateCache, so later DNS values for the same keys overwrite
     * it.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> urls = new HashMap<>();
        final String accountCreationUrl = "https://www.member-portal.example/login_site.php#creation?webViewMode=1";
        if (!TextUtils.isEmpty(accountCreationUrl)) {
            urls.put(ACCOUNT_CREATION_URL, accountCreationUrl);
        }

        final String serverAPIUrl = "https://www.member-portal.example/gestion/api/v1";
        if (!TextUtils.isEmpty(serverAPIUrl)) {
            urls.put(SERVER_API_URL, serverAPIUrl);
        }

        final String serverUrl = "https://www.member-portal.example/";
        if (!TextUtils.isEmpty(serverUrl)) {
            urls.put(SERVER_URL, serverUrl);
        }

        final String serverAPIUrlAnonymous = "https://www.member-portal.example/gestion/api/v1.1";
        if (!TextUtils.isEmpty(serverAPIUrlAnonymous)) {
            urls.put(SERVER_API_URL_ANONYMOUS, serverAPIUrlAnonymous);
        }

        final String forgetPasswordUrl = "https://www.member-portal.example/oublie_login.php?webViewMode=1";
        if (!TextUtils.isEmpty(forgetPasswordUrl)) {
            urls.put(FORGET_PASSWORD_URL, forgetPasswordUrl);
        }

        final String meyClubUrl = "https://www.member-portal.example/meyclub_autoconnect.php";
        if (!TextUtils.isEmpty(meyClubUrl)) {
            urls.put(MEY_CLUB_URL, meyClubUrl);
        }

        final String myAccountUrl = "https://www.member-portal.example/page.php?id=-200";
        if (!TextUtils.isEmpty(myAccountUrl)) {
            urls.put(MY_ACCOUNT_URL, myAccountUrl);
        }

        updateCache(urls);
    }

    /**
     * putAll replaces existing keys and keeps keys the new map lacks.
     */
    private static void updateCache(Map<String, String> value) {
        cache.putAll(value);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        /**
         * Returns an empty map rather than null when the hostname or records are missing, so
         * onRefreshFinished can call containsKey without a null check.
         */
        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {

            Map<String, String> res = new HashMap<>();

            final String hostname = params[0].second;

            if(hostname == null) return res;

            final List<String> records = lookupForTXT(params[0].first, hostname, retryCount);

            if(records == null) return res;

            // Each TXT record is expected as "key|value"
            for (String ele : records) {
                // The pipe is escaped because split takes a regex; quotes from the rdata text are
                // removed first. For example "a|b|c" maps a to b, and the third piece is ignored.
                String arr[] = ele.replace("\"", "").split("\\|");
                if (arr.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + ele);
                    continue;
                }
                // A record with no pipe still registers its key, with an empty value, which
                // findUrlFromDns treats as missing.
                if (arr.length < 2) {
                    res.put(arr[0], "");
                    continue;
                }
                res.put(arr[0], arr[1]);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Map<String, String> responses) {
            super.onPostExecute(responses);
            mRefreshDnsCallback.onRefreshFinished(responses);
        }

        /**
         * Returns null only for a query of three characters or fewer, which doInBackground turns
         * into an empty map; otherwise it returns a list, empty if every attempt failed.
         */
        private List<String> lookupForTXT(Context context, String query, int retryCount) {
            Log.i("DNS", "performLookup for " + query);
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();

            Record[] records;

            Lookup lookup;

            // A fresh cache per attempt keeps an earlier empty or failed answer from being
            // replayed on retry.
            Cache cache = new Cache();
            try {
                lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                // Runs after the resolver and cache are set, so whatever it changes on the lookup
                // applies to the run that follows.
                LookupExtKt.prepare(lookup, context);
                records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (final Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        result.add(record.rdataToString());
                    }
                }
            }
            catch (final TextParseException e) {
                // Every failure is only logged and leaves the result empty, which leads to a retry
                // below.
                Log.i("DNS", "TextParseException: " + e.toString());
            }
            catch (final UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            }
            catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            // Cleared before a possible retry, so each attempt starts with an empty cache.
            cache.clearCache();

            // Recurses with one less retry; with retryCount at 0 an empty list is returned as is.
            if (result.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, query, retryCount - 1);
            }

            return result;
        }
    }
}
