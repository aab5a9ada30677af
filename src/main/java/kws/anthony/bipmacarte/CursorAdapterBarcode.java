/*
 * Binds cursor rows to row_barcode card views. newView only inflates a row, and bindView fills it
 * on every bind by looking up the name, data and color columns by name. A cursor without any of
 * those columns breaks binding.
 */
package kws.anthony.bipmacarte;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * List rows of BarcodeDAO.getAll(): each card shows its name and data on its own colour.
 */
public class CursorAdapterBarcode extends CursorAdapter {

    public CursorAdapterBarcode(Context context, Cursor cursor) {
        // Flags 0 turns off auto-requery and the content observer, so the list changes only when
        // its owner changes or swaps the cursor.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_barcode, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The name goes into textView2 and the data into textView, and the tests look names up
        // through textView2.
        TextView name = view.findViewById(R.id.textView2);
        TextView data = view.findViewById(R.id.textView);
        name.setText(cursor.getString(cursor.getColumnIndex("name")));
        data.setText(cursor.getString(cursor.getColumnIndex("data")));
        // The color column holds a full ARGB int that is used as the background as it is.
        view.setBackgroundColor(cursor.getInt(cursor.getColumnIndex("color")));
    }
}
