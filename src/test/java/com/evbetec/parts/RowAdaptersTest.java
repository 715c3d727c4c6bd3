/*
 * Builds each row adapter straight from parallel arrays, one entry per row. It checks the rows
 * returned through PartsBase.row: texts, link tags, visibility, layout sizes and drawable
 * resources. Adapters that load avatars are settled with StartApp.settle or driven through
 * rebound. rebound queues AsyncTask work while one view is bound to several positions, then runs
 * the queued tasks newest first. A late result for an earlier position would therefore land on the
 * recycled view. The adapters covered are category, topic list, poll, request, friend, user
 * message and visitor message rows.
 */
package com.evbetec.parts;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetec.StartApp;
import com.evbetec.adapters.CategoryAdapter;
import com.evbetec.adapters.PollAdapter;
import com.evbetec.adapters.ReqAdapter;
import com.evbetec.adapters.TopicListAdapter;
import com.evbetec.adapters.UserFriendsAdapter;
import com.evbetec.adapters.UserMsgsAdapter;
import com.evbetec.adapters.VmsAdapter;
import com.tht.mobil.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The row adapters that no screen uses yet: each fills its row from its arrays. */
public class RowAdaptersTest extends PartsBase {
    /**
     * Varargs helper that lets the tests write arrays inline; it returns the array it is given.
     */
    static String[] a(String... s) {
        return s;
    }

    @Test
    public void categoryRows() {
        // Twelve parallel arrays, two rows each. Row 1 has "None" for its sub-forums, "" for its
        // sub-forum link and the state "old".
        CategoryAdapter c = new CategoryAdapter(act, a("WebTabanlıUygulamalar", "Genel"), a("12 kişi", "3 kişi"), a("Web dersleri", "Sohbet"),
                a("PHP sorusu", "Merhaba"), a("Deniz", "Ege"), a("Bugün 10:00", "Dün 09:00"), a("PHP, JS", "None"), a(S + "f1", S + "f2"),
                a(S + "f3", ""), a(S + "t3", S + "t4"), a(S + "members/102.html", S + "members/103.html"), a("new", "old"));
        View r = row(c, 0);
        // A space is put before each inner uppercase letter: "WebTabanlıUygulamalar" becomes "Web
        // Tabanlı Uygulamalar".
        assertEquals("Web Tabanlı Uygulamalar", text(r, R.id.txvFrmCatTitle));
        assertEquals(S + "f1", r.findViewById(R.id.txvFrmCatTitle).getTag());
        assertEquals("12 kişi", text(r, R.id.txvFrmOnlineCount));
        assertEquals("Web dersleri", text(r, R.id.txvFrmInfo));
        assertEquals("PHP sorusu", text(r, R.id.txvFrmFirstTopic));
        assertEquals(S + "t3", r.findViewById(R.id.txvFrmFirstTopic).getTag());
        // "yazan " is put before the poster's name, and the poster's member link becomes the tag.
        assertEquals("yazan Deniz", text(r, R.id.txvFrmFTLastPost));
        assertEquals(S + "members/102.html", r.findViewById(R.id.txvFrmFTLastPost).getTag());
        assertEquals("Bugün 10:00", text(r, R.id.txvFrmFTTime));
        // When sub-forums exist, the label is "Alt Forum: " and the list view carries the
        // sub-forum link as its tag.
        assertEquals("Alt Forum: ", text(r, R.id.txvFrmSubCat));
        assertEquals("PHP, JS", text(r, R.id.txvFrmSubCatList));
        assertEquals(S + "f3", r.findViewById(R.id.txvFrmSubCatList).getTag());
        // The state "new" maps to forum_new. "old" leaves the icon with no drawable, and "None"
        // hides the sub-forum label and list as INVISIBLE, not GONE.
        assertEquals(R.drawable.forum_new, icon(r, R.id.imgFrmCat));
        View none = row(c, 1);
        assertEquals("Genel", text(none, R.id.txvFrmCatTitle));
        assertEquals(View.INVISIBLE, vis(none, R.id.txvFrmSubCat));
        assertEquals(View.INVISIBLE, vis(none, R.id.txvFrmSubCatList));
        assertNull(((ImageView) none.findViewById(R.id.imgFrmCat)).getDrawable());
    }

    @Test
    public void topicListRowsReuseTheirView() {
        TopicListAdapter t = new TopicListAdapter(act, a("Kurallar", "Soru"), a(S + "t5", S + "t6"));
        ListView list = new ListView(act);
        View r = t.getView(0, null, list);
        assertEquals("Kurallar", text(r, R.id.txvKonuBaslik));
        // When the first row is passed back as convertView, the same view is returned, now holding
        // position 1's text and tag.
        assertSame(r, t.getView(1, r, list));
        assertEquals("Soru", text(r, R.id.txvKonuBaslik));
        assertEquals(S + "t6", r.findViewById(R.id.txvKonuBaslik).getTag());
    }

    @Test
    public void pollRowsSelectableOrWithPercentage() {
        // One Boolean per option. true shows the checkbox and hides the percentage as GONE. false
        // shows the percentage and shrinks the checkbox to 0 by 0 through its layout params
        // instead of hiding it.
        PollAdapter p = new PollAdapter(act, new Boolean[]{true, false}, a("Evet", "Hayır"), a("60%", "40%"));
        View open = row(p, 0);
        assertEquals("Evet", text(open, R.id.txvPollOptText));
        assertEquals(View.VISIBLE, vis(open, R.id.cbxPollSelect));
        assertEquals(View.GONE, vis(open, R.id.txvPollPerc));
        View closed = row(p, 1);
        assertEquals("Hayır", text(closed, R.id.txvPollOptText));
        assertEquals("40%", text(closed, R.id.txvPollPerc));
        assertEquals(View.VISIBLE, vis(closed, R.id.txvPollPerc));
        assertEquals(0, closed.findViewById(R.id.cbxPollSelect).getLayoutParams().width);
        assertEquals(0, closed.findViewById(R.id.cbxPollSelect).getLayoutParams().height);
    }

    @Test
    public void requestRowsLoadAvatarsOrKeepTheDefault() {
        // The second avatar, "yok", is not a URL, so its load fails and the default evbetec
        // drawable stays.
        ReqAdapter q = new ReqAdapter(act, a(S + "customavatars/avatar102.gif", "yok"), a("Deniz", "Ege"), a("102", "103"), a(S + "members/102.html", S + "members/103.html"));
        View r = row(q, 0), failed = row(q, 1);
        // Both rows are built before settling, so both loads finish before the asserts.
        StartApp.settle();
        assertEquals("Deniz", text(r, R.id.txvReqUsername));
        // The server log shows that the avatar fetch happened, and the view no longer holds the
        // default drawable.
        assertTrue(server.log.contains("GET http://www.evbetec.org/customavatars/avatar102.gif"));
        assertNotEquals(R.drawable.evbetec, icon(r, R.id.imgReqUser));
        assertEquals("Ege", text(failed, R.id.txvReqUsername));
        assertEquals(R.drawable.evbetec, icon(failed, R.id.imgReqUser));
    }

    @Test
    public void friendRowsWithPictureOrNone() {
        // Row 0 has a picture and a bold name; row 1 points at the site's none.gif.
        UserFriendsAdapter f = new UserFriendsAdapter(act, a(S + "customavatars/avatar101.gif", S + "images/misc/none.gif"),
                a("<b>Kaptan</b>", "Ege"), a("Moderatör", "Üye"), a("Online", "Offline"), a(S + "members/101.html", S + "members/103.html"));
        View r = row(f, 0), none = row(f, 1);
        StartApp.settle();
        // The bold tags are stripped from the name. The day and hour views become INVISIBLE, and
        // groupSplit is GONE when a picture is shown.
        assertEquals("Kaptan", text(r, R.id.txvMsgBaslik));
        assertEquals("Moderatör", text(r, R.id.txvKullanici));
        assertEquals("Online", text(r, R.id.txvTarih));
        assertEquals(View.INVISIBLE, vis(r, R.id.txvGun));
        assertEquals(View.INVISIBLE, vis(r, R.id.txvSaat));
        assertEquals(View.VISIBLE, vis(r, R.id.imgMsg));
        assertNotEquals(R.drawable.evbetec, icon(r, R.id.imgMsg));
        assertEquals(View.GONE, vis(r, R.id.groupSplit));
        // With none.gif, the image turns INVISIBLE and narrows to width 1, and groupSplit is shown
        // instead.
        assertEquals(View.INVISIBLE, vis(none, R.id.imgMsg));
        assertEquals(1, none.findViewById(R.id.imgMsg).getLayoutParams().width);
        assertEquals(View.VISIBLE, vis(none, R.id.groupSplit));
    }

    /** One row view bound to each position in turn, as a scrolling list does; then the downloads end, the oldest last. */
    View rebound(Adapter adapter, int... positions) {
        // The AsyncTask executor is replaced by the list's add method, so tasks are only queued,
        // not run, until the loop below.
        List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        View r = null;
        // The same view r is passed back for each position, as a scrolling list reuses one view.
        for (int p : positions) r = adapter.getView(p, r, new ListView(act));
        // Runs the queued tasks from last to first and idles the main looper after each, so every
        // result is posted. The first position's download finishes last, so a row that ignored its
        // recycling would show the wrong avatar.
        for (int i = downloads.size() - 1; i >= 0; i--) {
            downloads.get(i).run();
            idle();
        }
        return r;
    }

    @Test
    public void recycledRequestAndFriendRowsShowTheirOwnAvatar() {
        // Position 0 loads an avatar and position 1 ("yok") fails. The final view must show Ege
        // with the default drawable, not position 0's late avatar.
        View req = rebound(new ReqAdapter(act, a(S + "customavatars/avatar102.gif", "yok"), a("Deniz", "Ege"), a("102", "103"), a("", "")), 0, 1);
        assertEquals("Ege", text(req, R.id.txvReqUsername));
        assertEquals(R.drawable.evbetec, icon(req, R.id.imgReqUser));
        // a failed avatar, then a friend without a picture, then one with a picture
        View friend = rebound(new UserFriendsAdapter(act, a("yok", S + "images/misc/none.gif", S + "customavatars/avatar101.gif"),
                a("Ege", "Deniz", "Kaptan"), a("Üye", "Üye", "Moderatör"), a("Offline", "Offline", "Online"), a("", "", "")), 0, 1, 2);
        // The last binding (Kaptan, with a picture) must undo what the none.gif row set: width
        // back to WRAP_CONTENT, the image visible again, groupSplit GONE.
        assertEquals("Kaptan", text(friend, R.id.txvMsgBaslik));
        assertEquals(View.VISIBLE, vis(friend, R.id.imgMsg));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, friend.findViewById(R.id.imgMsg).getLayoutParams().width);
        assertEquals(View.GONE, vis(friend, R.id.groupSplit));
        assertNotEquals(R.drawable.evbetec, icon(friend, R.id.imgMsg));
    }

    @Test
    public void userMessageRowsWithStateAndImportantTitle() {
        // Nine single-entry arrays. The status icon is a full URL whose file name maps to
        // thread_hot_lock2, and "Önemli:" turns the title #DF0101 without being added to its text.
        UserMsgsAdapter u = new UserMsgsAdapter(act, a(S + "images/statusicon/thread_hot_lock.gif"), a("Kurallar"), a(S + "t5"), a("Genel"),
                a(S + "f1"), a("Bugün 10:00"), a("İlk mesaj"), a(S + "p1"), a("Önemli:"));
        View r = row(u, 0);
        assertEquals(R.drawable.thread_hot_lock2, icon(r, R.id.imgFrmCat));
        TextView title = r.findViewById(R.id.txvFrmCatTitle);
        assertEquals("Kurallar", title.getText().toString());
        assertEquals(Color.parseColor("#DF0101"), title.getCurrentTextColor());
        assertEquals(S + "t5", title.getTag());
        assertEquals("Genel", text(r, R.id.txvFrmInfo));
        assertEquals(S + "f1", r.findViewById(R.id.txvFrmInfo).getTag());
        // Here the date goes into the last-post view, and the sub-category label is INVISIBLE.
        assertEquals("Bugün 10:00", text(r, R.id.txvFrmFTLastPost));
        assertEquals("İlk mesaj", text(r, R.id.txvFrmFirstTopic));
        assertEquals(S + "p1", r.findViewById(R.id.txvFrmFirstTopic).getTag());
        assertEquals(View.INVISIBLE, vis(r, R.id.txvFrmSubCat));
    }

    @Test
    public void visitorMessageRowsWithBannedSenderAndImages() {
        // Row 0's sender is wrapped in a #585858 font tag and row 1's is a plain name. The fourth
        // array gives the txvKullanici tags.
        VmsAdapter v = new VmsAdapter(act, act, a(S + "customavatars/avatar103.gif", S + "customavatars/avatar102.gif"),
                a("<font color=\"#585858\">Ege</font>", "Deniz"), a(S + "members/103.html", S + "members/102.html"), a("ham", "ham2"),
                a("Bak <img src=\"" + S + "resim/kedi.png?boyut=orta\"> güzel", "Selam"), a("Bugün 10:00", "Dün 09:00"), a("", ""), "Ziyaretçi", a("", ""));
        View r = row(v, 0);
        TextView sender = r.findViewById(R.id.txvMsgBaslik);
        assertEquals("Ege", sender.getText().toString());
        assertEquals(S + "members/103.html", sender.getTag());
        // The sender in the #585858 font tag is drawn struck through with its tags removed; the
        // plain name of row 1 is not.
        assertTrue((sender.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Bugün 10:00", text(r, R.id.txvTarih));
        // The hour view is GONE, the fourth array entry "ham" becomes the txvKullanici tag, and
        // the avatar view is 60 wide.
        assertEquals(View.GONE, vis(r, R.id.txvSaat));
        assertEquals("ham", r.findViewById(R.id.txvKullanici).getTag());
        assertEquals(60, r.findViewById(R.id.imgMsg).getLayoutParams().width);
        ViewGroup msg = r.findViewById(R.id.lnMsg);
        assertEquals(View.VISIBLE, msg.getVisibility());
        // The query string on the image URL still lets the message split into text, ImageView and
        // text inside lnMsg.
        assertEquals(3, msg.getChildCount());
        assertEquals("Bak", ((TextView) msg.getChildAt(0)).getText().toString().trim());
        assertTrue(msg.getChildAt(1) instanceof ImageView);
        assertEquals("güzel", ((TextView) msg.getChildAt(2)).getText().toString().trim());
        TextView plain = row(v, 1).findViewById(R.id.txvMsgBaslik);
        assertEquals(0, plain.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
