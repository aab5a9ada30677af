/*
 * Stores barcode records in one SQLite table and converts them to and from Barcode objects, with
 * TABLE_CREATE and TABLE_DROP giving the table's schema as SQL. Every query uses mDb inherited
 * from DAOBase, which is null until open() runs, so call open() before add, get, delete, getAll or
 * edit, and close() afterwards.
 */
package kws.anthony.bipmacarte.Model.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import kws.anthony.bipmacarte.Model.BD.Barcode;

public class BarcodeDAO extends DAOBase {
    public static final String TABLE_NAME = "barcode";
    public static final String KEY = "id";
    public static final String NAME = "name";
    public static final String DATA = "data";
    public static final String FORMAT = "format";
    public static final String COLOR = "color";

    public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NAME + " TEXT, "
            + DATA + " TEXT, "
            + FORMAT + " TEXT, "
            + COLOR + " INTEGER);";

    /**
     * Leaves mHandler null, so open() needs the Context constructor.
     */
    public BarcodeDAO() {

    }

    public BarcodeDAO(Context pContext) {
        super(pContext);
    }

    /**
     * The id column is left out so AUTOINCREMENT assigns it; the row id returned by insert is
     * discarded.
     */
    public void add(Barcode barcode) {
        ContentValues value = new ContentValues();
        value.put(BarcodeDAO.NAME, barcode.getName());
        value.put(BarcodeDAO.DATA, barcode.getData());
        value.put(BarcodeDAO.FORMAT, barcode.getFormat());
        value.put(BarcodeDAO.COLOR, barcode.getColor());

        mDb.insert(BarcodeDAO.TABLE_NAME, null, value);
    }

    public Barcode get(long id) {
        Barcode barcode = null;
        Cursor cursor = mDb.rawQuery("select * from " + TABLE_NAME
                + " where " + KEY + " = ?", new String[]{Long.toString(id)});

        // Columns are read by position, relying on select * returning them in TABLE_CREATE order:
        // id, name, data, format, color. If no row matches, get returns null.
        if (cursor != null && cursor.moveToNext()) {
            long barcodeId = cursor.getLong(0);
            String barcodeName = cursor.getString(1);
            String barcodeData = cursor.getString(2);
            String barcodeFormat = cursor.getString(3);
            int barcodeColor = cursor.getInt(4);

            barcode = new Barcode(barcodeId, barcodeName, barcodeData, barcodeFormat, barcodeColor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return barcode;
    }

    public void delete(long id) {
        mDb.delete(BarcodeDAO.TABLE_NAME, BarcodeDAO.KEY + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The key is aliased as _id, the column name Android's CursorAdapter expects, and rows come
     * sorted by name ascending. The caller owns the returned cursor and must close it.
     */
    public Cursor getAll() {
        return mDb.rawQuery("select " + KEY + " as _id, "
                + NAME + ", "
                + DATA + ", "
                + FORMAT + ", "
                + COLOR + "  from "
                + TABLE_NAME + " order by " + NAME + " asc ", null);
    }

    /**
     * Only name and color change; data and format keep their stored values, and an unknown id
     * updates nothing.
     */
    public void edit(long id, String name, int color) {
        ContentValues newValues = new ContentValues();
        newValues.put(BarcodeDAO.NAME, name);
        newValues.put(BarcodeDAO.COLOR, color);
        mDb.update(BarcodeDAO.TABLE_NAME, newValues, BarcodeDAO.KEY + " = ?", new String[]{Long.toString(id)});
    }
}
