/*
 * Drives GPSService end to end under Robolectric. Each test launches the main screen, presses
 * Start and confirms, then builds the requested service from the captured intent and runs it.
 * Fixes come from the shadow LocationManager and satellite counts from ShadowGpsLocationManager.
 * Results are read back from the local tables, the main screen's info text and buttons, and the
 * service's alert player. GPSService flags are static and outlive a test, so setUp resets flSound
 * and tearDown destroys any service still running.
 */
package ua.in.softcenter.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
    private Application app;
    private LocationManager lm;
    private MainActivity main;
    private ServiceController<GPSService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Gives every media source a 300 ms duration and no preparation delay, so the shadow
        // player behind the service's alert can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The sound-switch test turns this static flag off, so each test starts with sound on
        // again.
        GPSService.flSound = true;
        main = MainActivityTest.launch();
    }

    @After
    public void tearDown() {
        // Guarded because some tests already destroy the service themselves.
        if (GPSService.isServiceCreated()) service.destroy();
    }

    /** The satellites in view, the first inFix of them used in the fix. */
    private static void satellites(int inView, int inFix) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 1; i <= inView; i++) {
            // Satellite numbers run from 1 to inView and the first inFix count as used:
            // satellites(7, 6) gives seven in view, numbers 1 to 6 in the fix.
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i <= inFix, false, 0f, false, 0f);
        }
        ShadowGpsLocationManager.setGnssStatus(b.build());
    }

    /** Presses Start as the user does and starts the service that the app asked for. */
    private void startRoute() {
        main.findViewById(R.id.btnStart).performClick();
        MainActivityTest.confirm();
        // Robolectric only records startService, so the service is built from the captured intent
        // and taken through create and onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(GPSService.class, shadowOf(main).getNextStartedService());
        service.create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 s in 50 ms steps. Each pass first runs the queued main-looper tasks,
        // such as broadcasts to the screen, and the sleep gives other threads time to work.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    @Test
    public void tracksPointsAndGpsChangesAndBroadcastsThem() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        satellites(7, 6);
        startRoute();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        await(() -> !MainActivityTest.rows(app, "select * from trac").isEmpty());
        Cursor c = new DbHelper(app).getReadableDatabase()
                .rawQuery("select ntrc, coord_x, coord_y, speed, sat, sync from trac", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals(30.52, c.getDouble(1), 1e-9);
        assertEquals(50.45, c.getDouble(2), 1e-9);
        // The fix's 10 m/s is stored as km/h (10 × 3.6 = 36.0). sat holds the 6 satellites used in
        // the fix, not the 7 in view, and sync F marks the row as not yet sent.
        assertEquals(36.0, c.getDouble(3), 1e-4);
        assertEquals(6, c.getInt(4));
        assertEquals("F", c.getString(5));
        c.close();
        TextView tv = (TextView) main.findViewById(R.id.tvInfo);
        await(() -> tv.getText().toString().contains("Спутников активных: 6"));
        assertTrue(tv.getText().toString().startsWith("Долгота: 30.5200000\nШирота: 50.4500000\nСкорость: 36.0\n"));

        // Turning GPS off logs a stat row with oper 2 and stat 0. The pause lets any later rows
        // land, so the check confirms exactly two rows.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        await(() -> !MainActivityTest.rows(app, "select * from stat where oper = 2").isEmpty());
        Thread.sleep(500);
        assertEquals("1/1/1 1/2/0", MainActivityTest.stat(app));

        service.destroy();
        await(() -> main.findViewById(R.id.btnStart).isEnabled());
        assertFalse(main.findViewById(R.id.btnStop).isEnabled());
    }

    @Test
    public void serviceWithoutLocationPermissionStopsAndReleasesWakeLock() throws Exception {
        // Even without location permission the service holds its wake lock and fills the info
        // text. Destroying it must release the lock.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startRoute();
        TextView tv = (TextView) main.findViewById(R.id.tvInfo);
        await(() -> tv.getText().toString().startsWith("Долгота"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(GPSService.isServiceCreated());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alertForFewSatellitesFollowsSoundSwitch() throws Exception {
        Switch sound = (Switch) main.findViewById(R.id.sw_mute);
        sound.setChecked(false);
        assertFalse(GPSService.flSound);
        satellites(5, 3);
        startRoute();
        // mp is private, so it is read by reflection. With sound off and only 3 of 5 satellites in
        // the fix, the player stays silent for 1.5 s. Switching sound on lets the same shortfall
        // start it.
        MediaPlayer mp = ReflectionHelpers.getField(service.get(), "mp");
        Thread.sleep(1500);
        assertFalse(mp.isPlaying());

        sound.setChecked(true);
        assertTrue(GPSService.flSound);
        await(mp::isPlaying);
    }
}
