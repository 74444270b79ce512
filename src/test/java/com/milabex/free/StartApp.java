/*
 * Finds this app's launcher the way Android does, with a MAIN/LAUNCHER intent limited to the app's
 * own package, then builds that activity under Robolectric and prints the title, the month label,
 * the day header and each room's markers. It makes no assertions, so it only shows the screen's
 * state.
 */
package com.milabex.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher that the manifest names, as Android would, and prints what its screen
 * shows. Run it with the README's start command.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException when no launcher
        // resolves.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> c = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, main).setup().get();
        idle();

        System.out.println("Title: " + a.getTitle());
        System.out.println("Month: " + ((TextView) a.findViewById(R.id.month_and_year)).getText());
        TableRow days = (TableRow) ((TableLayout) a.findViewById(R.id.tabLayDaysTop)).getChildAt(0);
        StringBuilder line = new StringBuilder("Days:");
        for (int i = 0; i < days.getChildCount(); i++)
            line.append(' ').append(((TextView) days.getChildAt(i)).getText().toString().replace('\n', ' '));
        System.out.println(line);
        TableLayout grid = a.findViewById(R.id.tabLay);
        int row = 0;
        // The row counter goes up once per room name, so each room is paired with the marker row
        // at the same index; both casts need the launcher to be a GridMainActivity.
        for (String room : roomNames((com.milabex.GridMainActivity) a)) {
            StringBuilder markers = new StringBuilder();
            for (TextView m : markers((com.milabex.GridMainActivity) a, row++))
                markers.append(" [").append(m.getText()).append(']');
            System.out.println("Room " + room + ":" + markers);
        }
        // When the table has no rows the loop above prints nothing, so this line is the only room
        // output.
        if (grid.getChildCount() == 0)
            System.out.println("No rooms yet: add one from the menu.");
    }
}
