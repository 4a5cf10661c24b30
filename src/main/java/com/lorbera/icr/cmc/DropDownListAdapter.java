/*
 * Feeds a Spinner from a fixed string array, inflating a fresh platform simple_list_item_1 row on
 * every call. The collapsed spinner face shows a fixed "..." text, while each drop-down row shows
 * its item text and, when tapped, passes that text to the owning EXUnassignedActivity through
 * addLogsToExdb. The item count comes from the array length; getItem yields null and getItemId
 * yields 0 for every position.
 */
package com.lorbera.icr.cmc;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lorbera.icr.expense.ui.EXUnassignedActivity;

public class DropDownListAdapter implements SpinnerAdapter {

    /**
     * Typed as the concrete activity rather than a plain Context so that row clicks can call
     * addLogsToExdb; it also supplies the inflater service.
     */
    private EXUnassignedActivity context;
    private String[] adapterItems;
    private String TAG = getClass().getName();
    /**
     * Reassigned by both getView and getDropDownView, so it holds only the text view of the most
     * recently built row.
     */
    private TextView androidText1;

    public DropDownListAdapter(EXUnassignedActivity context, String[] adapterItems) {
        this.context = context;
        this.adapterItems = adapterItems;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Ignores convertView and position and inflates a new row each time, so the collapsed spinner
     * shows the same "..." text whatever item is selected.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "View getView()");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        androidText1 = (TextView) rowView.findViewById(android.R.id.text1);
        androidText1.setText("...");

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        // A null array passed to the constructor makes this throw NullPointerException.
        return adapterItems.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * position is final so the click listener below can capture it; it indexes adapterItems
     * directly, so it must lie between 0 and getCount() - 1.
     */
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

        Log.d(TAG, "View getView(): after inflater");
        // Get the text view from the rowView
        androidText1 = (TextView) rowView.findViewById(android.R.id.text1);

        // Set the text for textView
        androidText1.setText(adapterItems[position]);
        Log.d(TAG, "View getView(): after getting android TextView");

        // The listener sits on the whole row; with two items, tapping the second row sends
        // adapterItems[1] to addLogsToExdb.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Log.d(TAG, "View getView(): inside OnClick");
                context.addLogsToExdb(adapterItems[position]);
            }
        });

        return rowView;
    }

}
