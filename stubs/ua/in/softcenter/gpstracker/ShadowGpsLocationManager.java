package ua.in.softcenter.gpstracker;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the device's GPS receiver under Robolectric, for the tests and the start example;
 * not part of the app. Robolectric refuses the GpsStatus calls above API 30, which a device serves
 * to an app that targets 30, as this one does. This shadow serves them from the satellite status
 * that the caller sets; everything else of location stays Robolectric's.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private static final Set<GpsStatus.Listener> listeners = new CopyOnWriteArraySet<>();
    private static volatile GnssStatus gnssStatus;

    /** Sets the satellites that the receiver sees and tells the registered listeners. */
    public static void setGnssStatus(GnssStatus status) {
        gnssStatus = status;
        for (GpsStatus.Listener listener : listeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    @Resetter
    public static void reset() {
        listeners.clear();
        gnssStatus = null;
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        GnssStatus current = gnssStatus;
        return GpsStatus.create(current != null ? current : new GnssStatus.Builder().build(), 0);
    }
}
