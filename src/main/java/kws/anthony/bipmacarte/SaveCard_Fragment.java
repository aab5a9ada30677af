/*
 * Saves a newly scanned barcode as a new record. The arguments supply the scanned data and its
 * format, and the data is shown read-only. The user types a name and picks a color, which defaults
 * to Red, through Color_Fragment, and color_callback reports the pick. The add button opens a
 * BarcodeDAO just long enough to insert a Barcode built from the name, data, format and
 * colorChosen, then notifies the activity through saveListener and dismisses. onStop clears any
 * orientation lock; lockScreenRotation can fix the orientation to the current display rotation.
 */
package kws.anthony.bipmacarte;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kws.anthony.bipmacarte.Model.BD.Barcode;
import kws.anthony.bipmacarte.Model.DAO.BarcodeDAO;

public class SaveCard_Fragment extends DialogFragment implements Color_Fragment.colorListener {
    /*
     * color est le bouton cliquable qui ouvre une nouvelle fenêtre dialog lors d'un clique
     * ce bouton a le menu pour choisir sa couleur fait appel à la méthode implanté sur cette classe
     * */
    Button add_button, color;
    TextView data_textView;
    /**
     * Both stay null when no arguments bundle is given; with a bundle, a missing key yields "".
     */
    String data, barcodeFormat;
    EditText editText;
     /**
      * Reset to Red every time onCreateView runs, so a recreated view drops an earlier pick.
      */
     private int colorChosen;

    @Override
    public void color_callback(int color) {
        this.colorChosen = color;
        this.color.getBackground().setColorFilter(new PorterDuffColorFilter(colorChosen, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getResources().getString(R.string.title_save_dialog));

        Bundle bundle = getArguments();
        if(bundle != null){
            data = bundle.getString("data", "");
            barcodeFormat = bundle.getString("barcodeFormat", "");
        }
        Log.i("oom", "format " + barcodeFormat);
        // Set before the color button is tinted below, so the button first shows Red.
        colorChosen = getResources().getColor(R.color.Red);

        View view = inflater.inflate(R.layout.save_card, container);

        add_button = view.findViewById(R.id.ok_button);
        Button cancel_button = view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        editText = view.findViewById(R.id.editText);

        color = view.findViewById(R.id.color_button);
        color.getBackground().setColorFilter(new PorterDuffColorFilter(colorChosen, PorterDuff.Mode.MULTIPLY));

        color.setOnClickListener(new View.OnClickListener() { // ce bouton déclenche l'ouverture d'une nouvelle fenêtre pour choisir la couleur
            @Override
            public void onClick(View v) {
                showColorDialogFragment();
            }
        });

        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike Edit_Fragment, the DAO is opened and closed around this single insert
                // rather than held for the view's lifetime.
                BarcodeDAO DAO = new BarcodeDAO(getActivity());
                DAO.open();
                // The id is passed as 0 and the name is read from the text field at click time, so
                // later edits to the field count.
                DAO.add(new Barcode(0, editText.getText().toString(), data, barcodeFormat, colorChosen));
                DAO.close();
                // The hosting activity must implement saveListener or this cast throws
                // ClassCastException.
                saveListener listener = (saveListener) getActivity();
                listener.saveListener();
                dismiss();
            }
        });

        data_textView = view.findViewById(R.id.showData_textView);
        data_textView.setText(data);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        unlockScreenRotation();
    }

    private void lockScreenRotation()
    {
        // Each check reads the rotation again. ROTATION_0 maps to portrait, 90 to landscape and
        // 270 to reverse landscape; any other rotation leaves the requested orientation as it was.
        if(getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0)
        {
            // if rotation is 0 then it should be in Portrait mode
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if(getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    private void unlockScreenRotation()
    {
        // SCREEN_ORIENTATION_UNSPECIFIED hands the orientation choice back to the system.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /*
    * saveListener est le listener qui doit être implanté dans l'activité qui a lancée ce fragment dialog afin d'être prévenue quand la carte a été enregistrée
    * */
    public interface saveListener{
        /**
         * Edit_Fragment also calls this after an edit is written, so the activity hears about both
         * new and changed records.
         */
        public void saveListener();
    }


    private void showColorDialogFragment(){
        FragmentManager fm = getFragmentManager();
        Color_Fragment color_fragment = new Color_Fragment();
        // Shown on the same fragment manager as this dialog; the picker finds this dialog under
        // the tag saveCard_Dialog to return its color.
        color_fragment.show(fm, "color_Dialog");
    }

}
