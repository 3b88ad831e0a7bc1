/*
 * Tests how ExampleLauncherActivity gates entry into the game on runtime permissions. On resume it
 * requests, with code 321, only the PrivacyPermissions entries not yet granted. A storage denial
 * brings up a dialog whose positive button opens the app details settings for result code 123, and
 * each return from settings re-checks and either asks again or enters. Bluetooth denials never
 * hold the game back. entered() detects EnterGame by the update loading window's view, and
 * LauncherState is reset before and after each test so that singletons from earlier tests do not
 * leak in.
 */
package my.alvinex.common;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import my.alvinex.example.ExampleLauncherActivity;
import my.alvinex.example.ExampleRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's permission gate in front of the game (EnterGame starts the update). */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityBaseTest {
    /**
     * Same order as the launcher's request in the first test: the missing permissions in list
     * order, with the granted BLUETOOTH_SCAN left out.
     */
    private static final String[] STORAGE_AND_PHONE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE};
    private ActivityController<ExampleLauncherActivity> controller;
    private ExampleLauncherActivity launcher;

    @Before
    public void setUp() {
        LauncherState.reset();
        // The CDN URL comes from a system property under ExampleLauncherActivity.CDN_URL, here a
        // loopback address.
        System.setProperty(ExampleLauncherActivity.CDN_URL, "http://127.0.0.1:9/");
        controller = Robolectric.buildActivity(ExampleLauncherActivity.class);
        // The instance exists before any lifecycle call, so a test can set fields such as
        // PrivacyPermissions before open().
        launcher = controller.get();
    }

    @After
    public void tearDown() {
        LauncherState.reset();
    }

    /**
     * Up to onResume. (Not made visible: the host's activity has the default theme's action bar,
     * which fails in WindowDecorActionBar when setContentView comes after fullScene on a shown window.)
     */
    private void open() {
        controller.create().start().resume();
    }

    /** EnterGame ran: HotUpdateMgr.Init put up the loading window. */
    private boolean entered() {
        // ExampleRun.id turns the layout id's name into the resource id looked up here.
        return launcher.findViewById(ExampleRun.id(launcher, "updateloadingWnd")) != null;
    }

    private IntentForResult openSettings() {
        // The dialog's positive button starts the settings screen. Idling the main looper lets
        // that start be recorded before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    @Test
    public void deniedStorageGoesThroughTheAppSettingsIntoTheGame() {
        // a game that needs storage and the phone state lists them beside the library's Bluetooth ones
        launcher.PrivacyPermissions = new String[]{BLUETOOTH_SCAN, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE};
        // Already granted, so the launcher leaves it out of the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN);
        open();
        PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        // Drains the permission screen's start so that the next started-for-result is the settings
        // one.
        shadowOf(launcher).getNextStartedActivityForResult(); // the system's permission screen
        assertArrayEquals("only the missing ones", STORAGE_AND_PHONE, request.requestedPermissions);
        // Both storage permissions are denied while the phone state is granted. That storage
        // denial alone is enough to raise the dialog and keep the game out.
        launcher.onRequestPermissionsResult(321, STORAGE_AND_PHONE, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals("\u5b58\u50a8\u6743\u9650\u4e0d\u53ef\u7528", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(entered());

        IntentForResult settings = openSettings();
        // 123 is the request code the launcher uses for its return from settings.
        assertEquals(123, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + launcher.getPackageName(), settings.intent.getDataString());
        // Coming back canceled, with storage still denied, makes the launcher check again and
        // raise a new dialog.
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("still no storage: asked again", again.isShowing());
        assertFalse(entered());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE_AND_PHONE);
        // Now that everything is granted, the return from settings closes the dialog and enters
        // the game.
        shadowOf(launcher).receiveResult(openSettings().intent, Activity.RESULT_OK, null);
        assertFalse(again.isShowing());
        assertTrue(entered());
    }

    @Test
    public void theLibrarysBluetoothPermissionsAreAskedButADenialDoesNotHoldTheGame() {
        // Left at their defaults, PrivacyPermissions are the three Bluetooth ones, none of them
        // granted.
        open();
        PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(new String[]{BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT}, request.requestedPermissions);
        assertFalse(entered());
        // All three denied, yet no dialog appears and the game is entered.
        launcher.onRequestPermissionsResult(321, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(entered());
    }

    @Test
    public void allGrantedGoesStraightIntoTheGame() throws Exception {
        // With every permission granted beforehand, the launcher requests nothing and enters on
        // resume.
        ExampleRun.grantRequestedPermissions();
        open();
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        assertTrue(entered());
    }
}
