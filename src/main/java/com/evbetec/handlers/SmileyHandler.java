/*
 * Shows a grid dialog of smileys and appends the picked one's text to an EditText. show builds a
 * StyleSelectorAdapter from two parallel arrays, the drawable list from getSmiley and the code
 * list from getSmileySalt, inflates the styles layout into a title-less dialog, and on a tap
 * dismisses the dialog and appends what the adapter returns for that position. The arrays pair by
 * index, so adding, removing or reordering an entry in one needs the same change in the other, and
 * a new smiley needs both a drawable and a code.
 */
package com.evbetec.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.tht.mobil.R;
import com.evbetec.adapters.StyleSelectorAdapter;

public class SmileyHandler {
    /**
     * Overwritten on each show call with that call's arguments; the item listener uses the edtx
     * parameter, which shadows the field.
     */
    private Context con;
    private Activity activity;
    private EditText edtx;

    public void show(Context con,Activity activity,EditText edtx){
        this.con=con;
        this.activity=activity;
        this.edtx = edtx;

        // Both arrays hold 58 entries and are passed together, so entry i of one belongs with
        // entry i of the other.
        final StyleSelectorAdapter adapter = new StyleSelectorAdapter(
                con, getSmiley(),getSmileySalt());

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final Dialog stylesDialog = new Dialog(activity);

        // Must come before setContentView; Android throws if window features are requested after
        // content is set.
        stylesDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        stylesDialog.setContentView(inflater.inflate(R.layout.layout_styles,null));
        // Found in the dialog's own content, so it exists only after setContentView above.
        GridView gridView = (GridView) stylesDialog.findViewById(R.id.gridStyles);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes first; append adds the text at the end of the field, not at
                // the cursor.
                stylesDialog.dismiss();
                edtx.append(adapter.getColorName(position));
            }
        });
        // show returns once the dialog is displayed; the pick arrives later through the item
        // listener.
        stylesDialog.show();
    }

    /**
     * Resource IDs are passed as decimal text from String.valueOf, not as names. smiley_confused
     * appears twice, at index 9 and index 50, paired with :RpS_confused: and :confused:
     * respectively.
     */
    private String[] getSmiley() {
        return new String[]{
                String.valueOf(R.drawable.smiley_wink),
                String.valueOf(R.drawable.smiley_devil),
                String.valueOf(R.drawable.smileyr_blushing),
                String.valueOf(R.drawable.smileyr_razz),
                String.valueOf(R.drawable.smileyr_smile),
                String.valueOf(R.drawable.smiley_mml),
                String.valueOf(R.drawable.smileyr_cursing),
                String.valueOf(R.drawable.smileyr_sad),
                String.valueOf(R.drawable.smiley_drunk),
                String.valueOf(R.drawable.smiley_confused),
                String.valueOf(R.drawable.smiley_biggrin),
                String.valueOf(R.drawable.smiley_frown),
                String.valueOf(R.drawable.smileyr_blink),
                String.valueOf(R.drawable.smileyr_ohmy),
                String.valueOf(R.drawable.smiley_mad),
                String.valueOf(R.drawable.smiley_jeerat),
                String.valueOf(R.drawable.smileyr_crying),
                String.valueOf(R.drawable.smileyr_rolleyes),
                String.valueOf(R.drawable.smileyr_thumbup),
                String.valueOf(R.drawable.smiley_w00t2),
                String.valueOf(R.drawable.smileyr_huh),
                String.valueOf(R.drawable.smileyr_sneaky),
                String.valueOf(R.drawable.smileyr_wub),
                String.valueOf(R.drawable.smiley_biggring),
                String.valueOf(R.drawable.smileyr_mellow),
                String.valueOf(R.drawable.smileyr_unsure),
                String.valueOf(R.drawable.smiley_yahoo),
                String.valueOf(R.drawable.smileyr_lol),
                String.valueOf(R.drawable.smiley_cool),
                String.valueOf(R.drawable.smileyr_thumbsup),
                String.valueOf(R.drawable.smiley_twisted),
                String.valueOf(R.drawable.smileyr_glare),
                String.valueOf(R.drawable.smiley_smile),
                String.valueOf(R.drawable.smileyr_wink),
                String.valueOf(R.drawable.smiley_an),
                String.valueOf(R.drawable.smileyr_mad),
                String.valueOf(R.drawable.smileyr_tongue),
                String.valueOf(R.drawable.smiley_y),
                String.valueOf(R.drawable.smileyr_laugh),
                String.valueOf(R.drawable.smileyr_thumbdn),
                String.valueOf(R.drawable.smiley_secret),
                String.valueOf(R.drawable.smileyr_flapper),
                String.valueOf(R.drawable.smileyr_sleep),
                String.valueOf(R.drawable.smileyr_w00t),
                String.valueOf(R.drawable.smiley_troll),
                String.valueOf(R.drawable.smileyr_love),
                String.valueOf(R.drawable.smiley_tongue),
                String.valueOf(R.drawable.smiley_diablo),
                String.valueOf(R.drawable.smileyr_bored),
                String.valueOf(R.drawable.smiley_redface),
                String.valueOf(R.drawable.smiley_confused),
                String.valueOf(R.drawable.smiley_puah),
                String.valueOf(R.drawable.smileyr_drool),
                String.valueOf(R.drawable.smileyr_scared),
                String.valueOf(R.drawable.smiley_inv),
                String.valueOf(R.drawable.smileyr_cool),
                String.valueOf(R.drawable.smiley_rolleyes),
                String.valueOf(R.drawable.smiley_eek)
        };
    }

    /**
     * Codes in getSmiley's order: index 0 pairs smiley_wink with ;) and index 57, the last, pairs
     * smiley_eek with :eek:. Plain codes such as :D sit beside :RpS_name: forms.
     */
    private String[] getSmileySalt() {
        return new String[]{
                ";)",
                ":q",
                ":RpS_blushing:",
                ":RpS_razz:",
                ":RpS_smile:",
                ":mml",
                ":RpS_cursing:",
                ":RpS_sad:",
                ":drunk",
                ":RpS_confused:",
                ":D",
                ":(",
                ":RpS_blink:",
                ":RpS_ohmy:",
                ":mad:",
                ":jeerat",
                ":RpS_crying:",
                ":RpS_rolleyes:",
                ":RpS_thumbup:",
                ":woott",
                ":RpS_huh:",
                ":RpS_sneaky:",
                ":RpS_wub:",
                ":RpS_biggrin:",
                ":RpS_mellow:",
                ":RpS_unsure:",
                ":yaho1",
                ":RpS_lol:",
                ":cool:",
                ":RpS_thumbsup:",
                ":twist",
                ":RpS_glare:",
                ":)",
                ":RpS_wink:",
                ":RpS_angry:",
                ":RpS_mad:",
                ":RpS_tongue:",
                ":yo",
                ":RpS_laugh:",
                ":RpS_thumbdn:",
                ":secret",
                ":RpS_flapper:",
                ":RpS_sleep:",
                ":RpS_w00t:",
                ":trl",
                ":RpS_love:",
                ":p",
                ":diablo",
                ":RpS_bored:",
                ":o",
                ":confused:",
                ":puah",
                ":RpS_drool:",
                ":RpS_scared:",
                ":inv",
                ":RpS_cool:",
                ":rolleyes:",
                ":eek:"
        };
    }
}
