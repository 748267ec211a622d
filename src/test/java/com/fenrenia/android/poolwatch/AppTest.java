/*
 * Gives every Robolectric test a freshly reset app. Before each test it uses reflection to null
 * the app's singletons and reset the premium flag, the pool-list and pool-manager start flags, the
 * response cache and the purchased set. After each test it stops every loopback HTTP server the
 * test started and clears the poolwatch.antpool.api property. Helpers serve changeable JSON,
 * answer a scan button as the scanner app would, add generic pools, pump the main looper until a
 * condition holds, and read the pool screen's rows. A test usually calls serveJson, then
 * addGenericPool with the returned URL, then openPool.
 */
package com.fenrenia.android.poolwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.fenrenia.android.poolwatch.alert.AlertsManager;
import com.fenrenia.android.poolwatch.api.ExpirableCache;
import com.fenrenia.android.poolwatch.graphs.DbHistory;
import com.fenrenia.android.poolwatch.pools.PoolActivity;
import com.fenrenia.android.poolwatch.pools.PoolGeneric;
import com.fenrenia.android.poolwatch.pools.PoolsListActivity;
import com.fenrenia.android.poolwatch.pools.PoolsManager;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.fenrenia.android.poolwatch.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: a fresh app each test (the app keeps state in static fields, which one
 * test would otherwise hand to the next), loopback JSON servers and waits for downloads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    /**
     * Every server started by serveJson, so stopServers can stop them all, including after a
     * failed test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // With instance null, the next getInstance or init builds a new object from this test's
        // app.
        setStatic(Settings.class, "instance", null);
        setStatic(AlertsManager.class, "instance", null);
        setStatic(DbHistory.class, "instance", null);
        // The cast makes the boxed value a Byte. Field.set on a byte field rejects an Integer with
        // IllegalArgumentException.
        setStatic(PremiumSettings.class, "premium", (byte) -1);
        setStatic(PoolsListActivity.class, "checkPremium", true);
        setStatic(PoolsManager.class, "initialStart", true);
        // DataProvider is looked up by name rather than imported. A new cache keeps responses from
        // an earlier test's server out of this test.
        setStatic(Class.forName("com.fenrenia.android.poolwatch.api.DataProvider"), "cache", new ExpirableCache<String, String>(600));
        // The purchase set is static and is emptied in place, so the same Set object stays in use.
        Field purchases = IabHelper.class.getDeclaredField("purchasedSkus");
        purchases.setAccessible(true);
        ((Set<?>) purchases.get(null)).clear();
    }

    @After
    public void stopServers() {
        // A delay of 0 stops each server without waiting for open exchanges.
        for (HttpServer server : servers) server.stop(0);
        System.clearProperty("poolwatch.antpool.api");
    }

    /**
     * getDeclaredField finds only fields declared by cls itself, not inherited ones. setAccessible
     * opens private fields, and the null target works because the field is static.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Serves the body's current text at a loopback URL, as a generic pool's server. */
    protected String serveJson(final AtomicReference<String> body) throws Exception {
        // Port 0 lets the system choose a free port, so several servers in one test do not clash.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read on each request, so a test can change later downloads with
            // body.set.
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, meaning no body. A length of 0 would make
            // HttpServer use chunked encoding.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The "/" context matches every path, so the /stats path of the returned URL is served
        // too.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
    }

    /** Plays the QR scanner app: the button starts a scan, which answers with the text. */
    protected void scan(Activity activity, int buttonId, String text) throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This registers an activity with the SCAN filter, so the app's button finds a scanner to
        // start.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        activity.findViewById(buttonId).performClick();
        // This is the intent the button started for a result; the code answers it below.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Sends the result to the activity, as the scanner would, with the text under SCAN_RESULT.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    protected int addGenericPool(String name, String url) {
        PoolGeneric pool = new PoolGeneric(0);
        pool.setName(name);
        pool.setUrl(url);
        // Returns the new pool's id, which openPool and the history calls take.
        return new PoolsManager(context).addUserPool(pool);
    }

    /** Runs the main looper until done holds, waiting for download threads (at most 10 s). */
    protected static void await(BooleanSupplier done) {
        // 500 rounds with a 20 ms sleep give about 10 s. Each round first runs the queued
        // main-looper tasks, such as results posted by download threads.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so await(() -> true) just drains the looper
            // once and returns.
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected PoolActivity openPool(int poolId) {
        Intent intent = new Intent(context, PoolActivity.class).putExtra(PoolActivity.EXTRA_USERPOOLID, poolId);
        // setup() runs the lifecycle through resume, so the download starts before the wait.
        final PoolActivity activity = Robolectric.buildActivity(PoolActivity.class, intent).setup().get();
        awaitPoolScreen(activity);
        return activity;
    }

    /** Waits until the pool screen shows its rows or its error. */
    protected static void awaitPoolScreen(final PoolActivity activity) {
        final TextView info = activity.findViewById(R.id.tvInfo);
        // The wait ends when tvInfo is hidden or shows anything other than the downloading text,
        // so a shown error also ends it.
        await(() -> info.getVisibility() == View.GONE || !info.getText().toString().equals(activity.getString(R.string.downloading_data_)));
    }

    /** The pool screen's shown rows: field name to value. */
    protected static Map<String, String> rows(PoolActivity activity) {
        Map<String, String> rows = new LinkedHashMap<>();
        ViewGroup table = activity.findViewById(R.id.layoutStats);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Children without a tvKey view are skipped. The LinkedHashMap keeps screen order, and
            // a repeated key keeps its later value.
            if (row.findViewById(R.id.tvKey) != null)
                rows.put(((TextView) row.findViewById(R.id.tvKey)).getText().toString(),
                        ((TextView) row.findViewById(R.id.tvValue)).getText().toString());
        }
        return rows;
    }

    protected static View row(PoolActivity activity, String name) {
        ViewGroup table = activity.findViewById(R.id.layoutStats);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView key = table.getChildAt(i).findViewById(R.id.tvKey);
            // Returns the first row whose key matches; later rows with the same name are not
            // reached.
            if (key != null && key.getText().toString().equals(name)) return table.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}
