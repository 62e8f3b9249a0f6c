/*
 * Robolectric tests of DnsManager's URL lookup against a real dnsmasq process that serves TXT
 * records on a loopback address. Before each test, reflection resets DnsManager's static cache and
 * instance, and the shadowed active network is pointed at dnsmasq as its DNS server. Each test
 * asks for a key through findUrlFromDns, then drains AsyncTask's serial executor and the main
 * looper so that background refreshes and their callbacks complete. The cases cover a default
 * answered at once and later replaced, a key found only in the directory, missing or empty keys,
 * and no network.
 */
package com.landaza.generic.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * Domain name whose TXT records dnsmasq serves as the directory of URLs.
     */
    private static final String DIRECTORY = "config.service-directory.example";
    // dnsmasq publishes the directory here; the active network lists it as its DNS server
    private static final String DNS_SERVER = "127.0.0.2";
    private static final String DIRECTORY_API_URL = "https://directory.test/api";

    private static Process dnsmasq;

    private Context context;

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // Each --txt-record adds one "key|url" string on DIRECTORY, and emptyUrl has nothing after
        // the separator. The --no-resolv and --no-hosts options leave these records as dnsmasq's
        // only answers.
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
                "--no-resolv", "--no-hosts", "--pid-file=", "--bind-interfaces",
                "--listen-address=" + DNS_SERVER, "--port=53",
                "--txt-record=" + DIRECTORY + ",extraUrl|https://extra.test/",
                "--txt-record=" + DIRECTORY + "," + DnsManager.SERVER_API_URL + "|" + DIRECTORY_API_URL,
                "--txt-record=" + DIRECTORY + ",emptyUrl|")
                .inheritIO().start();
        // Waits until a TCP connect to port 53 succeeds. The loop makes up to 101 attempts 50 ms
        // apart, about 5 s in all, then rethrows the last IOException. It rethrows at once if the
        // process has already exited.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket(DNS_SERVER, 53)) {
                return;
            }
            catch (IOException e) {
                if (attempt == 100 || !dnsmasq.isAlive()) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() throws Exception {
        // Waiting after destroy ensures the process has ended before the test class finishes.
        dnsmasq.destroy();
        dnsmasq.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        // DnsManager is a singleton with a static cache: every test starts from the built-in defaults
        Field cache = DnsManager.class.getDeclaredField("cache");
        // setAccessible lets the reflective writes reach these fields whatever their declared
        // access.
        cache.setAccessible(true);
        cache.set(null, new HashMap<>());
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName(DNS_SERVER));
        // The active network now lists only DNS_SERVER, so lookups go to dnsmasq.
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
    }

    @After
    public void tearDown() throws Exception {
        // Drains refreshes a test started but never waited for, so they cannot land in the next
        // test's freshly reset state.
        finishRefreshes();
    }

    @Test
    public void keyOnlyInDirectoryIsFound() throws Exception {
        // The key has no built-in default, so the answer comes only after the refresh reads the
        // TXT record.
        assertEquals("https://extra.test/", find("extraUrl").url);
    }

    @Test
    public void defaultIsAnsweredAtOnceThenReplacedByDirectory() throws Exception {
        // ask does not wait, so this URL comes from a callback made before findUrlFromDns
        // returned.
        Answer first = ask(DnsManager.SERVER_API_URL);
        assertEquals("https://www.member-portal.example/gestion/api/v1", first.url);

        finishRefreshes();
        // The refresh that follows updates the cache but does not call the first answer back
        // again.
        assertEquals(1, first.calls);
        assertEquals(DIRECTORY_API_URL, ask(DnsManager.SERVER_API_URL).url);
        // the directory leaves serverUrl out: its default stays
        assertEquals("https://www.member-portal.example/", ask(DnsManager.SERVER_URL).url);
    }

    @Test
    public void keyMissingOrEmptyInDirectoryIsAnErrorWhileConnected() throws Exception {
        // absentUrl has no TXT record and emptyUrl has an empty value, yet both give code -2 and a
        // message built from the key and DIRECTORY.
        for (String key : new String[] {"absentUrl", "emptyUrl"}) {
            Answer answer = find(key);
            assertNull(answer.url);
            assertEquals(-2, answer.code);
            assertEquals(context.getString(R.string.dns_missing_url, key, DIRECTORY), answer.message);
        }
    }

    @Test
    public void noActiveNetworkIsAnError() throws Exception {
        // With the active network info cleared, the lookup must report code -1 and the no-internet
        // message.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Answer answer = find("extraUrl");

        assertNull(answer.url);
        assertEquals(-1, answer.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), answer.message);
    }

    /**
     * Starts a lookup and returns at once, so the Answer may still be empty.
     */
    private Answer ask(String key) {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, key, answer);
        return answer;
    }

    /**
     * Starts a lookup, then waits for every pending refresh and its callback.
     */
    private Answer find(String key) throws InterruptedException {
        Answer answer = ask(key);
        finishRefreshes();
        return answer;
    }

    // AsyncTask runs its work in order on a real thread, then posts the result to the main looper
    private static void finishRefreshes() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // every earlier queued refresh. Idling the main looper then runs the results they posted,
        // and the 60 s limit fails the test instead of hanging.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the last URL or error and counts callbacks, so a test can check how many times one
     * lookup was answered.
     */
    private static class Answer implements GetUrlCallback {
        String url;
        String message;
        int code;
        int calls;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
            calls++;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
            calls++;
        }
    }
}
