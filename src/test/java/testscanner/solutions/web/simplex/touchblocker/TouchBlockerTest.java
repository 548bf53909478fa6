/*
 * Drives the app end to end under Robolectric: launching through the launcher intent, answering
 * the help dialog, creating the overlay services from the intents the app queues, sending touch
 * events, and advancing the main looper's virtual clock. Helpers build on each other: launch shows
 * the dialog, startLockIcon dismisses it and creates ChatHeadService, and startBlocking taps that
 * icon to reach TransparentChatHeadService. Tests then check overlay windows, the files cf.conf
 * (dim, "1" on) and cf1.conf (help, "0" off), the GlobalSettings icon position, and wake locks.
 * The shadow's started and stopped service queues are consumed in order, so each getNext call sees
 * the next intent.
 */
package testscanner.solutions.web.simplex.touchblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the app does, each from its start as Android joins the parts: launcher, intents, touches, clock. */
@RunWith(RobolectricTestRunner.class)
public class TouchBlockerTest {

    /**
     * Owns the files directory that read and write use, and, through shadowOf, the queues of
     * service intents the app started or stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- launch and help dialog ----

    @Test
    public void firstLaunchSeedsSettingsAndDismissStartsTheLockIcon() throws IOException {
        TransparentActivity activity = launch().get();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The first launch places the icon at one eighth of the width and one sixteenth of the
        // height; a 480 by 800 pixel screen gives 60 and 50.
        assertEquals(screen.widthPixels / 8, GlobalSettings.iconPosX);
        assertEquals(screen.heightPixels / 16, GlobalSettings.iconPosY);
        assertEquals("0", read("cf.conf"));
        // Back is ignored while the help dialog is up, so the activity only finishes once a button
        // is pressed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(DialogInterface.BUTTON_NEGATIVE);
        // getNextStartedService removes the intent it returns, so a later call in the same test
        // sees only newer starts.
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void needHelpOpensThisAppsDetailsAndStartsTheLockIcon() {
        TransparentActivity activity = launch().get();
        click(DialogInterface.BUTTON_NEUTRAL);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpOffSkipsTheDialogAndKeepsTheSavedDimChoice() throws IOException {
        // Written before launch so the activity reads them at start; cf1.conf "0" turns help off.
        write("cf.conf", "1");
        write("cf1.conf", "0");
        TransparentActivity activity = launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
        // The seeding step does not overwrite an existing dim choice, so the "1" survives the
        // launch.
        assertEquals("1", read("cf.conf"));
    }

    // ---- lock icon ----

    @Test
    public void lockIconOpensAtTheSharedPositionAndADragMovesIt() {
        startLockIcon();
        ImageView icon = window(ImageView.class);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        int x = GlobalSettings.iconPosX, y = GlobalSettings.iconPosY;
        assertEquals(x, params.x);
        assertEquals(y, params.y);

        // A drag from (100, 100) to (150, 70) moves the window by the same deltas, +50 and -30,
        // and stores the new position for the next overlay.
        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 150, 70);
        touch(icon, MotionEvent.ACTION_UP, 150, 70);
        assertEquals(x + 50, params.x);
        assertEquals(y - 30, params.y);
        assertEquals(params.x, GlobalSettings.iconPosX);
        assertEquals(params.y, GlobalSettings.iconPosY);
        // A move larger than twenty pixels is not a tap, so no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapWithinTwentyPixelsSwapsToBlockingAndStoppingTakesItsWindowsAway() {
        ServiceController<ChatHeadService> lockIcon = startLockIcon();
        ImageView icon = window(ImageView.class);
        AdView ad = window(AdView.class);
        Button hide = window(Button.class);
        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        // 19 pixels on each axis stays inside the twenty-pixel tap limit, so the release counts as
        // a tap.
        touch(icon, MotionEvent.ACTION_MOVE, 119, 81);
        touch(icon, MotionEvent.ACTION_UP, 119, 81);
        assertIntentFor(TransparentChatHeadService.class, shadowOf(app).getNextStartedService());
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStoppedService());
        // Idling past the long-press delay shows that releasing the touch cancelled it: the latest
        // dialog is not showing.
        idle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        lockIcon.destroy();
        for (View overlay : new View[] {icon, ad, hide}) assertFalse(windows().contains(overlay));
        // After ten virtual seconds nothing is left scheduled, so destroying the service also
        // stopped the hide countdown.
        idle(10000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void longPressOpensSettingsThatMirrorAndWriteTheFiles() throws IOException {
        startLockIcon();
        ImageView icon = window(ImageView.class);
        // The held touch opens settings rather than counting as a tap, so no service starts.
        AlertDialog settings = longPress(icon);
        assertNull(shadowOf(app).getNextStartedService());
        Switch dim = settings.findViewById(R.id.switch1);
        Switch help = settings.findViewById(R.id.switch2);
        // The switches mirror the files as the first launch left them.
        assertFalse(dim.isChecked());
        assertTrue(help.isChecked());
        // Each click writes its file at once, with no save step: dim on gives "1", help off gives
        // "0".
        dim.performClick();
        help.performClick();
        assertEquals("1", read("cf.conf"));
        assertEquals("0", read("cf1.conf"));
        // button4 only closes the dialog; button3 (below) also stops both services, the blocking
        // one first.
        settings.findViewById(R.id.button4).performClick();
        assertFalse(settings.isShowing());
        assertNull(shadowOf(app).getNextStoppedService());

        // Reopening reads the files again, so the switches show the flipped values.
        settings = longPress(icon);
        assertTrue(((Switch) settings.findViewById(R.id.switch1)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch2)).isChecked());
        settings.findViewById(R.id.button3).performClick();
        assertIntentFor(TransparentChatHeadService.class, shadowOf(app).getNextStoppedService());
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStoppedService());
        assertFalse(settings.isShowing());
    }

    @Test
    public void hideButtonClearsTheAdOnlyAfterItsCountdown() {
        startLockIcon();
        AdView ad = window(AdView.class);
        Button hide = window(Button.class);
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) ad.getLayoutParams()).gravity);
        // The single child is the view loadAd added.
        assertEquals(1, ad.getChildCount());
        assertTrue(hide.getText().toString().startsWith("Hide in ("));

        // At 9 seconds the countdown is still running and a click leaves the ad in place; by 10
        // seconds the label reads "Hide" and a click empties the ad and hides the button.
        idle(9000);
        assertTrue(hide.getText().toString().startsWith("Hide in ("));
        hide.performClick();
        assertEquals(1, ad.getChildCount());

        idle(1000);
        assertEquals("Hide", hide.getText().toString());
        hide.performClick();
        assertEquals(0, ad.getChildCount());
        assertEquals(View.GONE, hide.getVisibility());
    }

    // ---- blocking ----

    @Test
    public void blockingCoversTheScreenAndDimsOnlyWhenAsked() throws IOException {
        ServiceController<TransparentChatHeadService> blocking = startBlocking();
        // Two image windows in the order they were added: the full-screen background first, then
        // the unlock icon.
        List<ImageView> views = windows(ImageView.class);
        ImageView background = views.get(0), icon = views.get(1);
        WindowManager.LayoutParams full = (WindowManager.LayoutParams) background.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, full.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, full.height);
        // The background consumes Back, so the key cannot leave the blocking screen.
        assertTrue(background.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(GlobalSettings.iconPosX, params.x);
        assertEquals(GlobalSettings.iconPosY, params.y);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With cf.conf "0" the screen brightness is left alone.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, params.screenBrightness, 0);
        blocking.destroy();
        assertTrue(windows(ImageView.class).isEmpty());

        // The next startBlocking relaunches, and since seeding keeps an existing file, this "1"
        // reaches the new service and sets brightness to 0.
        write("cf.conf", "1");
        startBlocking();
        params = (WindowManager.LayoutParams) windows(ImageView.class).get(1).getLayoutParams();
        assertEquals(0, params.screenBrightness, 0);
    }

    @Test
    public void unlockIconTapGoesBackToTheLockIconAndLongPressStopsBoth() {
        startBlocking();
        ImageView icon = windows(ImageView.class).get(1);
        tap(icon);
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStartedService());
        assertIntentFor(TransparentChatHeadService.class, shadowOf(app).getNextStoppedService());

        // Holding the unlock icon for a second without releasing it stops both services.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        idle(1000);
        assertIntentFor(TransparentChatHeadService.class, shadowOf(app).getNextStoppedService());
        assertIntentFor(ChatHeadService.class, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void eachOverlayServiceHoldsItsWakeLockOnlyWhileItRuns() {
        ServiceController<ChatHeadService> lockIcon = startLockIcon();
        // getLatestWakeLock returns the most recently created lock, so it is read right after each
        // service is created.
        PowerManager.WakeLock lockIconAwake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lockIconAwake.isHeld());
        lockIcon.destroy();
        assertFalse(lockIconAwake.isHeld());

        ServiceController<TransparentChatHeadService> blocking = startBlocking();
        PowerManager.WakeLock blockingAwake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(blockingAwake.isHeld());
        blocking.destroy();
        assertFalse(blockingAwake.isHeld());
    }

    // ---- helpers ----

    /** Starts TransparentActivity with the intent that the launcher sends. */
    private ActivityController<TransparentActivity> launch() {
        // Resolves the launcher activity from the manifest, as a home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so the help dialog is already showing on return.
        return Robolectric.buildActivity(TransparentActivity.class, launcher).setup();
    }

    /** Clicks a button of the help dialog; the dialog hands the click on through the main looper. */
    private static void click(int button) {
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.getButton(button).performClick();
        // The dialog posts its click handler, so the looper runs pending tasks without moving the
        // clock.
        idle(0);
    }

    /** Launches the app, dismisses its help and creates ChatHeadService from the intent it sent. */
    private ServiceController<ChatHeadService> startLockIcon() {
        launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Robolectric only records startService, so the service is built from the queued intent;
        // create calls onCreate and not onStartCommand.
        return Robolectric.buildService(ChatHeadService.class, shadowOf(app).getNextStartedService()).create();
    }

    /** Taps the lock icon, then stops and creates the services as Android does for its intents. */
    private ServiceController<TransparentChatHeadService> startBlocking() {
        ServiceController<ChatHeadService> lockIcon = startLockIcon();
        tap(window(ImageView.class));
        Intent blocking = shadowOf(app).getNextStartedService();
        // Drops the queued stop of the lock icon so tests see only later stops; destroying it next
        // removes its windows before the blocking service adds its own.
        shadowOf(app).getNextStoppedService();
        lockIcon.destroy();
        return Robolectric.buildService(TransparentChatHeadService.class, blocking).create();
    }

    private AlertDialog longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Half a second of virtual time is enough to fire the long press.
        idle(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Releasing afterwards ends the gesture so the next touch starts cleanly.
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        return dialog;
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void touch(View view, int action, float x, float y) {
        // Uses the virtual uptime that idle advances; down time and event time are the same.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long millis) {
        // Advances the virtual clock and runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists views added through addView, and removeView takes them out.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The overlay windows of this type, in the order they were added. */
    private <T extends View> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : windows()) {
            if (type.isInstance(view)) found.add(type.cast(view));
        }
        return found;
    }

    private <T extends View> T window(Class<T> type) {
        List<T> found = windows(type);
        // Fails unless exactly one such window is present.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void assertIntentFor(Class<?> service, Intent intent) {
        assertEquals(service.getName(), intent.getComponent().getClassName());
    }

    private String read(String name) throws IOException {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    private void write(String name, String text) throws IOException {
        // FileWriter creates or truncates the file, so the text replaces any earlier content.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), name))) {
            out.write(text);
        }
    }
}
