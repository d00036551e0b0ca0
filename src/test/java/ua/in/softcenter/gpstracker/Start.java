package ua.in.softcenter.gpstracker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: launches MainActivity under Robolectric, the host, and prints
 * what the main screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void mainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": \""
                    + ((TextView) view).getText().toString().replace("\n", "\\n") + "\""
                    + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " on" : " off") : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
    }
}
