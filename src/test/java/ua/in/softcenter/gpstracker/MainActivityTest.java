/*
 * Checks MainActivity's screen, its local settings and its stat log under Robolectric, with no
 * real service running. The static helpers here are also used by the other test classes: launch a
 * screen, confirm a dialog, fake a running GPSService, and dump query results as compact strings.
 * The screen decides whether a route is being recorded from ActivityManager's list of running
 * services, so serviceRunning sets that list in advance. setUp resets GPSService's static flags
 * because they outlive a test.
 */
package ua.in.softcenter.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GPSService.flPause = false;
        GPSService.flSound = true;
    }

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views and settings
        // are ready when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's queued work, so its effects can be checked straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lists GPSService as running, as ActivityManager does while a route is recorded. */
    static void serviceRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, GPSService.class);
        // Replaces the whole running-services list with just GPSService.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    /** The rows of a query on the app's local database: columns joined by '/', rows by ' '. */
    static String rows(Context context, String sql) {
        StringBuilder s = new StringBuilder();
        Cursor c = new DbHelper(context).getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            // Example: two rows (1,1,1) and (1,2,0) give "1/1/1 1/2/0". No rows give an empty
            // string, and a null column appears as "null".
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "/" : "").append(c.getString(i));
            s.append(' ');
        }
        c.close();
        return s.toString().trim();
    }

    static String stat(Context context) {
        // Ordered by _id, so entries come out in the order they were logged.
        return rows(context, "select ntrc, oper, stat from stat order by _id");
    }

    private static Button button(MainActivity a, int id) {
        return (Button) a.findViewById(id);
    }

    @Test
    public void launchSeedsDatabaseAndShowsIdleButtons() {
        MainActivity a = launch();
        // A first launch seeds these defaults: route number 1, object code 0, autostart 0, and
        // empty connection and admin fields.
        for (String[] v : new String[][] {{"curMrt", "1"}, {"srv", ""}, {"db", ""}, {"login", ""}, {"pass", ""},
                {"passAdmin", ""}, {"kodObj", "0"}, {"autostart", "0"}}) {
            assertEquals(v[0], v[1], MainActivity.getValpar(v[0], a));
        }
        assertEquals("", stat(a));
        assertEquals("", rows(a, "select * from trac"));
        assertTrue(a.findViewById(R.id.tvInfo).isShown());
        assertTrue(button(a, R.id.btnStart).isEnabled());
        assertFalse(button(a, R.id.btnPause).isEnabled());
        assertFalse(button(a, R.id.btnStop).isEnabled());
    }

    @Test
    public void launchWhileRecordingShowsPauseStateOfService() {
        serviceRunning(app);
        // With a service listed as running, the pause button's label follows flPause: "Продолжить"
        // when paused and "Пауза" otherwise. flPause is read at each launch.
        GPSService.flPause = true;
        MainActivity a = launch();
        assertFalse(button(a, R.id.btnStart).isEnabled());
        assertTrue(button(a, R.id.btnPause).isEnabled());
        assertTrue(button(a, R.id.btnStop).isEnabled());
        assertEquals("Продолжить", button(a, R.id.btnPause).getText().toString());
        GPSService.flPause = false;
        assertEquals("Пауза", button(launch(), R.id.btnPause).getText().toString());
    }

    @Test
    public void startTakesRouteNumberAndStartsService() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = launch();
        button(a, R.id.btnStart).performClick();
        assertEquals("Начать запись маршрута?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        // Starting takes the stored route number (1) for GPSService.curMrt and stores the next one
        // (2). It logs route 1, oper 1, stat 1 while GPS is on.
        assertEquals(1, GPSService.curMrt);
        assertEquals("2", MainActivity.getValpar("curMrt", a));
        assertEquals("1/1/1", stat(a));
        assertEquals(GPSService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertFalse(button(a, R.id.btnStart).isEnabled());
        assertTrue(button(a, R.id.btnPause).isEnabled());
        assertTrue(button(a, R.id.btnStop).isEnabled());
    }

    @Test
    public void startWithGpsOffOpensLocationSettingsAndStillRecords() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = launch();
        button(a, R.id.btnStart).performClick();
        confirm();
        // With GPS off, confirming Start opens the system location settings and still starts the
        // service, logging stat 0 instead of 1.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("1/1/0", stat(a));
        assertEquals(GPSService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void receiverShowsFixColouredBySatellitesAndResetsButtonsOnStop() {
        serviceRunning(app);
        MainActivity a = launch();
        TextView tv = (TextView) a.findViewById(R.id.tvInfo);
        // The fix-satellite count sets the text colour: 6 gives green, 5 yellow, 3 red. The text
        // ends with the last broadcast, and coordinates are shown with seven decimals.
        int[][] cases = {{6, Color.GREEN}, {5, Color.YELLOW}, {3, Color.RED}};
        for (int[] c : cases) {
            a.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION).putExtra("action", 1).putExtra("long", 30.5)
                    .putExtra("lat", 50.4501234).putExtra("speed", 36.0).putExtra("cntSat", 9)
                    .putExtra("fixSat", c[0]).putExtra("cnt", 12));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], tv.getCurrentTextColor());
        }
        assertEquals("Долгота: 30.5000000\nШирота: 50.4501234\nСкорость: 36.0\nСпутников всего: 9\n"
                + "Спутников активных: 3\nЧисло точек: 12\n", tv.getText().toString());

        // A broadcast with action 2 resets the buttons to idle.
        a.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION).putExtra("action", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button(a, R.id.btnStart).isEnabled());
        assertFalse(button(a, R.id.btnPause).isEnabled());
        assertFalse(button(a, R.id.btnStop).isEnabled());
    }

    @Test
    public void pauseAndResumeAreLoggedOnlyWhileRecording() {
        MainActivity a = launch();
        button(a, R.id.btnPause).performClick();
        // With no service running, Pause opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        serviceRunning(app);
        GPSService.curMrt = 5;
        GPSService.lsStat = 1;
        button(a, R.id.btnPause).performClick();
        confirm();
        assertTrue(GPSService.flPause);
        assertEquals("Продолжить", button(a, R.id.btnPause).getText().toString());
        button(a, R.id.btnPause).performClick();
        confirm();
        assertFalse(GPSService.flPause);
        assertEquals("Пауза", button(a, R.id.btnPause).getText().toString());
        // Route 5 logs oper 3 on pause and oper 1 on resume. In both, the stat column carries
        // GPSService.lsStat, here 1.
        assertEquals("5/3/1 5/1/1", stat(a));
    }

    @Test
    public void stopEndsServiceAndLogsStat() {
        serviceRunning(app);
        GPSService.curMrt = 3;
        GPSService.lsStat = 1;
        MainActivity a = launch();
        button(a, R.id.btnStop).performClick();
        confirm();
        assertEquals(GPSService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // Stop confirms, stops the service and logs oper 4 for route 3 with lsStat.
        assertEquals("3/4/1", stat(a));
    }

    @Test
    public void settingsOpenWithoutPromptWhenAdminPasswordIsEmpty() {
        MainActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(setting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAskForAdminPassword() {
        // Stored through one screen and read by a second launch. A wrong entry gives a toast and
        // opens nothing; the right one opens settings. The final assertNull shows that exactly one
        // screen was started.
        MainActivity.setValpar("passAdmin", "1234", launch());
        MainActivity a = launch();
        for (String typed : new String[] {"12345", "1234"}) {
            shadowOf(a).clickMenuItem(R.id.action_settings);
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(typed);
            confirm();
        }
        assertEquals("Не верный пароль!", ShadowToast.getTextOfLatestToast());
        assertEquals(setting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void autostartSwitchIsStoredAndStartsRecordingAtLaunch() {
        MainActivity a = launch();
        ((Switch) a.findViewById(R.id.swAuto)).setChecked(true);
        // The switch is stored at once as "1"/"0".
        assertEquals("1", MainActivity.getValpar("autostart", a));

        MainActivity b = launch();
        assertTrue(((Switch) b.findViewById(R.id.swAuto)).isChecked());
        assertEquals(GPSService.class.getName(), shadowOf(b).getNextStartedService().getComponent().getClassName());
        assertFalse(button(b, R.id.btnStart).isEnabled());
        // Recreated (e.g. rotated) while the route records: no second route is started.
        serviceRunning(app);
        MainActivity c = launch();
        // When a service is already listed, a recreated screen starts no second route, and the
        // stored route number stays at 2 from b's single start.
        assertNull(shadowOf(c).getNextStartedService());
        assertEquals("2", MainActivity.getValpar("curMrt", c));
        ((Switch) b.findViewById(R.id.swAuto)).setChecked(false);
        assertEquals("0", MainActivity.getValpar("autostart", b));
    }

    @Test
    public void exitClosesMainScreen() {
        MainActivity a = launch();
        button(a, R.id.btnExit).performClick();
        assertTrue(a.isFinishing());
    }
}
