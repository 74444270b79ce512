package com.milabex.free;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.milabex.DataBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class GridFreeActivityTest extends AppTestBase {

    @Test
    public void freshInstallShowsRoomsDaysAndMarkersInStatusColours() {
        int room = saveRoom("101", 1, 1, 50, 10);
        saveReservation(reservation(room, 2, 3, "Anna Nowak", 2));

        GridFreeActivity a = startGrid();

        DataBase db = openDb();
        assertEquals(12, db.getStatusArray().size());
        db.close();
        assertEquals(Arrays.asList("101"), roomNames(a));
        TableRow days = (TableRow) ((TableLayout) a.findViewById(R.id.tabLayDaysTop)).getChildAt(0);
        assertEquals(31, days.getChildCount());
        List<TextView> markers = markers(a, 0);
        assertEquals(1, markers.size());
        assertEquals("A. Nowak", markers.get(0).getText().toString());
        GradientDrawable bg = (GradientDrawable) markers.get(0).getBackground();
        assertEquals(Color.parseColor("#AEFFAE"), bg.getColor().getDefaultColor());
    }
}
