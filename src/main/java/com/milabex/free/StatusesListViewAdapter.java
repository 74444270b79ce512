/*
 * Shows ReservationStatus objects as list rows holding a name and a colour swatch, and works
 * directly on the list it was constructed with. The counting, lookup, add, remove and insert
 * methods all read or change that list, and the overriding add, remove and insert never notify
 * observers, so callers must call notifyDataSetChanged afterwards. getItemId returns each status's
 * statusId rather than its position, which is what a click handler receives as id.
 */
package com.milabex.free;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milabex.ReservationStatus;

import java.util.Collection;
import java.util.List;

public class StatusesListViewAdapter extends ArrayAdapter<ReservationStatus> {
    private List<ReservationStatus> statusesList;
    private Context context;

    public StatusesListViewAdapter(Context context, int resource, List<ReservationStatus> statusesList) {
        super(context, resource, statusesList);
        this.statusesList = statusesList;
        this.context = context;
    }

    @Override
    public void addAll(Collection<? extends ReservationStatus> collection) {
        statusesList.addAll(collection);
    }
    @Override
    public int getCount() {
        return statusesList.size();
    }

    @Override
    public ReservationStatus getItem(int position) {
        return statusesList.get(position);
    }

    @Override
    public int getPosition(ReservationStatus item) {
        // Uses indexOf, so the lookup goes by equals and returns -1 when the status is not in the
        // list.
        return statusesList.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return statusesList.get(position).statusId;
    }

    @Override
    public void remove(ReservationStatus object) {
        statusesList.remove(object);
    }

    @Override
    public void insert(ReservationStatus object, int index) {
        statusesList.add(index, object);
    }

    @Override
    public View getView(int position, View listItem, ViewGroup parent) {
        View v = listItem;
        // Reuses a recycled row when one is given and inflates a new one only otherwise. Name and
        // colour are both set every time, so a reused row shows no stale data.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.status_list_view_item, parent, false);
        }

        ReservationStatus status = getItem(position);

        String statusNameString = status.statusName;
        int color = status.getColor();

        TextView statusName = (TextView) v.findViewById(R.id.status_name_tv_list_item);
        TextView statusColor = (TextView) v.findViewById(R.id.status_color_tv_list_item);

        statusName.setText(statusNameString);
        statusColor.setBackgroundColor(color);

        return v;
    }

}
