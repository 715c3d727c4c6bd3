/*
 * Lets the user wrap the selected part of an EditText in BBCode-style tags picked from a grid
 * dialog. stylerShow reads the selection and hands it to show, which stores the field, its full
 * text, the selected text and its start in fields, then opens the grid. A tap passes the tapped
 * item's name to createNewText. Bold, italic, underline, code and colour tags are built at once
 * and written by the grid's click handler, while size, link, image, alignment and font open a
 * second dialog whose own handler later writes the field from the stored state.
 */
package com.evbetec.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.tht.mobil.R;
import com.evbetec.adapters.StyleSelectorAdapter;

public class StylesHandler {

    private Context con;
    private Activity activity;
    private EditText edtx;
    /**
     * allText, selectedText and selStart are a snapshot taken by show; the second-step dialog
     * callbacks read them, so a later show call changes what an already open dialog will write.
     */
    private String allText;
    private String selectedText;
    private int selStart;
    /**
     * Shared by every branch and callback of createNewText, each of which overwrites it before
     * reading it.
     */
    private String newText = "";


    /**
     * Called only with a nonempty selection; selStart plus selectedText.length() marks the span of
     * allText that every write replaces, e.g. start 4 with selection "abc" replaces characters 4
     * to 6.
     */
    private void show(Context con, final Activity activity, final EditText edtx, final String allText, final String selectedText, final int selStart) {
        this.con = con;
        this.activity = activity;
        this.edtx = edtx;
        this.allText = allText;
        this.selectedText = selectedText;
        this.selStart = selStart;

        // The adapter gets the passed context, the application context from stylerShow, while both
        // dialogs are built on the activity.
        final StyleSelectorAdapter adapter = new StyleSelectorAdapter(con, getColorList(), getColorSaltList());
        LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog d = new Dialog(activity);
        // requestFeature has to come before setContentView, because Android rejects window
        // features once content has been set.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(factory.inflate(R.layout.layout_styles, null));
        GridView gridView = (GridView) d.findViewById(R.id.gridStyles);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                d.dismiss();
                // Only the selected span is replaced. For styles that open a further dialog,
                // createNewText returns the text unchanged, so this write leaves the field as it was.
                edtx.setText(new StringBuilder(allText).replace(selStart, selStart + selectedText.length(), createNewText(selectedText, adapter.getColorName(position), d)));
            }
        });
        // Returns right after showing the grid; all edits happen in the click handlers.
        d.show();
    }


    // Styles that open a further dialog return the text unchanged; the dialog applies the style itself
    private String createNewText(final String s, String color, final Dialog stylesDialog) {
        // For the name style/bold and the selection hi, the returned text is [B]hi[/B].
        String text = s;

        // Bold
        if (color.contains("style/bold")) {

            newText = "[B]" + s + "[/B]";
            text = newText;


            // italic
        } else if (color.contains("style/italic")) {

            newText = "[I]" + s + "[/I]";
            text = newText;


            // underline
        } else if (color.contains("style/underline")) {

            newText = "[U]" + s + "[/U]";
            text = newText;

            // yazı boyutu
        } else if (color.contains("style/textsize")) {

            // which is the index of the tapped option, so the third item gives [SIZE="3"]s[/SIZE].
            final String[] options = {"1", "2", "3", "4", "5"};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog);
            builder.setTitle("Yazı Boyutunu Seçiniz");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    newText = "[SIZE=\"" + options[which] + "\"]" + s + "[/SIZE]";
                    // Writes straight to the field from the snapshot fields, because createNewText
                    // has already returned its unchanged text by the time this runs.
                    edtx.setText(new StringBuilder(allText).replace(selStart, selStart + selectedText.length(), newText));
                }
            });

            builder.show();


            // link ekle
        } else if (color.contains("style/textlink")) {
            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog linkDialog = new Dialog(activity);
            linkDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            linkDialog.setContentView(factory.inflate(R.layout.layout_numberpicker, null));
            final EditText edtxLink = (EditText) linkDialog.findViewById(R.id.edtxSetPage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
            params.setMargins(16, 48, 16, 16);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.edtxSetPage);
            params.addRule(RelativeLayout.END_OF);
            edtxLink.setInputType(InputType.TYPE_CLASS_TEXT);
            edtxLink.setLayoutParams(params);
            edtxLink.setText("https://");

            Button btnUrl = (Button) linkDialog.findViewById(R.id.btnSetPage);
            btnUrl.setText("Ekle");

            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkDialog.dismiss();
                    // Closes the input dialog and the grid dialog before writing the tag.
                    stylesDialog.dismiss();
                    newText = "[URL=\"" + edtxLink.getText().toString() + "\"]" + s + "[/URL]";
                    edtx.setText(new StringBuilder(allText).replace(selStart, selStart + selectedText.length(), newText));
                }
            });

            linkDialog.show();


            // resim ekle
        } else if (color.contains("style/textpic")) {
            // Same dialog setup as the link branch, with only the button label and the built tag
            // differing.
            LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog linkDialog = new Dialog(activity);
            linkDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            linkDialog.setContentView(factory.inflate(R.layout.layout_numberpicker, null));
            final EditText edtxLink = (EditText) linkDialog.findViewById(R.id.edtxSetPage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
            params.setMargins(16, 48, 16, 16);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.edtxSetPage);
            params.addRule(RelativeLayout.END_OF);
            edtxLink.setInputType(InputType.TYPE_CLASS_TEXT);
            edtxLink.setLayoutParams(params);
            edtxLink.setText("https://");

            Button btnUrl = (Button) linkDialog.findViewById(R.id.btnSetPage);
            btnUrl.setText("Resim Ekle");

            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkDialog.dismiss();
                    stylesDialog.dismiss();
                    // The selected text is dropped here: the span is replaced by an image tag
                    // holding only the entered address.
                    newText = "[IMG]" + edtxLink.getText().toString() + "[/IMG]";
                    edtx.setText(new StringBuilder(allText).replace(selStart, selStart + selectedText.length(), newText));
                }
            });

            linkDialog.show();

            // kod
        } else if (color.contains("style/textcode")) {
            newText = "[CODE]" + s + "[/CODE]";
            text = newText;

            // metin hizalama
        } else if (color.contains("style/textalign")) {
            // options holds the labels shown and places the tag name at the same index, so picking
            // the second label gives [CENTER]s[/CENTER].
            final String[] options = {"Soltabanlı", "Ortalanmış", "Sağtabanlı"};
            final String[] places = {"LEFT", "CENTER", "RIGHT"};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog);
            builder.setTitle("Yazıyı Ayarla");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    newText = "[" + places[which] + "]" + s + "[/" + places[which] + "]";
                    edtx.setText(new StringBuilder(allText).replace(selStart, selStart + selectedText.length(), newText));
                }

            });


            builder.show();

            // yazı tipi seçimi
        } else if (color.contains("style/textfont")) {
            // The chosen name goes into the tag as written, spaces included, e.g. [FONT="Courier
            // New"]s[/FONT].
            final String[] options = {"Arial", "Arial Black", "Arial Narrow", "Book Antiqua",
                    "Century Gothic", "Comic Sans MS", "Courier New", "Fixedsys", "Franklin Gothic Medium",
                    "Garamond", "Georgia", "Impact", "Lucida Console", "Lucida Sans Unicode", "Microsoft Sans Serif", "Palatino Linotype"
                    , "System", "Tahoma", "Times New Roman", "Trebuchet MS", "Verdana", "Ubuntu", "Caviar-Dreams"
                    , "League-Gothic", "sansation", "Titillium"};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog);
            builder.setTitle("Yazı Tipi Seçiniz");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    newText = "[FONT=\"" + options[which] + "\"]" + s + "[/FONT]";
                    edtx.setText(new StringBuilder(allText).replace(selStart, selStart + selectedText.length(), newText));
                }
            });


            builder.show();

            // renk seçimi
        } else {
            // Any other name becomes a colour tag; if the name is red and the selection hi, the
            // result is [COLOR="red"]hi[/COLOR].
            newText = "[COLOR=\"" + color + "\"]" + s + "[/COLOR]";
            text = newText;
        }


        // Holds the selection unchanged for the branches that open a dialog.
        return text;

    }

    /**
     * Items handed to the grid adapter: the first nine are drawable resource ids turned into
     * decimal strings, the other 36 are hex colours. Index i pairs with index i of
     * getColorSaltList, both hold 45 entries, and colorChanger depends on that order.
     */
    private String[] getColorList() {
        String[] colorList = {String.valueOf(R.drawable.boldtext1),
                String.valueOf(R.drawable.italictext1),
                String.valueOf(R.drawable.underlinetext1),
                String.valueOf(R.drawable.textsize1), String.valueOf(R.drawable.textlink1),
                String.valueOf(R.drawable.textcode1), String.valueOf(R.drawable.textalign1),
                String.valueOf(R.drawable.textpic2), String.valueOf(R.drawable.textfont1),
                "#000000", "#8B0000", "#FF0000", "#FF00FF", "#FFC0CB", "#A0522D", "#F4A460", "#FFA500",
                "#F5DEB3", "#556B2F", "#9ACD32", "#FFFF00", "#FFFACD", "#006400", "#008000", "#00FF00",
                "#483D8B", "#008080", "#48D1CC",
                "#AFEEEE", "#00FFFF", "#000080", "#0000FF", "#4169E1", "#00BFFF", "#ADD8E6", "#4B0082",
                "#708090", "#800080", "#9932CC", "#DDA0DD", "#2F4F4F", "#696969", "#808080"
                , "#C0C0C0", "#FFFFFF"
        };

        return colorList;
    }

    /**
     * The first nine entries are the exact keys createNewText tests for; the other 36 are colour
     * names matching the hex values of getColorList by position, e.g. #000000 with black.
     */
    private String[] getColorSaltList() {
        String[] colorSaltList = {"style/bold", "style/italic", "style/underline",
                "style/textsize", "style/textlink", "style/textcode", "style/textalign"
                , "style/textpic", "style/textfont",
                "black", "darkred", "red", "magenta", "pink", "sienna", "sandybrown"
                , "orange", "wheat", "darkolivegreen", "yellowgreen", "yellow", "lemonchiffon"
                , "darkgreen", "green", "lime", "darkslateblue", "teal",
                "mediumturquoise", "paleturquoise", "cyan", "navy", "blue", "royalblue"
                , "deepskyblue", "lightblue", "indigo", "slategray", "purple"
                , "darkorchid", "plum", "darkslategray", "dimgray"
                , "gray", "silver", "white"
        };

        return colorSaltList;
    }

    /**
     * Replaces every occurrence of each getColorList entry with the getColorSaltList entry at the
     * same index, one pair after another; [COLOR="#FF0000"]a[/COLOR] becomes
     * [COLOR="red"]a[/COLOR]. Matching is exact and case-sensitive, so #ff0000 is left as it is.
     * Uses no instance state, so it works without show having run.
     */
    public String colorChanger(String colorizedText) {
        String[] colorList = getColorList();
        String[] colorSaltList = getColorSaltList();

        // Indexes both arrays with the same i, which only holds while they have equal length.
        for (int i = 0; i < colorList.length; i++) {
            colorizedText = colorizedText.replace(colorList[i], colorSaltList[i]);
        }

        return colorizedText;
    }

    /**
     * Opens the grid only when at least one character is selected; with a bare cursor start equals
     * end, the substring is empty and nothing happens.
     */
    public void stylerShow(EditText eText, Activity activity) {
        try {

            // A selection made right to left has its start after its end.
            int start = Math.min(eText.getSelectionStart(), eText.getSelectionEnd());
            int end = Math.max(eText.getSelectionStart(), eText.getSelectionEnd());
            // With no cursor Android reports -1 for both ends, substring throws, and the catch
            // below prints the trace without opening anything.
            String selectedText = eText.getText().toString().substring(start, end);
            if (selectedText.length() >= 1) {
                // Passes the current text as the snapshot that every later write edits.
                show(activity.getApplicationContext(), activity, eText, eText.getText().toString(), selectedText, start);
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
