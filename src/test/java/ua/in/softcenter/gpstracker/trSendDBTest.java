/*
 * Sends recorded data to a database server on this machine and checks both ends. setUp clears
 * object 4242's rows on the server, stores connection settings, starts a route (which logs a stat
 * row) and inserts one trac row, both marked sync F. send presses Send, confirms and waits for the
 * result dialog. MainActivity.srvAdres and srvDB are then set directly to force a failed
 * connection or a failed insert.
 */
package ua.in.softcenter.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.ResultSet;

/** Sends to the MariaDB of this machine, with the schema src/main/sql/server.sql in database test. */
@RunWith(RobolectricTestRunner.class)
public class trSendDBTest {
    private static final String SERVER = "127.0.0.1:3306";
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        try (Connection c = server()) {
            // Only object 4242's rows are cleared, so repeated runs start from an empty server
            // side.
            c.createStatement().execute("delete from kvttrac where kodobj = 4242");
            c.createStatement().execute("delete from kvtTracStatus where kodobj = 4242");
        }
        MainActivity first = MainActivityTest.launch();
        String[][] settings = {{"srv", SERVER}, {"db", "test"}, {"login", "root"}, {"pass", ""}, {"kodObj", "4242"}};
        for (String[] s : settings) MainActivity.setValpar(s[0], s[1], first);
        // A fresh main screen is launched after the settings are stored.
        main = MainActivityTest.launch();
        main.findViewById(R.id.btnStart).performClick();
        MainActivityTest.confirm();
        new DbHelper(main).getWritableDatabase().execSQL("insert into trac (ntrc, dttm, coord_x, coord_y, speed, sat, sync)"
                + " values (1, '2026-12-18 10:00:00', 30.52, 50.45, 36.0, 6, 'F')");
    }

    /** Presses Send, confirms and waits for the result dialog. */
    private String send() throws InterruptedException {
        main.findViewById(R.id.btnSend).performClick();
        MainActivityTest.confirm();
        // Waits up to 30 s, skipping the ProgressDialog shown during the send, which is also an
        // AlertDialog, until a dialog titled "Отправка данных" appears.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (!(d instanceof ProgressDialog) && "Отправка данных".equals(shadowOf(d).getTitle().toString())) {
                return shadowOf(d).getMessage().toString();
            }
        }
        fail("no result dialog");
        return null;
    }

    private String local(String sql) {
        return MainActivityTest.rows(main, sql);
    }

    private static Connection server() throws Exception {
        return new ConnectionClass().CONN(SERVER, "test", "root", "");
    }

    @Test
    public void sendUploadsStoredRowsMarksThemAndDeletesThemNextTime() throws Exception {
        assertEquals("Отправка успешно завершена", send());
        try (Connection c = server()) {
            ResultSet r = c.createStatement().executeQuery(
                    "select ntrc, dttm, coord_x, coord_y, speed, sat from kvttrac where kodobj = 4242");
            assertTrue(r.next());
            // Timestamp.toString adds ".0" to the stored time. The stat row arrives as route 1,
            // oper 1, stat 1, tagged with the object code.
            assertEquals("1 2026-12-18 10:00:00.0 30.52 50.45 36.0 6", r.getInt(1) + " " + r.getTimestamp(2) + " "
                    + r.getDouble(3) + " " + r.getDouble(4) + " " + r.getDouble(5) + " " + r.getInt(6));
            r = c.createStatement().executeQuery("select ntrc, oper, stat from kvtTracStatus where kodobj = 4242");
            assertTrue(r.next());
            assertEquals("1/1/1", r.getInt(1) + "/" + r.getInt(2) + "/" + r.getInt(3));
        }
        // After a successful send both local rows are marked T.
        assertEquals("T", local("select sync from trac"));
        assertEquals("T", local("select sync from stat"));

        // Nothing pending now: the send finishes without connecting to the server.
        MainActivity.srvAdres = "127.0.0.1:1";
        assertEquals("Отправка успешно завершена", send());
        assertEquals("", local("select sync from trac union all select sync from stat"));
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        MainActivity.srvAdres = "127.0.0.1:1";
        assertEquals("Ошибка подключения к основной БД", send());
        // A failed connection leaves both rows marked F, so they are sent on a later attempt.
        assertEquals("F F", local("select sync from trac union all select sync from stat"));
    }

    @Test
    public void failingInsertShowsTransferError() throws Exception {
        // This database lacks the app's tables, so the connection succeeds and the insert fails.
        // Rows stay F.
        MainActivity.srvDB = "mysql";
        assertEquals("Ошибка при передачи данных", send());
        assertEquals("F F", local("select sync from trac union all select sync from stat"));
    }
}
