/*
 * Edits the name and color of one stored barcode record, chosen by the id passed in the arguments.
 * onCreateView opens a BarcodeDAO, reads the record to prefill the text field and to tint the
 * color button, and wires three buttons. The color button opens Color_Fragment, which reports back
 * through color_callback. OK writes the current text and colorChosen through DAO.edit, notifies
 * the activity through SaveCard_Fragment.saveListener and dismisses. Cancel only dismisses, so
 * nothing is written.
 */
package kws.anthony.bipmacarte;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import kws.anthony.bipmacarte.Model.DAO.BarcodeDAO;

public class Edit_Fragment extends DialogFragment implements Color_Fragment.colorListener{

    /*
    * color est le bouton cliquable qui ouvre une nouvelle fenêtre dialog lors d'un clique
    * ce bouton a le menu pour choisir sa couleur fait appel à la méthode implanté sur cette classe
    * */
    private BarcodeDAO DAO;
    private Button ok_button;
    private EditText editText;
    Button color;
    /**
     * Used as the record id when no arguments bundle is supplied.
     */
    private long id = 1;
    /**
     * Starts as the stored color, changes only through color_callback, and is written to the
     * record only when OK is pressed.
     */
    private int colorChosen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_fragment, container);

        getDialog().setTitle(getResources().getString(R.string.edit));

        Bundle bundle = getArguments();
        if(bundle != null){
            // Bundle.getLong returns 0 when the key is missing, so a bundle without "id" selects
            // record 0, not the default 1.
            id = bundle.getLong("id");
        }

        editText = view.findViewById(R.id.editText);
        DAO = new BarcodeDAO(getActivity());
        // The DAO must be open before the get calls below; it is closed on OK and again in
        // onDestroyView.
        DAO.open();

        colorChosen = DAO.get(id).getColor();
        color = view.findViewById(R.id.color_button);
        color.getBackground().setColorFilter(new PorterDuffColorFilter(colorChosen, PorterDuff.Mode.MULTIPLY));

        color.setOnClickListener(new View.OnClickListener() { // ce bouton déclenche l'ouverture d'une nouvelle fenêtre pour choisir la couleur
            @Override
            public void onClick(View v) {
                showColorDialogFragment();
            }
        });

        editText.setText(DAO.get(id).getName());


        Button cancel_button = view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ok_button = view.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DAO.edit(id, editText.getText().toString(), colorChosen);
                DAO.close();
                // The hosting activity must implement SaveCard_Fragment.saveListener, otherwise
                // this cast throws ClassCastException.
                SaveCard_Fragment.saveListener listener = (SaveCard_Fragment.saveListener) getActivity();
                listener.saveListener();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the DAO when the view is torn down, so a cancel or an outside dismissal also
        // releases it.
        DAO.close();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Puts the requested orientation back to unspecified, letting the activity rotate freely
        // again.
        unlockScreenRotation();
    }

    private void unlockScreenRotation()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void showColorDialogFragment(){
        FragmentManager fm = getFragmentManager();
        Color_Fragment color_fragment = new Color_Fragment();
        // The picker looks up its receiver by the tags saveCard_Dialog or longClick_Dialog, so
        // this dialog only gets color_callback if it is registered under one of them.
        color_fragment.show(fm, "color_Dialog");
    }

    @Override
    public void color_callback(int color) {
        this.colorChosen = color;
        this.color.getBackground().setColorFilter(new PorterDuffColorFilter(colorChosen, PorterDuff.Mode.MULTIPLY));
    }
}
