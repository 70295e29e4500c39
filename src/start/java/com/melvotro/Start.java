/*
 * Drives the app from a text script under Robolectric. run boots MainApplication and MainActivity,
 * then reads the script line by line, tokenizes each line and hands it to execute. execute either
 * simulates something outside the app (time, am, pm, dpm, appops, battery, taps) or calls a native
 * module method by reflection. After every line, settle idles the main looper and calls deliver,
 * which starts queued services, forwards activity starts to MainActivity and destroys services
 * that stopped themselves, printing each step as a transcript.
 */
package com.melvotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: launches the app under Robolectric (Android's host here) and runs a command script,
 * a line each, that plays the parts outside the app: the JS screens, touch, time and an operator's
 * adb shell. Run with {@code mvn -q test -Dtest=Start -Dscript=FILE}. A launcher, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainApplication app;
    private ReactNativeHost host;
    private ActivityController<MainActivity> main;
    private boolean mainInFront;
    /**
     * One controller per service class name, created on first start and removed when the service
     * stops itself; insertion order keeps the stopped-service check in start order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Increases on every start, so each onStartCommand gets a new id.
     */
    private int startId;
    /**
     * How many of the shown toasts have been printed, so each toast is printed once.
     */
    private int toastsShown;

    /**
     * The whole script runs inside one test method, so Robolectric sets up the application once; a
     * missing -Dscript only prints an error.
     */
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            System.out.println("error: give the script with -Dscript=FILE");
            return;
        }
        app = (MainApplication) RuntimeEnvironment.getApplication();
        host = app.getReactNativeHost();
        // Prints each event the listener receives as "event NAME JSON", interleaving events with
        // the command transcript.
        host.getReactApplicationContext().addEventListener((name, data) -> System.out.println("event " + name + " " + json(data)));
        // Every media source reports a 1000 ms duration and no preparation delay, since
        // Robolectric's MediaPlayer fails on a data source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainActivity.class));
        // setup runs create, start and resume, so MainActivity begins in front.
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        mainInFront = true;
        System.out.println("started activity " + describe(launcher));
        settle();
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                execute(tokenize(line));
            } catch (Throwable t) {
                // Method.invoke wraps a module's exception; unwrapping prints the module's own
                // error, and the script carries on with the next line.
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("error: " + cause);
            }
            // Runs after failed lines too, so work queued before a failure is still delivered.
            settle();
        }
        System.out.flush();
    }

    private void execute(List<String> args) throws Exception {
        String command = args.get(0);
        switch (command) {
            case "wait":
                // Time passes in 100 ms steps, so "wait 1.5" makes 15 steps. Each step sleeps for
                // real, advances the main looper by 100 ms and then delivers what it started, so
                // timers fire in order rather than all at once.
                long steps = Math.round(Double.parseDouble(args.get(1)) * 10);
                for (long i = 0; i < steps; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    deliver();
                }
                break;
            case "screen":
                screen();
                break;
            case "tap":
                tap(String.join(" ", args.subList(1, args.size())));
                break;
            case "pause":
                // mainInFront records the lifecycle state set here, and bringMainToFront uses it
                // to decide whether to resume.
                main.pause();
                mainInFront = false;
                break;
            case "resume":
                main.resume();
                mainInFront = true;
                break;
            case "am":
                // Reads am syntax: -a gives the action and one --ez KEY BOOL adds a boolean extra,
                // e.g. "am broadcast -a X --ez on true"; only the first --ez is read.
                Intent intent = new Intent(option(args, "-a"));
                int ez = args.indexOf("--ez");
                if (ez > 0) intent.putExtra(args.get(ez + 1), Boolean.parseBoolean(args.get(ez + 2)));
                // "am start" always goes to MainActivity as a new intent; any other verb becomes a
                // broadcast.
                if ("start".equals(args.get(1))) {
                    intent.setComponent(new ComponentName(app, MainActivity.class));
                    bringMainToFront(intent);
                } else {
                    app.sendBroadcast(intent);
                }
                break;
            case "pm":
                packageManager(args);
                break;
            case "dpm":
                // Makes AdminReceiver the device owner.
                shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                        .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
                break;
            case "appops":
                // Reads "appops WORD OP MODE", e.g. "appops set GET_USAGE_STATS allow" sets
                // android:get_usage_stats to allowed for this app. Any mode other than allow sets
                // errored, and the second token is not read.
                boolean allow = "allow".equals(args.get(3));
                // Robolectric answers the overlay check from ShadowSettings, so
                // SYSTEM_ALERT_WINDOW is set there instead of in AppOpsManager.
                if ("SYSTEM_ALERT_WINDOW".equals(args.get(2))) {
                    ShadowSettings.setCanDrawOverlays(allow);
                } else {
                    shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                            "android:" + args.get(2).toLowerCase(), Process.myUid(), app.getPackageName(),
                            allow ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
                }
                break;
            case "battery":
                // Sent sticky, so both registered battery receivers and LorlaRen's null-receiver
                // lookup see it. "battery 45 charging" gives level 45 of 100 and charging; any
                // other second word gives discharging.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(args.get(1)))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_STATUS, "charging".equals(args.get(2))
                                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
                break;
            default:
                // Anything else is taken as Module.method followed by its arguments.
                callModule(command, args.subList(1, args.size()));
        }
    }

    private void packageManager(List<String> args) {
        // The third token is the subject of every pm form; grant passes it to grantPermissions as
        // a permission name.
        String pkg = args.get(2);
        switch (args.get(1)) {
            case "grant":
                shadowOf(app).grantPermissions(pkg);
                return;
            case "install":
                // "pm install PKG LABEL VERSION [system]" registers the package with an exported
                // launcher activity PKG.MainActivity so getApps lists it, then sends the
                // ACTION_PACKAGE_ADDED broadcast an install would.
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.versionName = args.get(4);
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.nonLocalizedLabel = args.get(3);
                // A trailing "system" sets FLAG_SYSTEM, so getApps with includeSystemApps false
                // leaves the app out.
                if (args.size() > 5 && "system".equals(args.get(5))) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
                ComponentName activity = new ComponentName(pkg, pkg + ".MainActivity");
                ActivityInfo activityInfo = new ActivityInfo();
                activityInfo.packageName = pkg;
                activityInfo.name = activity.getClassName();
                activityInfo.applicationInfo = info.applicationInfo;
                activityInfo.exported = true;
                shadowOf(app.getPackageManager()).installPackage(info);
                shadowOf(app.getPackageManager()).addOrUpdateActivity(activityInfo);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
                // The "package:" data URI is what LorlaRen's package receivers filter on and strip
                // to the package name.
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
                return;
            case "uninstall":
                shadowOf(app.getPackageManager()).removePackage(pkg);
                // Removes the package first, so a receiver looking it up during the broadcast
                // finds it gone.
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
                return;
            default:
                throw new IllegalArgumentException("unknown pm command " + args.get(1));
        }
    }

    private void callModule(String command, List<String> args) throws Exception {
        int dot = command.indexOf('.');
        // A command like "FloatingBridge.addTime 60" names the native module before the first dot
        // and the method after it; a command with no dot or an unknown module fails here.
        NativeModule module = dot > 0 ? host.getNativeModule(command.substring(0, dot)) : null;
        if (module == null) throw new IllegalArgumentException("unknown command or module: " + command);
        String name = command.substring(dot + 1);
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A trailing Promise parameter is not matched against script arguments; the launcher
            // supplies one that prints the outcome.
            boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
            // The first public method with this name, the annotation and a matching argument count
            // is called; same-count overloads are chosen in getMethods order.
            if (!method.getName().equals(name) || !isReactMethod(method)
                    || types.length - (promised ? 1 : 0) != args.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < args.size(); i++) values[i] = convert(args.get(i), types[i]);
            if (promised) values[types.length - 1] = new Promise() {
                @Override
                public void resolve(Object value) {
                    System.out.println("resolve: " + json(value));
                }

                @Override
                public void reject(String code, String message) {
                    System.out.println("reject: " + code + " " + message);
                }
            };
            method.invoke(module, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + command + " with " + args.size() + " arguments");
    }

    /** A method is a @ReactMethod where it, or the method it overrides (a spec's), carries the annotation. */
    private static boolean isReactMethod(Method method) {
        // Walks superclasses only, so an annotation on an interface method is not found.
        for (Class<?> type = method.getDeclaringClass(); type != null; type = type.getSuperclass()) {
            try {
                if (type.getDeclaredMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(ReactMethod.class)) return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    private static Object convert(String arg, Class<?> type) throws Exception {
        // "null" passes null only to object parameters; a primitive parameter given "null" fails
        // to parse. Any type not listed below receives the raw string.
        if ("null".equals(arg) && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(arg);
        if (type == double.class || type == Double.class) return Double.parseDouble(arg);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(arg);
        // Map arguments are written as JSON in the script, e.g. {"APP_MODE":"session"}, kept whole
        // by tokenize.
        if (type == ReadableMap.class) return map(new JSONObject(arg));
        return arg;
    }

    /**
     * Nested objects become nested JavaOnlyMaps and JSON null becomes null; arrays and scalars
     * pass through as their org.json values.
     */
    static JavaOnlyMap map(JSONObject object) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            values.put(key, value == JSONObject.NULL ? null : value instanceof JSONObject ? map((JSONObject) value) : value);
        }
        return JavaOnlyMap.from(values);
    }

    /**
     * Converts bridge results to org.json for printing: maps and arrays recursively, everything
     * else as is.
     */
    private static Object json(Object value) {
        if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
        if (value instanceof WritableArray) value = ((WritableArray) value).toArrayList();
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // An entry org.json refuses, such as a NaN double, is left out of the printed
                    // object instead of failing the line.
                    object.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : json(entry.getValue()));
                } catch (Exception ignored) {
                }
            }
            return object;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) array.put(json(item));
            return array;
        }
        return value;
    }

    /** Runs what the app started since the last call, as Android would, and prints it. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /**
     * Repeats until a whole pass starts and stops nothing, since a service started here can itself
     * start activities or services.
     */
    private void deliver() {
        boolean again = true;
        while (again) {
            again = false;
            Intent intent;
            // Each queued start goes to startService, so onCreate and onStartCommand run as on a
            // device.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("started service " + describe(intent));
                startService(intent);
                again = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("started activity " + describe(intent));
                // Only starts aimed at MainActivity are acted on; others, such as settings
                // screens, are only printed.
                if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    bringMainToFront(intent);
                }
                again = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                Service service = services.get(name).get();
                // Services that called stopSelf are destroyed and dropped, so a later start
                // creates them afresh.
                if (shadowOf(service).isStoppedBySelf()) {
                    System.out.println("service stopped " + name);
                    services.remove(name).destroy();
                    again = true;
                }
            }
            // Idles the looper so work posted by these callbacks is caught by the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        org.robolectric.shadows.ShadowActivityManager activityManager =
                shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // Robolectric keeps the package last given to killBackgroundProcesses; clearing the static
        // field after printing reports each kill once.
        if (activityManager.getBackgroundPackage() != null) {
            System.out.println("killed background processes " + activityManager.getBackgroundPackage());
            ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowActivityManager.class, "backgroundPackage", null);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Toasts accumulate over the whole run, so printing starts at the first one not yet seen.
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // The controller is built with the first intent and created once; later starts
                // reuse it.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Every start passes flags 0 and a fresh start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (Throwable t) {
            System.out.println("error: " + t);
        }
    }

    private void bringMainToFront(Intent intent) {
        // Delivers onNewIntent to the existing activity rather than building a second one, and
        // resumes it if the script paused it.
        main.newIntent(intent);
        if (!mainInFront) {
            main.resume();
            mainInFront = true;
        }
    }

    /**
     * One-line summary for the transcript, e.g. "action=X component=pkg/.Cls extras={a=1}".
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) text.append("action=").append(intent.getAction()).append(' ');
        if (intent.getCategories() != null) text.append("categories=").append(intent.getCategories()).append(' ');
        if (intent.getData() != null) text.append("data=").append(intent.getData()).append(' ');
        if (intent.getComponent() != null) text.append("component=").append(intent.getComponent().flattenToShortString()).append(' ');
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            List<String> pairs = new ArrayList<>();
            for (String key : extras.keySet()) pairs.add(key + "=" + extras.get(key));
            text.append("extras={").append(String.join(", ", pairs)).append('}');
        }
        return text.toString().trim();
    }

    private List<View> windows() {
        // Every root view added through the window manager, the activity's decor view as well as
        // any overlay windows.
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    private void screen() {
        for (View root : windows()) {
            // Roots other than MainActivity's decor view print as "window"; a root that is not
            // VISIBLE prints as "(hidden)".
            String name = root == main.get().getWindow().getDecorView() ? "MainActivity" : "window";
            List<String> texts = new ArrayList<>();
            for (TextView view : textViews(root, new ArrayList<>())) texts.add(view.getText().toString().replace('\n', ' '));
            System.out.println(name + ": " + (root.getVisibility() != View.VISIBLE ? "(hidden)" : String.join(" | ", texts)));
        }
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // GONE and INVISIBLE subtrees are skipped, so their text is neither printed nor tappable.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void tap(String text) {
        for (View root : windows()) {
            for (TextView view : textViews(root, new ArrayList<>())) {
                // The first visible TextView whose trimmed text equals the target, searching
                // windows in order, is tapped; later matches are never tried.
                if (!view.getText().toString().trim().equals(text.trim())) continue;
                // Views with a click listener are clicked directly. Others get a synthesized down
                // and up at their centre in window coordinates, dispatched from the root so parent
                // touch handling sees them.
                if (view.hasOnClickListeners()) {
                    view.performClick();
                } else {
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    float x = at[0] + view.getWidth() / 2f;
                    float y = at[1] + view.getHeight() / 2f;
                    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
                    // The up event follows the down by 50 ms of event time, at the same point.
                    MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0);
                    root.dispatchTouchEvent(down);
                    root.dispatchTouchEvent(up);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no visible view shows " + text);
    }

    /**
     * Splits on whitespace, with two exceptions: a double-quoted run becomes one token without its
     * quotes, and a {...} run becomes one token with its braces.
     */
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                // Quotes have no escapes; an unclosed quote takes the rest of the line.
                int end = line.indexOf('"', i + 1);
                if (end < 0) end = line.length();
                tokens.add(line.substring(i + 1, end));
                i = end + 1;
            } else if (c == '{') {
                int depth = 0;
                int end = i;
                boolean quoted = false;
                for (; end < line.length(); end++) {
                    char d = line.charAt(end);
                    // Braces inside quoted strings do not change the depth, so {"a":"}","b":{}}
                    // stays one token; an unbalanced brace takes the rest of the line.
                    if (d == '"' && line.charAt(end - 1) != '\\') quoted = !quoted;
                    if (!quoted && d == '{') depth++;
                    if (!quoted && d == '}' && --depth == 0) break;
                }
                // Math.min keeps the cut inside the line when no closing brace was found.
                tokens.add(line.substring(i, Math.min(end + 1, line.length())));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) end++;
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        // Returns null when the option is missing or last, so "am" without -a builds an intent
        // with no action.
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : null;
    }
}
