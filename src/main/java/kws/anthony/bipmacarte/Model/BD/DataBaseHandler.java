/*
 * Opens the SQLite database that holds the cards. It runs the table's create statement when the
 * database is first made, and on a version change it runs the drop statement and then creation
 * again.
 */
package kws.anthony.bipmacarte.Model.BD;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kws.anthony.bipmacarte.Model.DAO.BarcodeDAO;

public class DataBaseHandler extends SQLiteOpenHelper {

    /**
     * Name, factory and version go to SQLiteOpenHelper unchanged, and a higher version than the
     * stored one is what makes onUpgrade run.
     */
    public DataBaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BarcodeDAO.TABLE_CREATE);
    }

    /**
     * Drops the table and creates it again: stored cards are lost on an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(BarcodeDAO.TABLE_DROP);
        onCreate(db);
    }
}
