/*
 * Runs the DAO's operations on one database in order. Three adds get ids 1 to 3 in the order they
 * are added. getAll sorts by name, get gives null for a missing id, edit changes only name and
 * colour, and delete removes a single row.
 */
package kws.anthony.bipmacarte.Model.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kws.anthony.bipmacarte.Model.BD.Barcode;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDAOTest {

    @Test
    public void storesListsEditsAndDeletesCards() {
        BarcodeDAO dao = new BarcodeDAO(RuntimeEnvironment.getApplication());
        dao.open();
        dao.add(new Barcode(0, "Cinema", "hello", "QR_CODE", 1));
        dao.add(new Barcode(0, "Bakery", "5901234123457", "EAN_13", 2));
        dao.add(new Barcode(0, "Museum", "12345", "CODE_128", 3));

        Cursor all = dao.getAll();
        String names = "";
        while (all.moveToNext()) {
            // Each row prints as id and name with no space between them. Bakery, added second,
            // prints as 2Bakery.
            names += all.getLong(all.getColumnIndex("_id")) + all.getString(all.getColumnIndex("name")) + " ";
        }
        // The ids come out 2, 1, 3, which shows the order is by name and not by id.
        assertEquals("2Bakery 1Cinema 3Museum ", names);

        Barcode bakery = dao.get(2);
        assertEquals("Bakery", bakery.getName());
        assertEquals("5901234123457", bakery.getData());
        assertEquals("EAN_13", bakery.getFormat());
        assertEquals(2, bakery.getColor());
        // No card was given id 4.
        assertNull(dao.get(4));

        // Takes the id, new name and new colour, and the data and format must stay as they were.
        dao.edit(2, "Baker", 7);
        Barcode edited = dao.get(2);
        assertEquals("Baker", edited.getName());
        assertEquals(7, edited.getColor());
        assertEquals("5901234123457", edited.getData());
        assertEquals("EAN_13", edited.getFormat());

        dao.delete(1);
        assertNull(dao.get(1));
        // Two of the three cards are left after the delete.
        assertEquals(2, dao.getAll().getCount());
        dao.close();
    }
}
