package my.alvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import standin.CdnServer;

/**
 * The example run: starts the stand-in update server with the example's data and runs the example
 * host under Robolectric from its launcher activity, following each activity it starts, printing
 * what each screen shows and every message sent to Unity.
 * <pre>mvn -B -ntp test -Dtest=ExampleRun [-Dexample.scenario=large|unreachable] [-Dexample.cdn.port=N]</pre>
 * default: a small update, then the Unity activity (its first scene reports ready after a second);
 * large: the config names a resource list whose update is larger than AndroidInfo.showUpdateWndSize,
 * the update prompt shows and Update is tapped; unreachable: nothing listens at the update server's
 * URL, the error window shows its code.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private String lastScreen = "", lastShape = "";
    private long lastPrint;

    @Test
    public void run() throws Exception {
        String scenario = System.getProperty("example.scenario", "default");
        File served = Files.createTempDirectory("cdn").toFile();
        CdnServer cdn = new CdnServer(served, Integer.getInteger("example.cdn.port", 0));
        try {
            String url = scenario.equals("unreachable") ? "http://127.0.0.1:" + closedPort() + "/" : cdn.url();
            ExampleCdn.write(served, cdn.url(), scenario.equals("large")
                    ? Collections.singletonMap("resList", "ResourceListLarge.txt") : Collections.<String, String>emptyMap());
            System.out.println("== scenario " + scenario + ", update server " + cdn.url() + " serving " + served
                    + ", the launcher asks " + url);
            System.setProperty(ExampleLauncherActivity.CDN_URL, url);
            grantRequestedPermissions();

            ActivityController<? extends Activity> controller = Robolectric.buildActivity(ExampleLauncherActivity.class).setup();
            System.out.println("== ExampleLauncherActivity");
            boolean tappedUpdate = false, unityReady = false;
            long gameStart = 0, end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                idle();
                Activity activity = controller.get();
                printScreen(activity);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    System.out.println("== " + activity.getClass().getSimpleName() + " starts " + next.getComponent().getShortClassName());
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(ExampleGameActivity.class, next).setup();
                    gameStart = System.currentTimeMillis();
                    lastScreen = lastShape = "";
                    continue;
                }
                if (shown(activity, "errorTipWnd")) {
                    break;
                }
                if (shown(activity, "updateTipWnd") && !tappedUpdate) {
                    System.out.println("-- tap Update");
                    activity.findViewById(id(activity, "btnupdate")).performClick();
                    tappedUpdate = true;
                }
                if (activity instanceof ExampleGameActivity) {
                    if (!unityReady && System.currentTimeMillis() - gameStart > 1000) {
                        System.out.println("-- Unity's first scene is ready: EnterUnity(0)");
                        ((ExampleGameActivity) activity).EnterUnity(0);
                        unityReady = true;
                    } else if (unityReady && HotUpdateMgr.relativeLayout.getParent() == null) {
                        System.out.println("-- the loading overlay is removed: the game shows");
                        break;
                    }
                }
            }
            System.out.println("== messages sent to Unity:");
            for (String[] message : UnityPlayer.sentMessages) {
                System.out.println("  " + String.join(" | ", message));
            }
        } finally {
            cdn.stop();
            UpdateWndMgr.getInstance().StopUnitySplashThread();
            UpdateWndMgr.getInstance().Clear();
        }
    }

    /** Runs the main looper 50 ms further (posted and delayed work) and gives the worker threads time. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /** Idles until done is true, for at most timeoutMs of real time; false on timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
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
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public static boolean shown(Activity activity, String idName) {
        View view = activity.findViewById(id(activity, idName));
        return view != null && view.isShown();
    }

    private void printScreen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            screen.append("  dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
            Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            screen.append(ok == null ? "" : " [" + ok.getText() + "]").append('\n');
        }
        // printed when a text changes, and at most once a second while only figures change
        String text = screen.toString(), shape = text.replaceAll("[0-9.]", "");
        if (!text.equals(lastScreen) && (!shape.equals(lastShape) || System.currentTimeMillis() - lastPrint >= 1000)) {
            lastScreen = text;
            lastShape = shape;
            lastPrint = System.currentTimeMillis();
            System.out.print("-- screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
        }
    }

    private static void describe(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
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
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
