/*
 * Lets the user rename and recolour reservation statuses, or reset them to defaults, and tells the
 * caller whether anything changed. onCreate loads the statuses from DataBase into a
 * StatusesListViewAdapter. Tapping a row opens an edit dialog whose colour swatch opens a
 * ColorPickerDialog, and the picker calls colorChanged back on this activity. The dialog and the
 * picker share state through the actualColor and actualTv fields, so the save button stores
 * whatever colour was last picked. Each database access sits between open and close, and each
 * successful save or reset sets dataChanged, which finish turns into RESULT_OK.
 */
package com.milabex.free;

import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milabex.DataBase;
import com.milabex.ReservationStatus;

public class StatusEditActivity extends ListActivity implements ColorPickerDialog.OnColorChangedListener, AdapterView.OnItemClickListener {

    public static final String COLOR_PICKER_KEY = "com.milabex.free.COLOR_PICKER_KEY";

    private static final String TAG = "StatusEdit";
    ListView list;

    StatusesListViewAdapter adapter;
    Toast toast = null;
    DataBase db = null;

    //Holds the color TextView of the edit status dialog
    TextView actualTv;
    /**
     * Colour the open edit dialog will save; it is reset to the status's own colour whenever a
     * dialog opens, and colorChanged overwrites it.
     */
    int actualColor = 1;
    /**
     * Set only after an update or reset succeeds; finish maps it to RESULT_OK, and otherwise to
     * RESULT_CANCELED.
     */
    boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_edit);

        list = getListView();
        db = new DataBase(this);

        // Creates the restore default footer button
        Button restoreDefButton = new Button(this);
        restoreDefButton.setTextAppearance(this, R.style.RefreshMenuButton);
        restoreDefButton.setText(getString(R.string.restore_default));
        Drawable d = getResources().getDrawable(R.drawable.restore_defaults_settings);
        // setCompoundDrawables draws the drawable at its bounds, so without this the icon would
        // have no size and would not show.
        d.setBounds(0, 0, 40, 40);//size of the image
        restoreDefButton.setCompoundDrawables(d, null, null, null);
        restoreDefButton.setBackgroundColor(getResources().getColor(R.color.grey_dark));

        restoreDefButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDefault(v);
            }
        });

        //Header
        ImageView iv = new ImageButton(this);
        iv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        iv.setImageResource(R.drawable.milabex_full_logo);

        list.addHeaderView(iv);
        list.addFooterView(restoreDefButton);

        // The adapter is filled while the database is open and it is closed right after; every
        // later access reopens it.
        db.open();

        adapter = new StatusesListViewAdapter(this, 0, db.getStatusArray());
        db.close();

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    /*
     * Sets the result if status data were changed, to signalize that the status list should update.
      * (non-Javadoc)
      * @see android.app.Activity#finish()
      */
    @Override
    public void finish() {
        if (dataChanged) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "pos: " + position + "; id: " + id);
        // id is the adapter's getItemId, which is the statusId, not the row position, which also
        // counts the header view. Subtracting 1 turns statusId 3 into list index 2, so this relies
        // on the list holding statuses in id order from 1 with no gaps.
        showEditStatusDialog(adapter.getItem((int) id - 1)); //status ids start from 1
    }

    private void showEditStatusDialog(final ReservationStatus status) {
        // The status keeps its own colour unless another one is picked.
        actualColor = status.getColor();
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(status.statusName);
        dialog.setContentView(R.layout.edit_status_dialog);
        final EditText name = (EditText) dialog.findViewById(R.id.status_name_et);
        name.setText(status.statusName);

        final TextView changeColorTv = (TextView) dialog.findViewById(R.id.change_color_tv);
        changeColorTv.setBackgroundColor(status.getColor());
        changeColorTv.setTextColor(status.textColorBlack ? Color.BLACK : Color.WHITE);
        changeColorTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(status);
            }
        });
        // Lets colorChanged repaint this dialog's swatch; it is replaced each time a new dialog
        // opens.
        actualTv = changeColorTv;

        Button edit = (Button) dialog.findViewById(R.id.edit_status_name_btn);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the adapter's own object in place, so updateStatus can still find it
                // with getPosition.
                status.statusName = name.getText().toString();
                // Saves the status's colour, or the one the picker last reported through
                // colorChanged.
                status.setColor(actualColor);
                updateStatus(status);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showColorPicker(final ReservationStatus status) {
        final ColorPickerDialog colorPicker;
        // Receives both the colour picked so far and the status's stored colour, and reports the
        // choice through colorChanged on this activity, the second argument.
        colorPicker = new ColorPickerDialog(this,
                this,
                status.statusId + "",
                actualColor,
                status.getColor());
        colorPicker.show();
    }

    private void updateStatus(ReservationStatus s) {
        db.open();
        // A positive row count counts as success; zero rows updated is treated as a failure.
        boolean result = db.updateStatus(s) > 0;
        db.close();
        if (result) {
            showToast(getString(R.string.status_update_success));
            // The position is read before removal so the status goes back into the same row. The
            // adapter's remove and insert don't notify the list, hence refreshList.
            int position = adapter.getPosition(s);
            adapter.remove(s);
            adapter.insert(s, position);
            refreshList();
            dataChanged = true;
        } else {
            showToast(getString(R.string.update_failed));
        }
    }

    private void showToast(String msg) {
        // Cancels the previous toast so quick successive messages replace each other instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void colorChanged(String key, int color) {
        actualColor = color;
        // gets the tv from the actualTv variable
        if (actualTv != null) {
            actualTv.setBackgroundColor(color);
        }
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        list.destroyDrawingCache();
        list.invalidate();
    }

    public void restoreDefault(View v) {
        db.open();
        // The table is wiped and rebuilt from the statuses_array resource, then the adapter is
        // emptied and refilled from the database before it is closed.
        db.clearStatuses();
        db.fillStatusTable(getResources().getStringArray(R.array.statuses_array));
        adapter.clear();
        adapter.addAll(db.initializeStatus());
        db.close();
        // The adapter's addAll override doesn't notify the ListView, so this call is what makes
        // the new rows appear.
        refreshList();
        dataChanged = true;
        showToast(getString(R.string.statuses_update_success));
    }
}
