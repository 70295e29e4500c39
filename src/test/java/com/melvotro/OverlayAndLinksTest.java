/*
 * Checks the floating timer's links to the PC server and the coin machine, and its bubble menu,
 * under Robolectric. A MockWebServer on a free loopback port plays both remote ends. serve scripts
 * the answers for each path and logs every request as its path plus body, and awaitRequest waits
 * on that log while idling the main looper so that what the service posts can run. The UI side
 * finds visible text views across all window roots, taps the floating timer to open or close the
 * menu, and clicks items by their label. Assertions then go through the bridge's remaining seconds
 * and session flags, or through the recorded activity intents.
 */
package com.melvotro;

import static com.melvotro.Harness.app;
import static com.melvotro.Harness.call;
import static com.melvotro.Harness.callMap;
import static com.melvotro.Harness.module;
import static com.melvotro.Harness.pass;
import static com.melvotro.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OverlayAndLinksTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * MockWebServer dispatches on its own threads while the test thread streams over this log, so
     * a copy-on-write list keeps reads from failing mid-iteration.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private FloatingBridge bridge;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        bridge = module("FloatingBridge");
    }

    @After
    public void tearDown() throws Exception {
        // A session still running at the end of a test is destroyed here so its service does not
        // outlive the test; a stopped session leaves timer null.
        if (Harness.timer != null) Harness.timer.destroy();
        server.shutdown();
    }

    /** Answers each path with its bodies in turn, the last one once the rest are used; long polls after a second. */
    private void serve(Map<String, String[]> answers) {
        Map<String, AtomicInteger> calls = new java.util.HashMap<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query is stripped so that a path such as poll-command?tablet_id=7 still
                // matches its key.
                String path = request.getPath().replaceAll("\\?.*", "");
                // Entries read as the path, a space, then the body, which is the form that
                // awaitRequest prefixes match.
                requests.add(path + " " + request.getBody().readUtf8());
                String[] bodies = answers.get(path);
                if (bodies == null) return new MockResponse().setResponseCode(404);
                // The index stops at the last body: with three poll-command bodies, calls 0, 1 and
                // 2 get each in turn, and every later call repeats the third.
                int n = calls.computeIfAbsent(path, p -> new AtomicInteger()).getAndIncrement();
                MockResponse response = new MockResponse().setBody(bodies[Math.min(n, bodies.length - 1)]);
                // Only poll answers are held back, so the scripted poll bodies are used up about
                // one per second.
                return path.endsWith("poll-command") ? response.setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS) : response;
            }
        });
    }

    /**
     * Every session here starts at 100 seconds, the value the heartbeat check expects in
     * remaining_seconds.
     */
    private void startSession(String settings) throws Exception {
        bridge.saveSettings(Start.map(new org.json.JSONObject(settings)));
        bridge.startFloatingTimer(100);
        settle();
    }

    /** The last visible view in the app's windows that shows text (a preset button comes after the percentage). */
    private static TextView find(String text) {
        TextView found = null;
        // A match in a later window overwrites an earlier one, so the last window searched wins.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) found = find(root, text, found);
        return found;
    }

    private static TextView find(View view, String text, TextView found) {
        // A hidden view hides its whole subtree, so closed menus and dismissed panels count as
        // absent.
        if (view.getVisibility() != View.VISIBLE) return found;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // The text must equal the label or go on after a space or line break, so find("🔆") matches
        // "🔆 KECERAHAN" but not a label with the emoji further in.
        if (shown.equals(text) || shown.startsWith(text + " ") || shown.startsWith(text + "\n")) found = (TextView) view;
        // The instanceof test in the condition makes the loop run zero times for plain views;
        // children are walked in order, so the latest match is kept.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text, found);
        }
        return found;
    }

    private void tapTimer() {
        // Down and up land on the same point 10 ms apart, with no move events between them.
        View floating = SessionTest.floatingWindow();
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    private void click(String text) {
        // find gives null when nothing visible matches, so clicking a missing label fails the test
        // with a NullPointerException.
        find(text).performClick();
        settle();
    }

    private void awaitRequest(String prefix) throws Exception {
        // Polls up to 80 rounds of 100 ms, about 8 seconds; each round idles the main looper so
        // that whatever the network threads posted runs before the log is checked again.
        for (int i = 0; i < 80 && requests.stream().noneMatch(r -> r.startsWith(prefix)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefix + " in " + requests, requests.stream().anyMatch(r -> r.startsWith(prefix)));
        Thread.sleep(200); // the worker posts the command's effect after sending its ack
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pcServerCommandsExtendAndStopTheSessionWithAcks() throws Exception {
        // Heartbeats answer a 5-minute ADD_TIME once, then nothing; polls answer empty, then STOP,
        // then empty for good.
        Map<String, String[]> answers = new java.util.HashMap<>();
        answers.put("/api/tablet/heartbeat", new String[]{"{\"pending_command\":{\"cmd_id\":\"c1\",\"action\":\"ADD_TIME\",\"minutes\":5}}", "{\"pending_command\":null}"});
        answers.put("/api/tablet/poll-command", new String[]{"{\"has_command\":false}", "{\"has_command\":true,\"command\":{\"cmd_id\":\"c2\",\"action\":\"STOP\"}}", "{\"has_command\":false}"});
        answers.put("/api/tablet/command-ack", new String[]{"{}"});
        serve(answers);
        // Level 30 of 100 with status 2, Android's charging status, which the heartbeat must
        // report as battery 30 and is_charging true.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 100).putExtra("status", 2));
        startSession("{\"PC_SERVER_IP\":\"127.0.0.1:" + server.getPort() + "\",\"TABLET_ID\":\"7\"}");

        awaitRequest("/api/tablet/command-ack {\"tablet_id\":\"7\",\"cmd_id\":\"c1\",\"success\":true");
        // 100 seconds plus the 300 added is 400, less the few seconds elapsed, so any value above
        // 390 shows the minutes were added.
        assertTrue(call(bridge::getRemainingSeconds).toString(), (int) call(bridge::getRemainingSeconds) > 390);
        // Some heartbeat must report exactly 100 seconds left, which holds only before the added
        // minutes took effect.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches("/api/tablet/heartbeat \\{\"tablet_id\":\"7\",\"battery\":30,"
                + "\"is_charging\":true,\"is_playing\":true,\"remaining_seconds\":100,.*")));
        // The STOP arrives through the long poll rather than the heartbeat and is acknowledged as
        // c2.
        awaitRequest("/api/tablet/command-ack {\"tablet_id\":\"7\",\"cmd_id\":\"c2\",\"success\":true");
        settle();
        assertNull(Harness.timer);
        Map<String, Object> flags = callMap(bridge::getSessionFlags);
        assertEquals(true, flags.get("sessionStopped"));
        assertEquals(300, flags.get("extendedSeconds"));
    }

    @Test
    public void bubbleMenuOpensClosesAndRunsItsItems() throws Exception {
        startSession("{\"APP_MODE\":\"session\"}");
        assertNull(find("❌"));
        tapTimer();
        for (String item : new String[]{"❌", "🏠", "🔊", "🔆"}) assertTrue(item, find(item) != null);
        assertNull(find("🪙"));
        // Switching to coin mode while the menu is open adds the coin item without reopening the
        // menu.
        bridge.saveSettings(JavaOnlyMap.from(java.util.Collections.singletonMap("APP_MODE", "coin")));
        settle();
        assertTrue(find("🪙") != null);
        tapTimer();
        assertNull(find("❌"));

        tapTimer();
        click("🏠");
        // The home item starts MainActivity as the first recorded activity and closes the menu.
        assertEquals(MainActivity.class.getName(), Harness.activities.get(0).getComponent().getClassName());
        assertNull(find("❌"));

        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings access denied through AppOps, the brightness panel shows its
        // warning, and a preset opens the system permission screen and shows a toast.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.melvotro", AppOpsManager.MODE_ERRORED);
        tapTimer();
        click("🔆");
        assertTrue(find("⚠️ Ketuk di sini") != null);
        click("50%");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, Harness.activities.get(1).getAction());
        assertEquals("Izin ubah pengaturan sistem belum aktif", ShadowToast.getTextOfLatestToast());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.melvotro", AppOpsManager.MODE_ALLOWED);
        // With access allowed, 75% writes 191, which is 75% of Android's 0 to 255 brightness range
        // (191.25) with the fraction dropped, and it sets manual brightness mode.
        click("75%");
        assertEquals(191, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The system-settings link opens the display settings as the third recorded activity and
        // closes the brightness panel.
        click("⚙️ Pengaturan Layar Sistem");
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, Harness.activities.get(2).getAction());
        assertNull(find("🔆 KECERAHAN"));
    }

    private void openCoinDialog(String espIp) throws Exception {
        // Sets coin mode for tablet 2 with COIN_DURATION 5; the dialog opens from the coin item of
        // the bubble menu.
        startSession("{\"APP_MODE\":\"coin\",\"TABLET_ID\":\"2\",\"COIN_DURATION\":5,\"ESP_IP\":\"" + espIp + "\"}");
        tapTimer();
        click("🪙");
    }

    private void awaitText(String text) throws Exception {
        for (int i = 0; i < 50 && find(text) == null; i++) pass(100);
        assertTrue(text, find(text) != null);
    }

    @Test
    public void coinDialogReportsEachMachineAnswer() throws Exception {
        String[][] cases = {
                {"{\"status\":\"busy\",\"active_tablet\":4}", "⚠️ Mesin Sedang Dipakai Tablet 4"},
                {"{\"status\":\"error\",\"message\":\"Rusak\"}", "Gagal: Rusak"}};
        for (String[] c : cases) {
            // serve installs a new dispatcher each round, so the per-path call counts restart.
            serve(java.util.Collections.singletonMap("/api/request-coin", new String[]{c[0]}));
            openCoinDialog("127.0.0.1:" + server.getPort());
            awaitText(c[1]);
            click("Batal");
            bridge.stopFloatingTimer();
            settle();
        }
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // the connection is refused and the dialog must name the address it tried.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        openCoinDialog("127.0.0.1:" + port);
        awaitText("❌ Tidak dapat terhubung ke ESP32 (127.0.0.1:" + port + ")");
    }

    @Test
    public void coinsCountedAreProcessedIntoMinutes() throws Exception {
        Map<String, String[]> answers = new java.util.HashMap<>();
        // The machine is free; the first status poll counts no coins, and every later poll counts
        // two.
        answers.put("/api/request-coin", new String[]{"{\"status\":\"ok\"}"});
        answers.put("/api/status", new String[]{"{\"coins\":0}", "{\"coins\":2}"});
        // Finishing reports 3 coins, more than the status showed, so the extension below reveals
        // which count is used.
        answers.put("/api/finish-coin", new String[]{"{\"total_coins\":3}"});
        serve(answers);
        openCoinDialog("127.0.0.1:" + server.getPort());
        awaitText("✅ Mesin Siap!");
        assertEquals("/api/request-coin {\"tablet_id\":2}", requests.get(0));
        // Two coins at COIN_DURATION 5 show as 10 minutes and Rp 1000, that is 5 minutes and Rp
        // 500 per coin.
        awaitText("Rp 1000 • +10 Menit");
        click("✔ PROSES");
        awaitRequest("/api/finish-coin");
        for (int i = 0; i < 30 && find("✔ PROSES") != null; i++) pass(100);
        // 3 coins times 5 minutes is 900 seconds, and with the 100 started with, more than 990
        // must remain, so the total from finish-coin decides the extension.
        assertTrue((int) call(bridge::getRemainingSeconds) > 990);
        assertEquals(900, callMap(bridge::getSessionFlags).get("extendedSeconds"));
    }

    @Test
    public void coinDialogCancelsWithoutCoinsAndProcessesAfterTenIdleSeconds() throws Exception {
        Map<String, String[]> answers = new java.util.HashMap<>();
        answers.put("/api/request-coin", new String[]{"{\"status\":\"ok\"}"});
        answers.put("/api/status", new String[]{"{\"coins\":0}"});
        // Finishing answers 0 coins the first time and 1 coin after that.
        answers.put("/api/finish-coin", new String[]{"{\"total_coins\":0}", "{\"total_coins\":1}"});
        serve(answers);
        openCoinDialog("127.0.0.1:" + server.getPort());
        awaitText("✅ Mesin Siap!");
        // Cancelling with no coins still calls finish-coin, closes the dialog and extends nothing.
        click("Batal");
        awaitRequest("/api/finish-coin");
        assertNull(find("✔ PROSES"));
        assertEquals(0, callMap(bridge::getSessionFlags).get("extendedSeconds"));

        tapTimer();
        click("🪙");
        awaitText("✅ Mesin Siap!");
        // Ten idle seconds with no click make the dialog process by itself; the second finish
        // reports one coin, which is 5 minutes or 300 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 30 && find("✔ PROSES") != null; i++) pass(100);
        assertEquals(300, callMap(bridge::getSessionFlags).get("extendedSeconds"));
    }
}
