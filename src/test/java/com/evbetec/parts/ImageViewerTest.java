/*
 * Tests the image viewer dialog reached by tapping images that HtmlMethodsHandler.HandleImages and
 * VmsAdapter lay out among message text. viewerShows clicks an image view and checks that the
 * latest dialog shows the URL. It then checks that the copy button puts the URL on the clipboard
 * with a toast, and that the browse button starts an ACTION_VIEW intent for it. The cases are a
 * plain image, an image rewritten by a flag, a visitor message before and after its avatar load,
 * and text pieces kept in order around a repeated image.
 */
package com.evbetec.parts;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetec.adapters.VmsAdapter;
import com.evbetec.handlers.HtmlMethodsHandler;
import com.tht.mobil.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping a message image opens the viewer with its URL; its buttons copy or open it. */
public class ImageViewerTest extends PartsBase {
    static final String IMG = S + "resim/kedi.png";

    /**
     * Copy and browse act on the dialog found right after the click, so the click must come first;
     * the clipboard is read back from the activity's system service.
     */
    void viewerShows(View image, String url) {
        image.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(url, ((TextView) d.findViewById(R.id.txvImg)).getText().toString());
        d.findViewById(R.id.btnImgCopy).performClick();
        ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Kopyalandı.", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.btnImgBrowse).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
    }

    @Test
    public void imageOfHandleImagesOpensTheViewer() {
        LinearLayout box = new LinearLayout(act), proxied = new LinearLayout(act);
        TextView main = new TextView(act);
        // HandleImages splits the text around the img tag into a TextView, an image view and a
        // TextView inside box. The text pieces keep their surrounding spaces, hence the trim.
        new HtmlMethodsHandler(act, act).HandleImages("Bak <img src=\"" + IMG + "\" /> güzel", main, box, act, box, "#999999", true, false);
        assertEquals(3, box.getChildCount());
        assertEquals("Bak", ((TextView) box.getChildAt(0)).getText().toString().trim());
        assertEquals("güzel", ((TextView) box.getChildAt(2)).getText().toString().trim());
        viewerShows(box.getChildAt(1), IMG);

        // With the last flag true, the viewer shows the image URL behind a fixed host-and-port
        // prefix instead of the URL itself.
        new HtmlMethodsHandler(act, act).HandleImages("<img src=\"" + IMG + "\">", main, proxied, act, proxied, "#000000", false, true);
        viewerShows(proxied.getChildAt(1), "https://203.0.113.5:443/" + IMG);
    }

    @Test
    public void imageOfAVisitorMessageTappedWhileLoadingOpensTheViewer() {
        String[] one = {""};
        // The avatar and the other arrays hold only empty strings. The image of the message is
        // child 1 of lnMsg and is tapped without waiting for any download.
        VmsAdapter v = new VmsAdapter(act, act, one, new String[]{"Deniz"}, one, one, new String[]{"<img src=\"" + IMG + "\">"}, one, one, "Ziyaretçi", one);
        viewerShows(((ViewGroup) row(v, 0).findViewById(R.id.lnMsg)).getChildAt(1), IMG);
    }

    @Test
    public void imageOfAVisitorMessageOpensTheViewer() {
        ExecutorService pool = Executors.newCachedThreadPool(); // Glide's blocking get() needs the main looper to run meanwhile
        // The paused AsyncTask shadow then hands background work to this real thread pool instead
        // of holding it.
        ShadowPausedAsyncTask.overrideExecutor(pool);
        String[] one = {""};
        VmsAdapter v = new VmsAdapter(act, act, new String[]{S + "customavatars/avatar102.gif"}, new String[]{"Deniz"}, one, one,
                new String[]{"Bak <img src=\"" + IMG + "\"> güzel"}, one, one, "Ziyaretçi", one);
        View image = ((ViewGroup) row(v, 0).findViewById(R.id.lnMsg)).getChildAt(1);
        // Polls for up to 30 seconds until the image view has a drawable, idling the main looper
        // each pass so that posted results land. The pool is stopped before the viewer is checked.
        long end = System.currentTimeMillis() + 30_000;
        while (((ImageView) image).getDrawable() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.onSpinWait();
        }
        pool.shutdownNow();
        viewerShows(image, IMG);
    }

    @Test
    public void textAroundARepeatedImageKeepsItsPlace() {
        LinearLayout box = new LinearLayout(act);
        String img = "<img src=\"" + IMG + "\">";
        // "Bir" opens both the first piece and the second one, "Bir iki". The check is that each
        // piece stays in its own slot: 5 children, with the texts at indices 0, 2 and 4, compared
        // untrimmed.
        new HtmlMethodsHandler(act, act).HandleImages("Bir" + img + "Bir iki" + img + "son", new TextView(act), box, act, box, "#000000", false, false);
        assertEquals(5, box.getChildCount());
        String[] texts = {"Bir", "Bir iki", "son"}; // each between its images, in order
        for (int i = 0; i < 3; i++) assertEquals(texts[i], ((TextView) box.getChildAt(2 * i)).getText().toString());
    }
}
