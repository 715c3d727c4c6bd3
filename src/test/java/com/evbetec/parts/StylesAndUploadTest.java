/*
 * Covers StylesHandler's BBCode colour naming and its style picker, the recycling of
 * StyleSelectorAdapter swatches, and XWebReq.UploadDataTask posting forms to the test forum
 * server. upload runs the task, settles pending work with StartApp.settle and returns what the
 * callback got. The signed-in upload first stores a session cookie through XWebReq.updateDBTable,
 * then checks the server log and the delivered message.
 */
package com.evbetec.parts;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.evbetec.StartApp;
import com.evbetec.adapters.StyleSelectorAdapter;
import com.evbetec.handlers.StylesHandler;
import com.evbetec.mobil.XWebReq;
import com.tht.mobil.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** StylesHandler.colorChanger and its swatches, and XWebReq.UploadDataTask posting a form to the forum stand-in. */
public class StylesAndUploadTest extends PartsBase {
    /**
     * The one-element array lets the lambda pass its answer out. It stays null if the callback has
     * not run when settle returns.
     */
    String upload(String url, String form, boolean checkLogin) {
        String[] answer = {null};
        new XWebReq.UploadDataTask(act, url, form, checkLogin, html -> answer[0] = html).execute();
        StartApp.settle();
        return answer[0];
    }

    @Test
    public void colorChangerNamesThePickerColours() {
        // Hex colours inside COLOR tags are replaced by their names, and the drawable resource id
        // in the text becomes "style/bold".
        assertEquals("[COLOR=\"darkred\"]a[/COLOR] [COLOR=\"red\"]b[/COLOR] [COLOR=\"darkslategray\"]c[/COLOR] style/bold",
                new StylesHandler().colorChanger("[COLOR=\"#8B0000\"]a[/COLOR] [COLOR=\"#FF0000\"]b[/COLOR] [COLOR=\"#2F4F4F\"]c[/COLOR] "
                        + R.drawable.boldtext1));
    }

    @Test
    public void aRecycledSwatchShowsOnlyItsOwnImageOrColour() {
        // Swatch 0 is a drawable resource id written as text and swatch 1 is a hex colour; the
        // second array gives the code for each.
        StyleSelectorAdapter styles = new StyleSelectorAdapter(act, new String[]{String.valueOf(R.drawable.boldtext1), "#FF0000"}, new String[]{"style/bold", "red"});
        GridView grid = new GridView(act);
        ImageView swatch = (ImageView) styles.getView(0, null, grid);
        // Rebinding the ImageView to the colour clears its image and sets a ColorDrawable
        // background. Rebinding it back clears the background and restores the image.
        styles.getView(1, swatch, grid);
        assertNull(swatch.getDrawable());
        assertEquals(Color.RED, ((ColorDrawable) swatch.getBackground()).getColor());
        styles.getView(0, swatch, grid);
        assertNull(swatch.getBackground());
        assertEquals(R.drawable.boldtext1, icon(swatch, R.id.imgStyle));
    }

    @Test
    public void uploadPostsAFormWithTheStoredSession() {
        // The session id is the part of the cookie after '='. The security token is "st" followed
        // by the session id's first 16 characters, or all of them if it is shorter.
        String cookie = server.newSession("Deniz"), sid = cookie.substring(cookie.indexOf('=') + 1);
        new XWebReq().updateDBTable(act, cookie);
        String answer = upload(S + "private.php?do=insertpm", "recipients=Ege&title=Selam&message=Nasilsin%3F&securitytoken=st"
                + sid.substring(0, Math.min(16, sid.length())), true);
        assertTrue(answer, answer.contains("Özel mesajınız gönderildi."));
        assertTrue(server.log.contains("POST http://www.evbetec.org/private.php?do=insertpm"));
        // The URL-encoded "%3F" in the form arrives as "?" in Ege's first message.
        assertEquals("Nasilsin?", server.messages("Ege", 0).get(0).text);
    }

    @Test
    public void uploadAnswersEmptyWhenSignedOutOrTheAddressIsBad() {
        // With checkLogin true and no stored session, the answer is empty. With false, the
        // server's sign-in page comes back. A malformed URL also gives an empty answer.
        assertEquals("", upload(S + "private.php?do=insertpm", "message=x", true));
        assertTrue(upload(S + "private.php?do=insertpm", "message=x", false).contains("giriş yapmalısınız"));
        assertEquals("", upload("adres yok", "message=x", false));
    }

    @Test
    public void styleWrapsOnlyTheSelectionEvenRightToLeft() {
        EditText field = new EditText(act);
        field.setText("ne ne ne");
        field.setSelection(5, 3); // the middle word, selected right to left
        // stylerShow opens a dialog with the style grid; clicking item 0 applies bold to the
        // field's selection.
        new StylesHandler().stylerShow(field, act);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridStyles)).performItemClick(null, 0, 0); // bold
        // The reversed selection (5, 3) still wraps only characters 3 to 5.
        assertEquals("ne [B]ne[/B] ne", field.getText().toString());
    }
}
