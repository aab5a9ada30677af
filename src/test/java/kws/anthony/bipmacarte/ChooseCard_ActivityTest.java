/*
 * Drives the card screen under Robolectric the way a user would. setUp runs barcode tasks inline
 * and registers an activity that answers the scanner's SCAN intent. Each test starts the screen
 * with launch() and acts through the helpers drag, scanned, tap, longPress and pickColour. It then
 * asserts on views, dialog fragments and rows read back through the test's own BarcodeDAO. Most
 * actions end with idle(), so posted results, dialogs and animations finish before any check. The
 * tests expect no stored cards at the start, so the first card saved has id 1.
 */
package kws.anthony.bipmacarte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import kws.anthony.bipmacarte.Model.BD.Barcode;
import kws.anthony.bipmacarte.Model.DAO.BarcodeDAO;

/**
 * The app's jobs, each run from ChooseCard_Activity as a user would. The ZXing scanner is another
 * program: it is stood in for by an activity registered for its SCAN intent and by the result
 * intent it would return.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseCard_ActivityTest {
    /**
     * Thirteen digits whose last digit is the correct EAN-13 check digit, so EAN_13 encoding of it
     * succeeds and the card can be drawn.
     */
    private static final String EAN = "5901234123457";
    /**
     * The same application object the activity runs in, so the package manager entries and shared
     * preferences set or read here are the ones the activity sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seeds cards before a launch and reads saved rows afterwards, and the assertions rely on it
     * reaching the activity's database.
     */
    private BarcodeDAO dao;

    @Before
    public void setUp() {
        // The barcode tasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Package and class of the ZXing capture activity, whose SCAN action the screen starts for
        // a result.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        // Android matches implicit intents for startActivity only against filters that list
        // CATEGORY_DEFAULT, so without it the SCAN intent would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The component is added before its filter so the filter has a known activity to attach
        // to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        dao = new BarcodeDAO(context);
        // Opened before any test adds or reads cards.
        dao.open();
    }

    /** The start: what the launcher opens, printed as the screen shows it. */
    @Test
    public void start() throws Exception {
        // Asks for the launcher entry as a home screen would instead of naming the activity, so
        // the manifest's launcher declaration is checked too.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> launched = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, and the intent is
        // the one the launcher would send.
        Activity activity = Robolectric.buildActivity(launched, launcher.setClassName(context, info.activityInfo.name)).setup().get();
        idle();
        // Prints the visible view tree to standard output so the first screen can be read in the
        // test log.
        show(activity.getWindow().getDecorView(), "");

        assertEquals(ChooseCard_Activity.class, launched);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getResources().getConfiguration().orientation);
        // A fresh install shows an empty list, the scan button and the first help stage, which is
        // 4.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_card).getVisibility());
        assertEquals(4, helpStage(activity));
    }

    @Test
    public void scanStartsTheScannerOnlyAfterAFullDrag() {
        ChooseCard_Activity activity = launch().get();
        View scan = activity.findViewById(R.id.add_card);
        // Height of the whole window, the bottom edge that drags are measured from.
        int bottom = scan.getRootView().getHeight();

        // drag presses 10 px above the bottom, so this release one button height up moves the
        // finger that height less 10. With a 800 px window and a 100 px button it goes from 790 to
        // 700, which is not enough to start the scanner or move help on.
        drag(scan, bottom - scan.getHeight());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(4, helpStage(activity));

        // Dragging to the top of the window is a full drag and starts the SCAN intent for a
        // result.
        drag(scan, 0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
    }

    @Test
    public void saveCardStoresTheScannedCardWithItsNameAndColour() {
        ChooseCard_Activity activity = launch().get();
        // The scan result opens the save dialog, which must show the scanned data unchanged.
        Dialog save = scanned(activity, EAN, "EAN_13");
        assertEquals(EAN, ((TextView) save.findViewById(R.id.showData_textView)).getText().toString());
        ((EditText) save.findViewById(R.id.editText)).setText("Bakery");
        // button20 is the picker's blue, and the stored colour is checked as the resolved colour
        // int, not the resource id.
        pickColour(activity, save, R.id.button20);
        save.findViewById(R.id.ok_button).performClick();
        idle();

        // Id 1 because the database starts empty in this test.
        Barcode stored = dao.get(1);
        assertEquals("Bakery", stored.getName());
        assertEquals(EAN, stored.getData());
        assertEquals("EAN_13", stored.getFormat());
        assertEquals(context.getColor(R.color.Blue), stored.getColor());
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getCount());

        // A second scan whose dialog is cancelled must not add a row.
        scanned(activity, "other", "QR_CODE").findViewById(R.id.cancel_button).performClick();
        idle();
        assertNull(dao.get(2));
    }

    @Test
    public void anEmptyOrCancelledScanOpensNoDialog() {
        ChooseCard_Activity activity = launch().get();
        // RESULT_OK with empty scan text must not open the save dialog.
        shadowOf(activity).receiveResult(scanIntent(activity), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
        // The requested orientation must stay UNSPECIFIED after each kind of result.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // A cancelled scan comes with a null data intent, which the screen has to handle.
        shadowOf(activity).receiveResult(scanIntent(activity), Activity.RESULT_CANCELED, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The looper runs before the check, so a dialog posted late would still be found.
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("saveCard_Dialog"));
    }

    @Test
    public void colourPickerSendsEachButtonsColourToTheEditDialog() {
        // Colour 0 at the start, so the first pick is already a change.
        dao.add(new Barcode(0, "Bakery", EAN, "EAN_13", 0));
        ChooseCard_Activity activity = launch().get();
        // buttons and colours are parallel arrays: index i pairs a picker button with the colour
        // it must store. For example, i = 8 pairs button20 with Blue.
        int[] buttons = {R.id.button00, R.id.button01, R.id.button02, R.id.button03, R.id.button10, R.id.button11,
                R.id.button12, R.id.button13, R.id.button20, R.id.button21, R.id.button22, R.id.button23,
                R.id.button30, R.id.button31, R.id.button32, R.id.button33};
        int[] colours = {R.color.Orange, R.color.Red, R.color.Red2, R.color.Pink, R.color.Purple2, R.color.Purple,
                R.color.DeepPurple, R.color.Indigo, R.color.Blue, R.color.Cyan, R.color.Teal, R.color.Green,
                R.color.Green2, R.color.Brown, R.color.Grey, R.color.Black};
        for (int i = 0; i < buttons.length; i++) {
            // The edit dialog is opened again on each round because OK closes it.
            Dialog edit = longPress(activity, 0);
            pickColour(activity, edit, buttons[i]);
            // Picking a colour must also close the picker dialog.
            assertNull(activity.getFragmentManager().findFragmentByTag("color_Dialog"));
            edit.findViewById(R.id.ok_button).performClick();
            idle();
            assertEquals(context.getColor(colours[i]), dao.get(1).getColor());
        }
    }

    @Test
    public void editCardChangesNameAndColourAndKeepsTheCode() {
        // Red Bakery and Teal Cinema, so the list shows Bakery first until it is renamed.
        dao.add(new Barcode(0, "Bakery", EAN, "EAN_13", context.getColor(R.color.Red)));
        dao.add(new Barcode(0, "Cinema", "hello", "QR_CODE", context.getColor(R.color.Teal)));
        ChooseCard_Activity activity = launch().get();
        Dialog edit = longPress(activity, 0);
        EditText name = edit.findViewById(R.id.editText);
        // The edit dialog opens with the card's current name.
        assertEquals("Bakery", name.getText().toString());

        name.setText("Zoo");
        pickColour(activity, edit, R.id.button33);
        edit.findViewById(R.id.ok_button).performClick();
        idle();

        Barcode edited = dao.get(1);
        assertEquals("Zoo", edited.getName());
        assertEquals(context.getColor(R.color.Black), edited.getColor());
        // Editing may change only the name and colour, never the code's data or format.
        assertEquals(EAN, edited.getData());
        assertEquals("EAN_13", edited.getFormat());
        ListView list = activity.findViewById(R.id.listView);
        // After the rename to Zoo, the list re-sorts by name, putting Cinema first.
        assertEquals("Cinema", ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
        assertEquals("Zoo", ((TextView) list.getChildAt(1).findViewById(R.id.textView2)).getText().toString());
        // The row's background is the ColorDrawable made by setBackgroundColor in the adapter.
        assertEquals(context.getColor(R.color.Black), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void openCardDrawsItsBarcodeAndATapClosesOrSwitches() {
        dao.add(new Barcode(0, "Bakery", EAN, "EAN_13", context.getColor(R.color.Red)));
        dao.add(new Barcode(0, "Cinema", "hello", "QR_CODE", context.getColor(R.color.Teal)));
        ChooseCard_Activity activity = launch().get();
        ListView list = activity.findViewById(R.id.listView);
        // The image views of both rows are held to watch how they show and hide across taps.
        ImageView bakery = list.getChildAt(0).findViewById(R.id.image_code);
        ImageView cinema = list.getChildAt(1).findViewById(R.id.image_code);

        // The first tap opens row 0 and draws its EAN code as a 320 × 80 bitmap.
        tap(list, 0);
        assertEquals(View.VISIBLE, bakery.getVisibility());
        assertEquals(320, ((BitmapDrawable) bakery.getDrawable()).getBitmap().getWidth());
        assertEquals(80, ((BitmapDrawable) bakery.getDrawable()).getBitmap().getHeight());
        // A second tap on the open row closes it.
        tap(list, 0);
        assertEquals(View.GONE, bakery.getVisibility());

        // With row 0 open, tapping row 1 closes row 0 and opens row 1, so only one card shows its
        // code at a time.
        tap(list, 0);
        tap(list, 1);
        assertEquals(View.GONE, bakery.getVisibility());
        assertEquals(View.VISIBLE, cinema.getVisibility());
        assertEquals(320, ((BitmapDrawable) cinema.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void openingACodeThatItsFormatCannotHoldDrawsNothing() {
        // Letters can't be written as EAN_13, so generateBarCode returns null here.
        dao.add(new Barcode(0, "Bakery", "not digits", "EAN_13", context.getColor(R.color.Red)));
        ChooseCard_Activity activity = launch().get();
        ListView list = activity.findViewById(R.id.listView);
        tap(list, 0);
        ImageView image = list.getChildAt(0).findViewById(R.id.image_code);
        // With no bitmap, the row stays closed and its image empty.
        assertEquals(View.GONE, image.getVisibility());
        assertNull(image.getDrawable());
    }

    @Test
    public void landscapeShowsTheCardLastOpenedInPortrait() {
        dao.add(new Barcode(0, "Bakery", EAN, "EAN_13", context.getColor(R.color.Red)));
        dao.add(new Barcode(0, "Cinema", "hello", "QR_CODE", context.getColor(R.color.Teal)));
        ActivityController<ChooseCard_Activity> controller = launch();
        // Row 1 is Cinema, because the list sorts Bakery first.
        tap(controller.get().findViewById(R.id.listView), 1);

        // The qualifier has to change before configurationChange so the recreated screen loads the
        // landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        Activity activity = controller.get();
        // In landscape the name is in textView and the data in textView2, the reverse of a list
        // row.
        assertEquals("Cinema", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals("hello", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.image_code)).getDrawable());
        // Layer 1 of the background must be tinted with the card's colour in MULTIPLY mode.
        LayerDrawable background = (LayerDrawable) activity.findViewById(R.id.activity_choose_card_id_land).getBackground();
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.Teal), PorterDuff.Mode.MULTIPLY), background.getDrawable(1).getColorFilter());
    }

    @Test
    public void landscapeFallsBackToTheFirstCardByNameThenToNoCard() {
        RuntimeEnvironment.setQualifiers("+land");
        Activity empty = launch().get();
        // With no cards stored, landscape shows the no_card_found text.
        assertEquals(context.getString(R.string.no_card_found), ((TextView) empty.findViewById(R.id.textView)).getText().toString());

        // Cinema is added first and gets id 1, yet landscape must show Bakery, the first card by
        // name.
        dao.add(new Barcode(0, "Cinema", "hello", "QR_CODE", context.getColor(R.color.Teal)));
        dao.add(new Barcode(0, "Bakery", EAN, "EAN_13", context.getColor(R.color.Red)));
        Activity activity = launch().get();
        assertEquals("Bakery", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(EAN, ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void helpFollowsSaveOpenCloseAndLongPressAndSurvivesARestart() {
        ActivityController<ChooseCard_Activity> controller = launch();
        ChooseCard_Activity activity = controller.get();
        ListView list = activity.findViewById(R.id.listView);
        // Help counts down in steps: 4 at first, 3 after a save, 2 after opening a card, 1 after
        // closing it and 0 after a long press, even a cancelled one.
        assertEquals(4, helpStage(activity));
        Dialog save = scanned(activity, EAN, "EAN_13");
        save.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals(3, helpStage(activity));
        tap(list, 0);
        assertEquals(2, helpStage(activity));
        tap(list, 0);
        assertEquals(1, helpStage(activity));
        longPress(activity, 0).findViewById(R.id.cancel_button).performClick();
        assertEquals(0, helpStage(activity));
        // The activity is destroyed so the stored stage is read by a new launch.
        controller.pause().stop().destroy();

        // The stage is kept in the pref_BMC preferences under first. The default of 4 in this read
        // is what a missing key would give.
        assertEquals(0, context.getSharedPreferences("pref_BMC", Context.MODE_PRIVATE).getInt("first", 4));
        assertEquals(0, helpStage(launch().get()));
    }

    private ActivityController<ChooseCard_Activity> launch() {
        // Each call builds and resumes a new activity over the same database and preferences.
        ActivityController<ChooseCard_Activity> controller = Robolectric.buildActivity(ChooseCard_Activity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Long enough for the expand and collapse animations to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The stage that the visible help view stands for, 0 when none shows. */
    private static int helpStage(Activity activity) {
        // Index i + 1 is the stage, so help1 is 1 and help is 4. The first visible one wins, and
        // when only help shows the result is 4.
        int[] views = {R.id.help1, R.id.help2, R.id.help3, R.id.help};
        for (int i = 0; i < views.length; i++) {
            if (activity.findViewById(views[i]).getVisibility() == View.VISIBLE) {
                return i + 1;
            }
        }
        return 0;
    }

    private static void drag(View scan, int rawY) {
        long now = SystemClock.uptimeMillis();
        // Press, move and release share one x and one time. The press is 10 px above the window's
        // bottom, and rawY is the y the move and release land on.
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, scan.getRootView().getHeight() - 10, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, rawY, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, rawY, 0));
    }

    /**
     * Does a full drag and takes the started intent off the shadow's queue, so each call sees only
     * its own scan.
     */
    private static Intent scanIntent(ChooseCard_Activity activity) {
        drag(activity.findViewById(R.id.add_card), 0);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Drags the scan button up and returns the scanner's result: the save dialog it opens. */
    private static Dialog scanned(ChooseCard_Activity activity, String data, String format) {
        Intent result = new Intent().putExtra("SCAN_RESULT", data).putExtra("SCAN_RESULT_FORMAT", format);
        // receiveResult delivers to the request that the given intent was started with, so
        // scanIntent must run first.
        shadowOf(activity).receiveResult(scanIntent(activity), Activity.RESULT_OK, result);
        return dialog(activity, "saveCard_Dialog");
    }

    private static Dialog dialog(Activity activity, String tag) {
        // The looper has to run first so the fragment is committed and its dialog exists. Before
        // that, findFragmentByTag gives null.
        idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void pickColour(Activity activity, Dialog opener, int button) {
        // The opener's colour button opens the picker, and the tap on a picker button is followed
        // by idle so its colour reaches the opener.
        opener.findViewById(R.id.color_button).performClick();
        dialog(activity, "color_Dialog").findViewById(button).performClick();
        idle();
    }

    private static void tap(ListView list, int position) {
        // performItemClick calls the list's item click listener with the row's view, position and
        // id, as a real tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static Dialog longPress(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Calls the long-click listener directly with the row's view, position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return dialog(activity, "longClick_Dialog");
    }

    /** Prints the visible views and their texts. */
    private static void show(View view, String indent) {
        // Views that are not VISIBLE are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views without an id are printed without a name, because View.NO_ID is -1.
        String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
