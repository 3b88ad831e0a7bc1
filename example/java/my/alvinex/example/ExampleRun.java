/*
 * Drives the whole example end to end in one JUnit test under Robolectric. run starts both local
 * servers, writes the served folder with ExampleCdn and sets the system properties the launcher
 * and the SDK read. It then loops: each turn idles the main looper, prints the screen and follows
 * any started activity. It acts on the windows it recognises until the game shows, an error window
 * appears or 60 seconds pass. lastScreen, lastShape and lastPrint are printing state shared by
 * printScreen and follow.
 */
package my.alvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.dordanor.oversea.WolfSdk;

import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import standin.CdnServer;
import standin.SdkServer;

/**
 * The example run: starts the stand-in update server with the example's data and runs the example
 * host under Robolectric from its launcher activity, following each activity it starts, printing
 * what each screen shows and every message sent to Unity.
 * The stand-in SDK server runs beside it (okgo.baseUrl points the SDK at it).
 * <pre>mvn -B -ntp test -Dtest=ExampleRun [-Dexample.scenario=large|unreachable|sdk] [-Dexample.cdn.port=N] [-Dexample.sdk.port=N]</pre>
 * default: a small update, then the Unity activity (its first scene reports ready after a second);
 * large: the config names a resource list whose update is larger than AndroidInfo.showUpdateWndSize,
 * the update prompt shows and Update is tapped; unreachable: nothing listens at the update server's
 * URL, the error window shows its code; sdk: as default, then Unity asks login (the login screen,
 * a login against the SDK server, the Unity login callback) and pay (the pay dialog, then Google Play
 * pay and the other, web pay).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * printScreen compares against these to skip repeats; they are cleared whenever a new activity
     * is built, so its first screen always prints.
     */
    private String lastScreen = "", lastShape = "";
    private long lastPrint;

    @Test
    public void run() throws Exception {
        // Any value other than large, unreachable and sdk behaves as default, since each of those
        // is tested by equals.
        String scenario = System.getProperty("example.scenario", "default");
        File served = Files.createTempDirectory("cdn").toFile();
        // Both ports are 0 unless the properties are given.
        CdnServer cdn = new CdnServer(served, Integer.getInteger("example.cdn.port", 0));
        SdkServer sdk = new SdkServer(Integer.getInteger("example.sdk.port", 0), PRODUCTS);
        sdk.addAccount(ACCOUNT, PASSWORD, "");
        // Set before any activity is built, so the SDK's requests go to the local SDK server.
        System.setProperty("okgo.baseUrl", sdk.url());
        try {
            // Only unreachable gives the launcher a different URL; the served config still names
            // cdn.url().
            String url = scenario.equals("unreachable") ? "http://127.0.0.1:" + closedPort() + "/" : cdn.url();
            // The large scenario swaps every version entry's resList; the others leave the config
            // unchanged.
            ExampleCdn.write(served, cdn.url(), scenario.equals("large")
                    ? Collections.singletonMap("resList", "ResourceListLarge.txt") : Collections.<String, String>emptyMap());
            System.out.println("== scenario " + scenario + ", update server " + cdn.url() + " serving " + served
                    + ", the launcher asks " + url + "; SDK server " + sdk.url());
            System.setProperty(ExampleLauncherActivity.CDN_URL, url);
            // Granted before the launcher is built, so its permission gate passes on the first
            // try.
            grantRequestedPermissions();

            ActivityController<? extends Activity> controller = Robolectric.buildActivity(ExampleLauncherActivity.class).setup();
            System.out.println("== ExampleLauncherActivity");
            boolean tappedUpdate = false, unityReady = false;
            // A cap of 60 s of real time; a scenario that never reaches an end state falls out of
            // the loop and still prints the messages.
            long gameStart = 0, end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                idle();
                Activity activity = controller.get();
                printScreen(activity);
                // getNextStartedActivity consumes the intent, so each start is handled once.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    System.out.println("== " + activity.getClass().getSimpleName() + " starts " + next.getComponent().getShortClassName());
                    controller.pause().stop().destroy();
                    // Whatever the intent names, the next activity is built as
                    // ExampleGameActivity, the class the launcher gives HotUpdateMgr.Init.
                    controller = Robolectric.buildActivity(ExampleGameActivity.class, next).setup();
                    gameStart = System.currentTimeMillis();
                    // Cleared so the new activity's first screen prints even if it matches the old
                    // one; continue skips the checks meant for the finished activity.
                    lastScreen = lastShape = "";
                    continue;
                }
                // The error window is an end state; the loop stops with the launcher still on
                // screen.
                if (shown(activity, "errorTipWnd")) {
                    break;
                }
                // tappedUpdate keeps it to one tap even while the prompt stays shown for several
                // turns.
                if (shown(activity, "updateTipWnd") && !tappedUpdate) {
                    System.out.println("-- tap Update");
                    activity.findViewById(id(activity, "btnupdate")).performClick();
                    tappedUpdate = true;
                }
                if (activity instanceof ExampleGameActivity) {
                    // EnterUnity(0) is called once, one second of real time after the game
                    // activity was built.
                    if (!unityReady && System.currentTimeMillis() - gameStart > 1000) {
                        System.out.println("-- Unity's first scene is ready: EnterUnity(0)");
                        ((ExampleGameActivity) activity).EnterUnity(0);
                        unityReady = true;
                    } else if (unityReady && HotUpdateMgr.relativeLayout.getParent() == null) {
                        System.out.println("-- the loading overlay is removed: the game shows");
                        if (scenario.equals("sdk")) {
                            sdk((ExampleGameActivity) activity);
                        }
                        break;
                    }
                }
            }
            System.out.println("== messages sent to Unity:");
            for (String[] message : UnityPlayer.sentMessages) {
                System.out.println("  " + String.join(" | ", message));
            }
        } finally {
            // Runs even when the run throws, so the servers stop and the property, the splash
            // thread and the window state do not carry into later tests in the same JVM.
            cdn.stop();
            sdk.stop();
            System.clearProperty("okgo.baseUrl");
            UpdateWndMgr.getInstance().StopUnitySplashThread();
            UpdateWndMgr.getInstance().Clear();
        }
    }

    /**
     * Product map handed to SdkServer; LinkedHashMap keeps gem60 before gem300.
     */
    static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
    static final String ACCOUNT = "player1", PASSWORD = "secret1";
    /**
     * Its keys are the ones ExampleGameActivity.pay reads; price and currency are strings, as
     * optString reads them.
     */
    static final String PAY_INFO = "{\"gamePrice\":\"0.99\",\"gamePriceCurrencyCode\":\"USD\",\"gameProductId\":\"gem60\","
            + "\"gameOrderId\":\"G-1\",\"roleName\":\"Hero\",\"server\":\"S1\",\"productName\":\"60 Gems\","
            + "\"callbackUrl\":\"https://game.example/paid\",\"extend\":\"x1\"}";

    static {
        PRODUCTS.put("gem60", "com.example.gem60");
        PRODUCTS.put("gem300", "com.example.gem300");
    }

    /** Unity asks login, then pay, as a game does; each SDK screen is printed. */
    private void sdk(ExampleGameActivity game) throws Exception {
        // Lets BillingClient's verbose lines reach ShadowLog so printLogs can show them; logs
        // marks where this part's lines start.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        int logs = ShadowLog.getLogs().size();
        System.out.println("-- Unity asks login()");
        game.login();
        Activity login = follow(game);
        System.out.println("-- type " + ACCOUNT + " / " + PASSWORD + ", tick the protocol box, tap login");
        ((EditText) login.findViewById(id(login, "com_dordanor_oversea_login_login_name_et"))).setText(ACCOUNT);
        ((EditText) login.findViewById(id(login, "com_dordanor_oversea_login_login_pwd_et"))).setText(PASSWORD);
        CheckBox protocol = login.findViewById(id(login, "com_dordanor_oversea_login_protocol_cb"));
        // performClick toggles the box, so it is clicked only when unticked; clicking a ticked box
        // would untick it.
        if (!protocol.isChecked()) {
            protocol.performClick();
        }
        login.findViewById(id(login, "com_dordanor_oversea_login_iv")).performClick();
        // Waits up to 20 s for either outcome: the login callback to Unity, or a toast from the
        // SDK.
        idleUntil(() -> sentToUnity("OnAndroidLoginSuccess") != null || ShadowToast.getLatestToast() != null, 20_000);
        System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast() + "; login screen closed: " + login.isFinishing());
        System.out.println("-- Unity login callback: " + sentToUnity("OnAndroidLoginSuccess"));
        // Waits, up to 10 s, until the SDK holds both the stored pay bottom message and the
        // product id list, before Unity asks to pay.
        idleUntil(() -> WolfSdk.INSTANCE.getPreferences().getPayBottomMsg() != null && WolfSdk.INSTANCE.getAllProductIdList() != null, 10_000);
        // printLogs returns the new end, so the pay part prints only lines logged after this
        // point.
        logs = printLogs(logs);

        System.out.println("-- Unity asks pay(" + PAY_INFO + ")");
        game.pay(PAY_INFO);
        Activity pay = follow(game);
        System.out.println("-- tap Google Play");
        pay.findViewById(id(pay, "com_dordanor_oversea_pay_google_bt")).performClick();
        // A condition that is never true just idles the full second, letting the billing client's
        // work run.
        idleUntil(() -> false, 1000);
        printLogs(logs);
        System.out.println("-- Google Play pay: SKU details from Play " + WolfSdk.getSkuChildList()
                + ", billing flow started: " + (shadowOf(pay).getNextStartedActivity() != null) + "; nothing paid");
        Thread.sleep(600); // past the SDK's fast-click window
        System.out.println("-- tap the other (web) pay");
        pay.findViewById(id(pay, "com_dordanor_oversea_pay_other_bt")).performClick();
        Activity web = follow(pay);
        // web is null when no activity started; newlines in the url extra are escaped so it prints
        // on one line.
        System.out.println("-- web pay order URL: " + (web == null ? null : web.getIntent().getStringExtra("url").replace("\n", "\\n")));
    }

    /** Prints the billing library's and the SDK's log lines from index from on; returns the new end. */
    private static int printLogs(int from) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only lines from index from on are read; from equal to the size gives an empty sublist.
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) {
            // Keeps the billing client's tag and tags starting with LOG_ARCTIC.
            if (item.tag.equals("BillingClient") || item.tag.startsWith("LOG_ARCTIC")) {
                System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
        return logs.size();
    }

    /** The activity the given one starts next (waited for), built and printed; null if none starts. */
    private Activity follow(Activity from) throws Exception {
        // A one-element array lets the lambda keep the intent it consumes.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10_000);
        // After 10 s with no start, the caller gets null.
        if (next[0] == null) {
            System.out.println("== " + from.getClass().getSimpleName() + " starts nothing");
            return null;
        }
        System.out.println("== " + from.getClass().getSimpleName() + " starts " + next[0].getComponent().getShortClassName());
        // Built from the class the intent names, so any SDK activity can be followed.
        Activity activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup().get();
        // Half a second of idling lets the new screen run its posted setup before it is printed.
        idleUntil(() -> false, 500);
        lastScreen = lastShape = "";
        printScreen(activity);
        return activity;
    }

    private static String sentToUnity(String method) {
        // Iterates under the list's monitor. The first message whose element 1 equals method gives
        // its element 2; no match gives null.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] message : UnityPlayer.sentMessages) {
                if (message[1].equals(method)) {
                    return message[2];
                }
            }
        }
        return null;
    }

    /** Runs the main looper 50 ms further (posted and delayed work) and gives the worker threads time. */
    public static void idle() throws InterruptedException {
        // Advances the main looper's clock 50 ms and runs what falls due; the 10 ms real sleep
        // lets background threads, such as the servers and HTTP calls, make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /** Idles until done is true, for at most timeoutMs of real time; false on timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // done is checked before each idle, so an already true condition returns at once; one that
        // stays false idles until timeoutMs, e.g. () -> false for 1000 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
        }
        return true;
    }

    /** The user allows every permission the manifest asks for, so the permission gate passes. */
    public static void grantRequestedPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
    }

    public static int id(Activity activity, String name) {
        // Returns 0 when the package has no such id, and findViewById(0) then finds nothing.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public static boolean shown(Activity activity, String idName) {
        View view = activity.findViewById(id(activity, idName));
        // isShown is false if the view or any ancestor is hidden, so a window inside a hidden
        // container counts as not shown.
        return view != null && view.isShown();
    }

    private void printScreen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        // A dialog lives in its own window, outside the decor view, so the latest showing
        // AlertDialog is added by hand: only its message and positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            screen.append("  dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
            Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            screen.append(ok == null ? "" : " [" + ok.getText() + "]").append('\n');
        }
        // printed when a text changes, and at most once a second while only figures change
        String text = screen.toString(), shape = text.replaceAll("[0-9.]", "");
        // E.g. "progress: 40/100" followed by "progress: 45/100" gives the same shape, so the
        // second prints only once a second has passed; a changed letter prints at once.
        if (!text.equals(lastScreen) && (!shape.equals(lastShape) || System.currentTimeMillis() - lastPrint >= 1000)) {
            lastScreen = text;
            lastShape = shape;
            lastPrint = System.currentTimeMillis();
            System.out.print("-- screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
        }
    }

    private static void describe(View view, StringBuilder screen) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (!view.isShown()) {
            return;
        }
        // A view with no id (View.NO_ID, -1) prints with an empty name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Button is tested before TextView because Button extends TextView; buttons print in
        // brackets.
        if (view instanceof Button) {
            screen.append("  ").append(name).append(": [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(name).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            screen.append("  ").append(name).append(": ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
        } else if (view instanceof ImageView && !name.isEmpty()) {
            screen.append("  ").append(name).append(" (image)\n");
        }
        if (view instanceof ViewGroup) {
            // Children are walked in index order, so the lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private static int closedPort() throws Exception {
        // Port 0 asks the system for any free port; the socket closes on return, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
