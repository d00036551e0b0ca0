/*
 * Runs a foreground tracking service that holds a partial wake lock and starts a polling thread,
 * which calls showLocation about every 100 ms. Each poll reads the GPS provider state, the last
 * known GPS fix and the satellite counts into static fields, then broadcasts them to MainActivity.
 * On every tenth poll it also counts a point, inserts a track row and may play a warning sound. A
 * change in the provider's enabled state is written to the stat table when a poll sees it.
 * startTracking sets up the player, database, wake lock and listeners before it starts the thread,
 * and onDestroy tears them down.
 */
package ua.in.softcenter.gpstracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;

/**
 * Foreground service that polls GPS in ServiceThread about every 100 ms, broadcasts each reading
 * as a "GPSTracker" intent, and stores a row on every tenth poll.
 */
public class GPSService extends Service {
    /**
     * Set by startTracking and cleared by onDestroy; in the shown code it is read only by
     * isServiceCreated.
     */
    private static GPSService instance = null;
    private ServiceThread mServiceThread;
    static boolean isGPSEnabled = false;
    /**
     * Longitude, latitude and speed in km/h from the latest poll; showLocation zeroes them first,
     * so a poll with GPS off or no fix reports zeros.
     */
    static double coord_x = 0.0;
    static double coord_y = 0.0;
    static double speed = 0.0;
    /**
     * Satellites seen and satellites used in the fix during the latest poll.
     */
    static int iTempCountInView = 0;
    static int iTempCountInUse = 0;
    Location location = null;
    /**
     * Opened in startTracking and used by showLocation for stat rows; writeLocation opens its own
     * helper instead.
     */
    static SQLiteDatabase db;
    DbHelper dbHelper;
    /**
     * While true, ServiceThread skips showLocation but still advances its poll counter.
     */
    static boolean flPause = false;
    static boolean flCurPause = false;
    static boolean flStopSrv = false;
    /**
     * Lets the low-satellite warning sound play when true.
     */
    static boolean flSound=true;
    protected GpsListener gpsListener;
    private LocationListener loc_listener;
    private LocationManager locationManager;
    private GpsStatus mGpsStatus;
    private long startTime;
    /**
     * curMrt is written as the ntrc column of both tables; cntPoint counts tenth polls made while
     * GPS is enabled and is broadcast as PARAM_CNT.
     */
    static int curMrt,cntPoint;
    /**
     * Provider state as 1 (enabled) or 0 (disabled); lsStat is the last state recorded, and
     * lsCurStat is the state read now.
     */
    static int lsStat, lsCurStat;
    private PowerManager.WakeLock wl;
    private MediaPlayer mp;

    public GPSService() {
    }

    /**
     * True from startTracking until onDestroy clears instance.
     */
    public static boolean isServiceCreated() {
        return instance != null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        flStopSrv=false;
        startTracking();
        // START_STICKY lets the system restart the service after killing it; every start command
        // reruns startTracking, which recreates the player, wake lock, listeners and polling
        // thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The thread leaves its loop after its current poll and wait, then sends the action-2
        // broadcast.
        mServiceThread.flStop=true;
        flStopSrv=true;
        if(mp.isPlaying()) mp.stop();
        mp.release();
        mp=null;
        removeLocation();
        stopForeground(true);
        instance=null;
        // Releases the wake lock acquired in startTracking.
        wl.release();
        super.onDestroy();
    }

    @SuppressLint("InvalidWakeLockTag")
    void startTracking() {
        mp = MediaPlayer.create(this, R.raw.vip);
        flStopSrv=false;
        flPause=false;
        instance=this;
        dbHelper = new DbHelper(this);
        db = dbHelper.getWritableDatabase();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so polling goes on.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GPSTracker");
        wl.acquire();
        createLocation();
        startTime=System.currentTimeMillis();

        // Build notif (permission notif)
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res=this.getResources();
        builder.setContentIntent(pIntent)
                .setSmallIcon(R.drawable.tracker1)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.tracker))
                .setTicker("Запущена запись маршрута")
                .setWhen(startTime)
                .setAutoCancel(false)
                .setContentTitle("GPS трекер")
                .setContentText("GPS трекер активен");
        Notification notif = builder.build();
        // These flags keep the notification from being swiped or cleared while the service runs.
        notif.flags |= Notification.FLAG_NO_CLEAR;
        notif.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(1,notif);
        // Start service thread
        mServiceThread = new ServiceThread();
        mServiceThread.start();

    }

    @SuppressLint("MissingPermission")
    private void createLocation() {
        // Skips registration once onDestroy has set the stop flag.
        if(flStopSrv) return;
        gpsListener = new GpsListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ both permissions missing means nothing is registered; on a first start
            // locationManager stays null, and every poll then reports GPS as disabled.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)
            {
                Log.d("location : ", "0");
                return;
            }
        }

        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationManager.addGpsStatusListener(gpsListener);
            loc_listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                }
                @Override
                public void onProviderDisabled(String provider) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // The listener does nothing; with a minimum of 1000 ms and 30 m, the request keeps the
            // GPS provider producing fixes that showLocation reads through getLastKnownLocation.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 30, loc_listener);
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                lsCurStat = 1;
            } else {
                lsCurStat = 0;
            }
            // The status at start is the baseline, so showLocation records only later changes.
            lsStat = lsCurStat;
        } catch (Exception ex) {
            Log.d("Error : ", ex.getMessage());
        }
    }

    private void removeLocation() {
        // Nothing was registered when createLocation returned without location permission.
        if(locationManager==null) return;
        locationManager.removeGpsStatusListener(gpsListener);
        locationManager.removeUpdates(loc_listener);
        gpsListener = null;
        loc_listener=null;
    }

    // Internal function
    private void writeLocation() {
        // Builds a track row from the static readings of the current poll. sync "F" marks the row
        // as unsent for trSendDB, which uploads it and sets 'T'.
        try {
            ContentValues cv = new ContentValues();
            cv.put("ntrc", curMrt);
            // The zero-padded text, largest unit first, is what trSendDB's "order by dttm" sorts
            // on.
            cv.put("dttm", (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()));
            cv.put("coord_x", coord_x);
            cv.put("coord_y", coord_y);
            cv.put("speed", speed);
            cv.put("sat", iTempCountInUse);
            cv.put("sync", "F");
            dbHelper = new DbHelper(this);
            dbHelper.getWritableDatabase().insert("trac", null, cv);
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("MissingPermission")
    private void showLocation(int cntP) {
        // Reset on every poll, so the broadcast never carries readings from an earlier poll.
        iTempCountInView = 0;
        iTempCountInUse = 0;
        coord_x = 0.0;
        coord_y = 0.0;
        speed = 0.0;
        // Null when createLocation returned before registering, which counts as disabled.
        isGPSEnabled = locationManager != null && locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) {lsCurStat = 1;} else {lsCurStat = 0;}

        // Вісоки відслідковуємо чи змінився статус режиму (включено-відключено)
        if (lsStat != lsCurStat) {
            // Запишем в таблицу статита работы
            ContentValues cv = new ContentValues();
            // A stat row with oper 2 and the new state records a provider switch.
            cv.put("ntrc", curMrt);
            cv.put("dttm", (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()));
            cv.put("oper", 2);
            cv.put("stat", lsCurStat);
            cv.put("sync", "F");
            db.insert("stat", null, cv);
            // Moving the baseline makes each switch write one row: turning GPS off with lsStat 1
            // writes stat 0 once, and later polls compare 0 with 0.
            lsStat = lsCurStat;
        }

        if (locationManager != null&&isGPSEnabled) {
            // The result can be null; the coordinates then stay zero, yet a tenth poll still
            // writes a row.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Passing the previous object lets getGpsStatus fill it in rather than create a new
            // one after the first call.
            mGpsStatus = locationManager.getGpsStatus(mGpsStatus);
            // cntP is 10 only on every tenth poll of ServiceThread's counter.
            if(cntP>=10) cntPoint++;
            if (location != null) {
                // Counts every listed satellite as in view, and those with usedInFix as in use.
                Iterable<GpsSatellite>  sav = mGpsStatus.getSatellites();
                if (sav != null) {
                    Iterator<GpsSatellite> satI = sav.iterator();
                    while(satI.hasNext()) {
                        GpsSatellite n = satI.next();
                        iTempCountInView++;
                        if (n.usedInFix() == true) {
                            iTempCountInUse++;
                        }
                    }
                }
                coord_x = location.getLongitude();
                coord_y = location.getLatitude();
                // m/s -> km/h
                speed = location.getSpeed() * 3.6;
            }
            if(cntP>=10) writeLocation();
        }
        // Sent on every poll, whether GPS is on or not.
        Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
        try {
            intent.putExtra(MainActivity.PARAM_ACTION, 1);
            intent.putExtra(MainActivity.PARAM_CNTSAT, iTempCountInView);
            intent.putExtra(MainActivity.PARAM_FIXSAT, iTempCountInUse);
            intent.putExtra(MainActivity.PARAM_CNT, cntPoint);
            intent.putExtra(MainActivity.PARAM_LAT, coord_y);
            intent.putExtra(MainActivity.PARAM_LONG, coord_x);
            intent.putExtra(MainActivity.PARAM_SPEED, speed);
            sendBroadcast(intent);
        } catch (Exception e) {
        }
        try {
            // Only on a tenth poll, with sound on and the player idle. With 3 satellites in use,
            // or with GPS off (0 in use), the sound starts on a separate thread.
            if(iTempCountInUse<4&&flSound&&cntP>=10&&!mp.isPlaying()) {
                RunSound rs=new RunSound();
                rs.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * No-op status listener; createLocation registers it and removeLocation removes it.
     */
    class GpsListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
        }
    }
    private final class RunSound extends Thread {
        @Override
        public void run() {
            mp.start();
        }
    }

    // Служебный дочерний поток.
    private final class ServiceThread extends Thread {
        /**
         * Set by onDestroy; checked once per loop pass.
         */
        boolean flStop;
        @Override
        public void run() {
            flStop=false;
            // Starting at 10 makes the first poll a tenth poll; the counter then runs 1 to 9 and
            // back to 10, so a row is written about once a second.
            int i = 10;
            while (!flStop) {
                if (!flPause) {
                    try {
                        showLocation(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // After the poll with 10, ++i gives 11, which wraps to 1.
                if (++i > 10) i = 1;
                long endTime = System.currentTimeMillis() + 100;
                // Waiting again until the deadline passes means an early return from wait does not
                // shorten the pause.
                while (System.currentTimeMillis() < endTime) {
                    synchronized (this) {
                        try {
                            wait(endTime - System.currentTimeMillis());
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Action 2 tells MainActivity that polling has ended.
            Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
            try {
                intent.putExtra(MainActivity.PARAM_ACTION, 2);
                sendBroadcast(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
