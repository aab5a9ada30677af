/*
 * Shows a dialog with a grid of sixteen color buttons, tints each one with its color, and hands
 * the chosen color back to another dialog before closing itself. onCreateView inflates the layout,
 * sets the title and calls initButtons, which fills arrayButton, attaches the one shared click
 * listener to every button and applies the tints. A click maps the button id to a color resource
 * and passes the resolved int to callback. callback finds the receiving fragment by tag, calls its
 * color_callback and then dismisses. The button-to-color pairing is written twice, once for the
 * tints and once in the click switch, and the two must stay in step.
 */
package kws.anthony.bipmacarte;

import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Color_Fragment extends DialogFragment{
    /**
     * Holds the buttons in grid order, row by row: the index is row * 4 + column, so button21 (row
     * 2, column 1) sits at index 9.
     */
    private Button[] arrayButton;
    /**
     * Sizes the array and bounds the listener loop, so it has to equal the number of assignments
     * in initButtons; a larger value leaves null slots that the loop would dereference.
     */
    private static int NUMBER_MAX = 16; //number_max est le nombre de couleurs possibles


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_color, container);
        getDialog().setTitle(getResources().getString(R.string.color));
        // Runs before the view is returned, so every button is wired and tinted by the time the
        // dialog appears.
        initButtons(view);
        return view;
    }

    public void initButtons(View view) {
        arrayButton = new Button[NUMBER_MAX];

        // The two digits of each id are row then column; the right-hand index follows the row * 4
        // + column rule.
        arrayButton[0] = view.findViewById(R.id.button00);
        arrayButton[1] = view.findViewById(R.id.button01);
        arrayButton[2] = view.findViewById(R.id.button02);
        arrayButton[3] = view.findViewById(R.id.button03);
        arrayButton[4] = view.findViewById(R.id.button10);
        arrayButton[5] = view.findViewById(R.id.button11);
        arrayButton[6] = view.findViewById(R.id.button12);
        arrayButton[7] = view.findViewById(R.id.button13);
        arrayButton[8] = view.findViewById(R.id.button20);
        arrayButton[9] = view.findViewById(R.id.button21);
        arrayButton[10] = view.findViewById(R.id.button22);
        arrayButton[11] = view.findViewById(R.id.button23);
        arrayButton[12] = view.findViewById(R.id.button30);
        arrayButton[13] = view.findViewById(R.id.button31);
        arrayButton[14] = view.findViewById(R.id.button32);
        arrayButton[15] = view.findViewById(R.id.button33);
        /*
        * ci dessus il faut regler l'array number_max si on enlève ou ajoute des éléments
        */

        for(int i = 0; i < NUMBER_MAX;i++){
            // Every button shares the same listener, which tells them apart by view id rather than
            // by array index.
            arrayButton[i].setOnClickListener(onClickListener);
        }

        // MULTIPLY multiplies the background drawable's pixels by the color, so the button keeps
        // its shape and shading but takes the hue; this index order must match the id-to-color
        // cases in onClick so each button returns the color it shows.
        arrayButton[0].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Orange), PorterDuff.Mode.MULTIPLY));
        arrayButton[1].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Red), PorterDuff.Mode.MULTIPLY));
        arrayButton[2].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Red2), PorterDuff.Mode.MULTIPLY));
        arrayButton[3].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Pink), PorterDuff.Mode.MULTIPLY));
        arrayButton[4].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Purple2), PorterDuff.Mode.MULTIPLY));
        arrayButton[5].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Purple), PorterDuff.Mode.MULTIPLY));
        arrayButton[6].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.DeepPurple), PorterDuff.Mode.MULTIPLY));
        arrayButton[7].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Indigo), PorterDuff.Mode.MULTIPLY));
        arrayButton[8].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Blue), PorterDuff.Mode.MULTIPLY));
        arrayButton[9].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Cyan), PorterDuff.Mode.MULTIPLY));
        arrayButton[10].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Teal), PorterDuff.Mode.MULTIPLY));
        arrayButton[11].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Green), PorterDuff.Mode.MULTIPLY));
        arrayButton[12].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Green2), PorterDuff.Mode.MULTIPLY));
        arrayButton[13].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Brown), PorterDuff.Mode.MULTIPLY));
        arrayButton[14].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Grey), PorterDuff.Mode.MULTIPLY));
        arrayButton[15].getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.Black), PorterDuff.Mode.MULTIPLY));
    }

    /**
     * As a field initializer this runs when the fragment is constructed, well before onCreateView
     * calls initButtons, so the listener is never null when it is attached.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // An id not listed falls through and does nothing; each color is resolved from
            // resources at click time, not cached.
            switch (v.getId())
            {
                case R.id.button00:
                    callback(getResources().getColor(R.color.Orange));
                    break;
                case R.id.button01:
                    callback(getResources().getColor(R.color.Red));
                    break;
                case R.id.button02:
                    callback(getResources().getColor(R.color.Red2));
                    break;
                case R.id.button03:
                    callback(getResources().getColor(R.color.Pink));
                    break;
                case R.id.button10:
                    callback(getResources().getColor(R.color.Purple2));
                    break;
                case R.id.button11:
                    callback(getResources().getColor(R.color.Purple));
                    break;
                case R.id.button12:
                    callback(getResources().getColor(R.color.DeepPurple));
                    break;
                case R.id.button13:
                    callback(getResources().getColor(R.color.Indigo));
                    break;
                case R.id.button20:
                    callback(getResources().getColor(R.color.Blue));
                    break;
                case R.id.button21:
                    callback(getResources().getColor(R.color.Cyan));
                    break;
                case R.id.button22:
                    callback(getResources().getColor(R.color.Teal));
                    break;
                case R.id.button23:
                    callback(getResources().getColor(R.color.Green));
                    break;
                case R.id.button30:
                    callback(getResources().getColor(R.color.Green2));
                    break;
                case R.id.button31:
                    callback(getResources().getColor(R.color.Brown));
                    break;
                case R.id.button32:
                    callback(getResources().getColor(R.color.Grey));
                    break;
                case R.id.button33:
                    callback(getResources().getColor(R.color.Black));
                    break;
            }
        }
    };



    /**
     * Implemented by the dialogs that open this picker; Edit_Fragment and SaveCard_Fragment both
     * do, storing the int and re-tinting their own color button.
     */
    public interface colorListener{
        public void color_callback(int color);
    }

    private void callback(int color){ // en cliquant sur un bouton de couleur, j'appele cette méthode pour contacter le fragment qui a lancé ce fragment de dialog
        colorListener listener = (colorListener) getActivity().getFragmentManager().findFragmentByTag("saveCard_Dialog"); //on teste si le fragment l'ayant lancée est saveCard
        // The second tag is tried only when the first finds nothing, so if both fragments exist
        // the one tagged saveCard_Dialog receives the color.
        if(listener == null){
            listener = (colorListener) getActivity().getFragmentManager().findFragmentByTag("longClick_Dialog"); //on teste si le fragment l'ayant lancée est longClick
        }
        listener.color_callback(color);
        // Dismissing after the callback lets the opener update its button before this dialog goes
        // away.
        dismiss();
    }
}
