/*
 * Checks the settings screen, reached through the main screen's menu with an empty admin password.
 * The edit fields and the autostart switch map onto the same stored values that
 * MainActivity.getValpar and setValpar read and write. The test stores values, reopens the screen
 * and compares what it shows.
 */
package ua.in.softcenter.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class settingTest {
    /**
     * Screen order: server, database, user, password, object code, admin password. The same order
     * is used in typed and in shown's output.
     */
    private static final int[] FIELDS = {R.id.edSrv, R.id.edDB, R.id.edUser, R.id.edPasw, R.id.edID, R.id.edAdm};

    /** Opens the settings screen from the main screen's menu (empty admin password). */
    private static setting open() {
        MainActivity main = MainActivityTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(setting.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String shown(setting s) {
        StringBuilder b = new StringBuilder();
        for (int id : FIELDS) b.append(((EditText) s.findViewById(id)).getText()).append('|');
        // Example: default settings give "||||0||false", because the object code shows 0 and the
        // switch is off.
        return b.append(((Switch) s.findViewById(R.id.switch1)).isChecked()).toString();
    }

    @Test
    public void saveStoresSettingsAndScreenShowsThem() {
        setting s = open();
        assertEquals("||||0||false", shown(s));
        String[] typed = {"127.0.0.1:3306", "test", "root", "pw", "", "adm"};
        for (int i = 0; i < FIELDS.length; i++) ((EditText) s.findViewById(FIELDS[i])).setText(typed[i]);
        ((Switch) s.findViewById(R.id.switch1)).setChecked(true);
        s.findViewById(R.id.btnSave).performClick();

        String[][] stored = {{"srv", "127.0.0.1:3306"}, {"db", "test"}, {"login", "root"}, {"pass", "pw"},
                {"kodObj", "0"}, {"passAdmin", "adm"}, {"autostart", "1"}};
        for (String[] v : stored) assertEquals(v[0], v[1], MainActivity.getValpar(v[0], s));

        // An object code beyond int keeps the stored one, and the other settings are still saved.
        ((EditText) s.findViewById(R.id.edID)).setText("99999999999");
        ((EditText) s.findViewById(R.id.edAdm)).setText("adm2");
        s.findViewById(R.id.btnSave).performClick();
        assertEquals("0", MainActivity.getValpar("kodObj", s));
        assertEquals("adm2", MainActivity.getValpar("passAdmin", s));

        // The admin password is emptied so open() reaches the screen without a prompt. The screen
        // then shows an empty admin field next to the new object code 17.
        MainActivity.setValpar("passAdmin", "", s);
        MainActivity.setValpar("kodObj", "17", s);
        assertEquals("127.0.0.1:3306|test|root|pw|17||true", shown(open()));
    }

    @Test
    public void exitLeavesWithoutSaving() {
        setting s = open();
        ((EditText) s.findViewById(R.id.edSrv)).setText("other");
        s.findViewById(R.id.btnExit).performClick();
        assertTrue(s.isFinishing());
        // Exit leaves the stored server value unchanged.
        assertEquals("", MainActivity.getValpar("srv", s));
    }
}
