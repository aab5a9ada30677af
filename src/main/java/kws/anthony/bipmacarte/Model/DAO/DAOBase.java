/*
 * Shares one SQLite connection with DAO subclasses: the Context constructor builds a handler for
 * database.db at version 1, open() stores its writable database in mDb, and close() releases it.
 */
package kws.anthony.bipmacarte.Model.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import kws.anthony.bipmacarte.Model.BD.DataBaseHandler;

public class DAOBase {
    protected final static int VERSION = 1;
    protected final static String NOM_DATABASE = "database.db";

    protected SQLiteDatabase mDb = null;
    protected DataBaseHandler mHandler = null;

    public DAOBase() {
    }

    public DAOBase(Context pContext) {
        mHandler = new DataBaseHandler(pContext, DAOBase.NOM_DATABASE, null, VERSION);
    }

    public void open() {
        mDb = mHandler.getWritableDatabase();
    }

    /**
     * Does nothing if never opened or already closed, and ignores exceptions from closing.
     */
    public void close() {
        if (mDb != null && mDb.isOpen()) {
            try {
                mDb.close();
            } catch (Exception ignored) {
            }
        }
    }

    public SQLiteDatabase getDb() {
        return mDb;
    }
}
