/*
 * Lists saved barcode cards and lets the user view, add and edit them, with two layouts picked by
 * orientation. In portrait, tapping a row renders its barcode on a background task and then
 * animates that row open while the list dividers, two masking frames and a draggable scan button
 * move with it. Dragging the scan button up to its stop and releasing it starts a ZXing scan,
 * whose result feeds a save dialog that refreshes the list through saveListener. In landscape, one
 * card is drawn large: the one in currentItem, or else the first stored card. The fields data,
 * format, imageView, frameLayout and bitmap carry the chosen card from the click or lookup into
 * the tasks and animations, and a help counter, kept in shared preferences, steps the onboarding
 * overlays down from 4 to 0.
 */
package kws.anthony.bipmacarte;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import kws.anthony.bipmacarte.Model.BD.Barcode;
import kws.anthony.bipmacarte.Model.DAO.BarcodeDAO;

public class ChooseCard_Activity extends Activity implements SaveCard_Fragment.saveListener {

    /**
     * Screen size in pixels, read once in onCreate; the touch, hide-frame and bitmap-size maths
     * all measure from it.
     */
    private int width;
    private Button scan;
    private ListView listView = null;
    private String data;
    private String format;
    private Button margin_button;
    private Button arrow_button;
    private Button hide_button;
    private FrameLayout bottomHide;
    private FrameLayout topHide;
    private int height;
    private View position_view;
    /**
     * Gates the scan button: its touch listener does nothing and returns false while this is
     * false. expand sets it false; only collapse's end and initData set it back to true.
     */
    private boolean animation_end;
    /**
     * _id of the last tapped card, kept across recreation so the landscape layout can show that
     * card.
     */
    private int currentItem;
    private int currentPos;
    private Bitmap bitmap;
    /**
     * Divider heights in pixels, set in initData from negative sp values, so rows overlap;
     * expanded is the more negative value and difference is the sp gap between them.
     */
    private int expandedHeight;
    private int collapsedHeight;
    private int differenceHeight;
    private ImageView imageView = null;
    private ImageView previous_imageView = null;
    private FrameLayout previous_frameLayout;
    private FrameLayout frameLayout;
    private TextView textView;
    private TextView textView2;
    private BarcodeDAO barcodeDAO = null;
    private CursorAdapterBarcode cursorAdapterBarcode = null;
    private boolean portrait_mode;
    /**
     * Onboarding step: 4 shows the first overlay, then 3, 2 and 1 show help3, help2 and help1, and
     * 0 or any other value shows none.
     */
    private int help;
    private RelativeLayout rel;
    private LinearLayout help3;
    private LinearLayout help2;
    private LinearLayout help1;
    /**
     * Heights of the tapped row's frame; the animations take their negation, so in portrait the
     * frame grows from 10sp to 40sp.
     */
    private int frameExpandedHeight;
    private int frameDiffereceHeight;
    private int frameCollapsedHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_card);

        // Screen Size
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        // A recreated activity reads back the card id and row position written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.currentItem = savedInstanceState.getInt("id");
            this.currentPos = savedInstanceState.getInt("pos");
        }

        SharedPreferences settings = this.getSharedPreferences("pref_BMC", Context.MODE_PRIVATE);
        // 4 is the default, so a first run with no stored value starts at the first help overlay.
        help = settings.getInt("first", 4);

        // Orientation
        portrait_mode = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        initWidgets();

        initListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs after onStart and before onResume, so initData sees the restored card id.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentItem = savedInstanceState.getInt("id");
        currentPos = savedInstanceState.getInt("pos");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reopens the database and builds a new adapter, then initViews puts the hide
        // frames, dividers and scan button back to their resting values.
        initData();
        initViews();
        showHelp();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written under the same keys that onCreate and onRestoreInstanceState read.
        savedInstanceState.putInt("id", currentItem);
        savedInstanceState.putInt("pos", currentPos);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void initWidgets() {
        if (portrait_mode) {
            scan = findViewById(R.id.add_card);
            margin_button = findViewById(R.id.margin_button);
            arrow_button = findViewById(R.id.arrow_button);
            hide_button = findViewById(R.id.hide_button);
            bottomHide = findViewById(R.id.bottomhide_frameLayout);
            topHide = findViewById(R.id.tophide_frameLayout);
            listView = findViewById(R.id.listView);
            rel = findViewById(R.id.help);
            help3 = findViewById(R.id.help3);
            help2 = findViewById(R.id.help2);
            help1 = findViewById(R.id.help1);
        } else {
            imageView = findViewById(R.id.image_code);
            textView = findViewById(R.id.textView);
            textView2 = findViewById(R.id.textView2);
        }
    }

    private void initListeners() {
        if (portrait_mode) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemClick(parent, view, position);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rotation is pinned while the edit dialog is open; nothing in the edit path
                    // unpins it again.
                    lockScreenRotation();
                    // Display the dialog
                    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                    showEditDialogFragment(cursor.getLong(cursor.getColumnIndex("_id")));
                    return true;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    ViewGroup.LayoutParams bottomHide_params = bottomHide.getLayoutParams();
                    ViewGroup.LayoutParams topHide_params = topHide.getLayoutParams();
                    // Limit scroll SelectList
                    if (bottomHide_params.height > 0) {
                        bottomHide_params.height = (height - position_view.getBottom()) + frameLayout.getHeight() - textView.getHeight() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics());
                        topHide_params.height = position_view.getTop() + 7;
                        bottomHide.setLayoutParams(bottomHide_params);
                        topHide.setLayoutParams(topHide_params);
                    }
                }
            });
            scan.setOnTouchListener(new View.OnTouchListener() {
                RelativeLayout.LayoutParams params = null;

                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    // Returning false while an expand is running leaves the touch unconsumed.
                    if (animation_end) {
                        if (me.getAction() == MotionEvent.ACTION_DOWN) {
                            lockScreenRotation();
                            // Pressing the button hides whichever overlay goes with the current
                            // step; showHelp puts it back if the drag does not end in a scan.
                            if (help == 4) {
                                rel.setVisibility(View.GONE);
                            }
                            if (help == 3) {
                                help3.setVisibility(View.GONE);
                            }
                            if (help == 2) {
                                help2.setVisibility(View.GONE);
                            }
                            if (help == 1) {
                                help1.setVisibility(View.GONE);
                            }
                            // Handle finger Top Down on focus button
                            params = (RelativeLayout.LayoutParams) margin_button.getLayoutParams();
                            // Places the helper button as the drag target, its bottom margin at
                            // twice the scan button's height minus 5.
                            params.bottomMargin = v.getHeight() * 2 - 5;
                            margin_button.setLayoutParams(params);

                            // Show helper button
                            margin_button.setVisibility(View.VISIBLE);
                            hide_button.setVisibility(View.VISIBLE);
                            arrow_button.setVisibility(View.VISIBLE);
                        }
                        if (me.getAction() == MotionEvent.ACTION_MOVE) {
                            // Handle finger movement on focus button
                            params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            // The button's bottom margin follows the finger, capped at one button
                            // height. Example with height 1920 and button 150: rawY 1800 gives
                            // 1920 - 1800 - 75 = 45, so margin 45; rawY 1500 gives 345, so the
                            // margin is capped at 150.
                            if ((height - me.getRawY() - (v.getHeight() / 2)) <= v.getHeight()) {
                                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) (height - me.getRawY() - (v.getHeight() / 2)));
                            } else {
                                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, v.getHeight());
                            }
                            v.setLayoutParams(params);
                        }
                        if (me.getAction() == MotionEvent.ACTION_UP) {
                            // Handle finger Top Up on focus button
                            // Hide helper button
                            margin_button.setVisibility(View.INVISIBLE);
                            hide_button.setVisibility(View.INVISIBLE);
                            arrow_button.setVisibility(View.INVISIBLE);
                            params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            // A release counts as a scan only when the margin is exactly at the
                            // cap, meaning the button was dragged all the way up. Otherwise the
                            // overlay comes back and rotation is unpinned. After a scan, rotation
                            // stays pinned until onActivityResult.
                            if (params.bottomMargin != v.getHeight()) {
                                showHelp();
                                unlockScreenRotation();
                            } else {
                                // Scan code with Camera QR
                                new IntentIntegrator(ChooseCard_Activity.this).initiateScan();
                            }

                            // Every release returns the button to its resting margin of -40sp, the
                            // same value initViews uses.
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -40, getResources().getDisplayMetrics()));
                            v.setLayoutParams(params);
                        }
                        // A cancelled gesture resets the button the same way but starts no scan.
                        if (me.getAction() == MotionEvent.ACTION_CANCEL) {
                            margin_button.setVisibility(View.INVISIBLE);
                            hide_button.setVisibility(View.INVISIBLE);
                            arrow_button.setVisibility(View.INVISIBLE);
                            params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -40, getResources().getDisplayMetrics()));
                            v.setLayoutParams(params);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void initData() {
        // The landscape values widen the divider and frame ranges. expand and collapse are only
        // reached from list taps, which exist only in portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -50, getResources().getDisplayMetrics());
            differenceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
            collapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -30, getResources().getDisplayMetrics());
            frameExpandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -50, getResources().getDisplayMetrics());
            frameDiffereceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources().getDisplayMetrics());
            frameCollapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -10, getResources().getDisplayMetrics());
        } else {
            expandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -40, getResources().getDisplayMetrics());
            differenceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
            collapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -30, getResources().getDisplayMetrics());
            frameExpandedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -40, getResources().getDisplayMetrics());
            frameDiffereceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources().getDisplayMetrics());
            frameCollapsedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -10, getResources().getDisplayMetrics());
        }

        // Lets the scan button take touches again after a resume, even if an expand was cut short.
        animation_end = true;

        barcodeDAO = new BarcodeDAO(this);
        barcodeDAO.open();

        // changeCursor closes the cursor the old adapter held before it is replaced.
        if (cursorAdapterBarcode != null) {
            cursorAdapterBarcode.changeCursor(null);
        }
        cursorAdapterBarcode = new CursorAdapterBarcode(this, barcodeDAO.getAll());
        if (portrait_mode) {
            listView.setAdapter(cursorAdapterBarcode);

            // The portrait cursor stays owned by the adapter; only the DAO is closed here.
            barcodeDAO.close();
        } else {
            // Looks up the card saved in currentItem. When that gives null, the first row of
            // getAll is shown instead, and an empty table shows the no-card messages with no
            // bitmap task.
            Barcode bar = barcodeDAO.get(currentItem);
            if (bar == null) {
                Cursor cursor = cursorAdapterBarcode.getCursor();
                if (cursor.moveToFirst()) {
                    data = cursor.getString(cursor.getColumnIndex("data"));
                    format = cursor.getString(cursor.getColumnIndex("format"));

                    // Tints layer 1 of the landscape root's background with the card's stored
                    // color, using multiply.
                    LayerDrawable ld = (LayerDrawable) findViewById(R.id.activity_choose_card_id_land).getBackground();
                    Drawable mDrawable = ld.getDrawable(1);
                    mDrawable.setColorFilter(new PorterDuffColorFilter(cursor.getInt(cursor.getColumnIndex("color")), PorterDuff.Mode.MULTIPLY));

                    textView.setText(cursor.getString(cursor.getColumnIndex("name")));
                    textView2.setText(data);

                    // Generate the barcode image
                    new LoadDataTaskLandscape().execute();
                } else {
                    textView.setText(R.string.no_card_found);
                    textView2.setText(R.string.no_card_found_msg);
                }
                barcodeDAO.close();
            } else {
                barcodeDAO.close();
                data = bar.getData();
                format = bar.getFormat();

                LayerDrawable ld = (LayerDrawable) findViewById(R.id.activity_choose_card_id_land).getBackground();
                Drawable mDrawable = ld.getDrawable(1);
                mDrawable.setColorFilter(new PorterDuffColorFilter(bar.getColor(), PorterDuff.Mode.MULTIPLY));

                textView.setText(bar.getName());
                textView2.setText(data);

                // Generate the barcode image
                new LoadDataTaskLandscape().execute();
            }
            // Landscape has no list to own the cursor, so it is closed once the values are read
            // from it.
            cursorAdapterBarcode.getCursor().close();
        }
    }

    private void initViews() {
        if (portrait_mode) {
            // Hide HideForm
            ViewGroup.LayoutParams bottomHide_params = bottomHide.getLayoutParams();
            ViewGroup.LayoutParams topHide_params = topHide.getLayoutParams();
            bottomHide_params.height = 0;
            topHide_params.height = 0;
            bottomHide.setLayoutParams(bottomHide_params);
            topHide.setLayoutParams(topHide_params);
            listView.setDividerHeight(collapsedHeight);
            // margin QR button
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scan.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -40, getResources().getDisplayMetrics()));
            scan.setLayoutParams(params);
        }
    }

    private void showHelp() {
        // Each portrait step shows its own overlay and hides those of the steps above it.
        if (portrait_mode) {
            if (help == 4) {
                // Affichage help
                rel.setVisibility(View.VISIBLE);
            } else if (help == 3) {
                // instruction to create your first Card
                help3.setVisibility(View.VISIBLE);
                rel.setVisibility(View.GONE);
            } else if (help == 2) {
                help2.setVisibility(View.VISIBLE);
                help3.setVisibility(View.GONE);
                rel.setVisibility(View.GONE);
            } else if (help == 1) {
                help1.setVisibility(View.VISIBLE);
                help2.setVisibility(View.GONE);
                help3.setVisibility(View.GONE);
                rel.setVisibility(View.GONE);
            } else {
                help1.setVisibility(View.GONE);
                help2.setVisibility(View.GONE);
                help3.setVisibility(View.GONE);
                rel.setVisibility(View.GONE);
            }
        } else {
            // Landscape has no overlay views; it only moves step 2 on to 1, the same step a
            // collapse would make.
            if (help == 2) {
                help = 1;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save preferences
        SharedPreferences settings = this.getSharedPreferences("pref_BMC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes the step synchronously, so the next onCreate reads where onboarding
        // stopped.
        editor.putInt("first", help);
        editor.commit();
    }

    /**
     * Passes the scanned text and format name under the keys "data" and "barcodeFormat". This
     * activity implements SaveCard_Fragment.saveListener, and saveListener below is its callback.
     */
    private void showSaveCardDialogFragment(String contents, String barcodeFormat) {
        FragmentManager fm = getFragmentManager();
        SaveCard_Fragment saveCard_fragment = new SaveCard_Fragment();
        Bundle args = new Bundle();
        args.putString("data", contents);
        args.putString("barcodeFormat", barcodeFormat);
        saveCard_fragment.setArguments(args);
        saveCard_fragment.show(fm, "saveCard_Dialog");
    }

    private void showEditDialogFragment(long entry) {
        // A long press finishes the last step, 1, and hides every overlay.
        if (help == 1) {
            help = 0;
        }
        showHelp();
        FragmentManager fm = getFragmentManager();
        Edit_Fragment longClick_Fragment = new Edit_Fragment();
        Bundle args = new Bundle();
        args.putLong("id", entry);
        longClick_Fragment.setArguments(args);
        longClick_Fragment.show(fm, "longClick_Dialog");
    }

    /**
     * Rotation was pinned when the drag started. Every path that does not open the save dialog
     * unpins it at the end.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() != null) {
                // Only a non-null, non-empty content opens the save dialog; anything else is
                // dropped and the rotation unlocked.
                if (!scanResult.getContents().equals("")) {
                    // Ask the user to save the scanned card
                    showSaveCardDialogFragment(scanResult.getContents(), scanResult.getFormatName());
                    // Returning here keeps rotation pinned while the save dialog is showing.
                    return;
                }
            }
        }
        unlockScreenRotation();
    }

    /**
     * Stores the tapped row's views and values in fields that LoadDataTask, expand and collapse
     * read later. Here textView is the row's textView2, which the hide-frame maths measures.
     */
    private void itemClick(AdapterView<?> parent, View view, int position) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        currentItem = cursor.getInt(cursor.getColumnIndex("_id"));
        currentPos = position;
        frameLayout = view.findViewById(R.id.frame);
        imageView = view.findViewById(R.id.image_code);
        position_view = view;
        textView = view.findViewById(R.id.textView2);
        data = cursor.getString(cursor.getColumnIndex("data"));
        format = cursor.getString(cursor.getColumnIndex("format"));
        showHelp();
        new LoadDataTask().execute();
    }

    /**
     * Reopens the DAO to query again; changeCursor swaps the list's cursor and closes the old one.
     */
    public void saveListener() {
        barcodeDAO.open();
        cursorAdapterBarcode.changeCursor(barcodeDAO.getAll());
        barcodeDAO.close();
        // Saving the first card moves onboarding from step 4 to 3.
        if (help == 4) {
            help = 3;
        }
        showHelp();
    }

    /**
     * Renders the landscape card's barcode off the UI thread behind a dialog that can't be
     * dismissed until the task ends.
     */
    protected class LoadDataTaskLandscape extends AsyncTask<Context, Integer, String> {
        ProgressDialog myLoadingDialog;

        protected void onPreExecute() {
            myLoadingDialog = new ProgressDialog(ChooseCard_Activity.this);
            myLoadingDialog.setMessage(getResources().getString(R.string.loading));
            myLoadingDialog.setIndeterminate(false);
            myLoadingDialog.setCancelable(false);

            myLoadingDialog.show();

            super.onPreExecute();
        }

        protected String doInBackground(Context... args) {
            // Reads data and format and writes the shared bitmap field, at half the screen size.
            bitmap = GenerateBitmap.generateBarCode(data, GenerateBitmap.stringToBarcodeFormat(format), height / 2, width / 2);
            return null;
        }

        // -- gets called just after thread completes
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (myLoadingDialog.isShowing()) {
                myLoadingDialog.dismiss();
            }

            // Scaling depends on format, measured from the current screen height. At height 1080,
            // PDF_417 gives a 270x1080 bitmap, QR_CODE gives 1080x1080, and any other format gives
            // 1080x270. A null bitmap leaves the image as it was.
            if (bitmap != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Shadows the height field with a fresh read of the display size.
                int height = size.y;
                if (format.equals("PDF_417")) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, height / 4, height, true));
                } else {
                    if (format.equals("QR_CODE")) {
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, height, height, true));
                    } else {
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, height, height / 4, true));
                    }
                }
            }
        }
    }

    /**
     * Portrait version: renders at a third of the screen, with no dialog, then opens or closes the
     * tapped row.
     */
    protected class LoadDataTask extends AsyncTask<Context, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Context... args) {
            bitmap = GenerateBitmap.generateBarCode(data, GenerateBitmap.stringToBarcodeFormat(format), height / 3, width / 3);
            return null;
        }

        // -- gets called just after thread completes
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (bitmap != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Scaling here is measured from the screen width, with the same shapes as the
                // landscape task.
                int width = size.x;
                if (format.equals("PDF_417")) {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width / 4, width, true));
                } else {
                    if (format.equals("QR_CODE")) {
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, width, true));
                    } else {
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, width / 4, true));
                    }
                }
                // A visible image means the tapped row is already open, so it is fully collapsed
                // and onboarding moves from 2 to 1. Otherwise, if another row is open, only that
                // row's image and frame shrink while the new row expands. With no row open, this
                // is a first expansion and onboarding moves from 3 to 2.
                if (imageView.getVisibility() == View.VISIBLE) {
                    if (help == 2) {
                        help = 1;
                    }
                    showHelp();
                    collapse(imageView, true);
                } else {
                    if (previous_imageView != null) {
                        collapse(previous_imageView, false);
                        expand(imageView);
                    } else {
                        if (help == 3) {
                            help = 2;
                        }
                        showHelp();
                        expand(imageView);
                    }
                }
            }
        }
    }

    /**
     * Grows v from 0 to its measured height. Over the same run it widens the row's frame and the
     * dividers, grows the hide frames around the row and lowers the scan button from its current
     * margin to -80sp.
     */
    public void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            // Read once when the animation is created, so beginMargin is wherever the scan button
            // sits at that moment.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scan.getLayoutParams();
            int beginMargin = params.bottomMargin;
            int endMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -80, getResources().getDisplayMetrics());
            int differenceMargin = endMargin - beginMargin;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams parms = frameLayout.getLayoutParams();
                // The frame height runs from -frameCollapsedHeight up to -frameExpandedHeight; in
                // portrait that is 10sp up to 40sp.
                parms.height = interpolatedTime == 1 ? -frameExpandedHeight : (int) ((frameDiffereceHeight) * interpolatedTime - frameCollapsedHeight);
                frameLayout.setLayoutParams(parms);

                // expand listview
                if (listView.getDividerHeight() != expandedHeight) {
                    listView.setDividerHeight(interpolatedTime == 1 ? expandedHeight : -(int) ((differenceHeight) * interpolatedTime - collapsedHeight));
                }

                ViewGroup.LayoutParams bottomHide_params = bottomHide.getLayoutParams();
                ViewGroup.LayoutParams topHide_params = topHide.getLayoutParams();
                if (interpolatedTime == 1) {
                    // Handle size & position of HideForm
                    bottomHide_params.height = (height - position_view.getBottom()) + frameLayout.getHeight() - textView.getHeight() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics());
                    topHide_params.height = position_view.getTop() + 7;
                    // QR button scroll position
                    params = (RelativeLayout.LayoutParams) scan.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, endMargin);
                    scan.setLayoutParams(params);

                } else {
                    // HideForm layout size
                    bottomHide_params.height = (int) (height * interpolatedTime - position_view.getBottom() + frameLayout.getHeight() - textView.getHeight() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));
                    topHide_params.height = (int) ((position_view.getTop() + 7) * interpolatedTime);
                    // QR button scroll position
                    params = (RelativeLayout.LayoutParams) scan.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) (beginMargin + differenceMargin * interpolatedTime));
                    scan.setLayoutParams(params);
                }
                // Setup hide form
                bottomHide.setLayoutParams(bottomHide_params);
                topHide.setLayoutParams(topHide_params);
                // Setup imageview Height
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 6 ms per dp of target height; a 300px image at density 2 is 150dp, so 900 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 6);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Stays false after a first expansion, so the scan button ignores touches until a
                // collapse ends.
                animation_end = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Records the opened row so the next tap on another row collapses only this one.
                previous_imageView = imageView;
                previous_frameLayout = frameLayout;
            }
        });
        v.startAnimation(a);
    }

    /**
     * Shrinks v to nothing and then hides it. When all is true, it also takes the dividers, the
     * row frame, the hide frames and the scan button back to their resting values; when false,
     * only previous_frameLayout shrinks.
     */
    public void collapse(final View v, final boolean all) {
        final int initialHeight = v.getMeasuredHeight();
        // The hide frame heights at the start are kept so each step can scale them down by (1 -
        // t).
        final int f_bottomHeight = bottomHide.getLayoutParams().height;
        final int f_topHeight = topHide.getLayoutParams().height;

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (all) {
                    if (listView.getDividerHeight() != collapsedHeight) {
                        // Mirrors expand's formula. At 3px per sp (expanded -120, difference 30):
                        // t = 0 gives -120, and t = 1 would give -(-30 + 120) = -90, which is
                        // collapsed.
                        listView.setDividerHeight(interpolatedTime == 1 ? collapsedHeight : -(int) ((-differenceHeight) * interpolatedTime - expandedHeight));
                    }
                    ViewGroup.LayoutParams parms = frameLayout.getLayoutParams();
                    parms.height = interpolatedTime == 1 ? -frameCollapsedHeight : (int) ((-frameDiffereceHeight) * interpolatedTime - frameExpandedHeight);
                    frameLayout.setLayoutParams(parms);

                    ViewGroup.LayoutParams bottomHide_params = bottomHide.getLayoutParams();
                    ViewGroup.LayoutParams topHide_params = topHide.getLayoutParams();
                    if (interpolatedTime == 1) {
                        // Hide HideForm
                        bottomHide_params.height = 0;
                        topHide_params.height = 0;
                        // QR button scroll position
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scan.getLayoutParams();
                        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -40, getResources().getDisplayMetrics()));
                        scan.setLayoutParams(params);
                    } else {
                        // Shrink form
                        bottomHide_params.height = (int) (f_bottomHeight * (1 - interpolatedTime));
                        topHide_params.height = (int) (f_topHeight * (1 - interpolatedTime));
                        // QR button scroll
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scan.getLayoutParams();
                        // The scan button moves from -80sp by 40sp times t, ending on -40sp, the
                        // value the final step sets.
                        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -80, getResources().getDisplayMetrics()) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()) * interpolatedTime));
                        scan.setLayoutParams(params);
                    }
                    // Setup hide form
                    bottomHide.setLayoutParams(bottomHide_params);
                    topHide.setLayoutParams(topHide_params);
                } else {
                    if (previous_frameLayout != null) {
                        ViewGroup.LayoutParams parms = previous_frameLayout.getLayoutParams();
                        parms.height = interpolatedTime == 1 ? -frameCollapsedHeight : (int) ((-frameDiffereceHeight) * interpolatedTime - frameExpandedHeight);
                        previous_frameLayout.setLayoutParams(parms);
                    }
                }
                if (interpolatedTime == 1) {
                    // GONE at the end makes the next tap on this row count as a closed row in
                    // LoadDataTask.
                    v.setVisibility(View.GONE);
                } else {
                    // ImageView height
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 4 ms per dp, so a collapse runs two thirds as long as the expand of the same image.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 4);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (all) {
                    // A full collapse clears the previous row, so the next tap counts as a first
                    // expansion.
                    previous_imageView = null;
                    previous_frameLayout = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation_end = true;
            }
        });
        v.startAnimation(a);
    }

    /**
     * Pins the activity to its current orientation for rotations 0, 90 and 270; at 180 no branch
     * matches and the request is unchanged.
     */
    private void lockScreenRotation() {
        if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    private void unlockScreenRotation() {
        // Hands the orientation back to the system.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
