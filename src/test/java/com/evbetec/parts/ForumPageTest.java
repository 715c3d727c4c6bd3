/*
 * Checks that ForumHandler.getForum turns the HTML of a forum listing page into ForumAdapter rows.
 * The helpers build a page with a leading one-cell table followed by a table of topic rows. Each
 * test parses that page and reads the text, tags, text colour and icon resource off the views the
 * adapter returns. The tests cover title prefixes, relative links made absolute against S, state
 * icons, and rows that are dropped. A page whose topics are not in a table gives null.
 */
package com.evbetec.parts;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.evbetec.adapters.ForumAdapter;
import com.evbetec.handlers.ForumHandler;
import com.tht.mobil.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** ForumHandler.getForum: a forum listing page becomes ForumAdapter rows. */
public class ForumPageTest extends PartsBase {
    /** One topic row as the code reads it: state icon, title and sender divs, last post, answers, views. */
    static String topic(String icon, String title, String sender, String last, String answers) {
        // Six cells per row: a state icon under S, an empty alt2 cell, the title and sender divs,
        // the last-post cell, the answers, and a fixed view count of 40 that the row text later
        // shows.
        return "<tr><td class=\"alt1\"><img src=\"" + S + "images/statusicon/" + icon + "\"></td><td class=\"alt2\"></td>"
                + "<td class=\"alt1\"><div>" + title + "</div><div>" + sender + "</div></td><td class=\"alt2\">" + last
                + "</td><td class=\"alt1\">" + answers + "</td><td class=\"alt2\">40</td></tr>";
    }

    static String page(String rows) {
        // The leading one-cell table does not become a row: the first test expects a count of 2
        // for two topics.
        return "<html><body><table><tr><td class=\"alt1\">Duyurular</td></tr></table><table><tbody>" + rows + "</tbody></table></body></html>";
    }

    ForumAdapter forum(String html) {
        return new ForumHandler().getForum(html, "", act);
    }

    @Test
    public void listingPageBecomesTopicRows() {
        // The first topic has a bold "Önemli:" prefix, relative links and an onclick sender; the
        // second has only absolute links.
        ForumAdapter a = forum(page(
                topic("thread_hot.gif", "<b>Önemli:</b> <a href=\"showthread.php?t=5\" id=\"thread_title_5\">Kurallar</a>",
                        "<span onclick=\"window.location='members/101.html'\">Kaptan</span>",
                        "Bugün 12:30 yazan <a href=\"members/103.html\">Ege</a>", "5")
                + topic("thread.gif", "<a href=\"" + S + "showthread.php?t=6\" id=\"thread_title_6\">Soru</a>",
                        "<a href=\"" + S + "members/102.html\">Deniz</a>", "Dün 08:00 yazan <a href=\"" + S + "members/102.html\">Deniz</a>", "0")));

        assertEquals(2, a.getCount());
        View r = row(a, 0);
        TextView title = r.findViewById(R.id.txvFrmCatTitle);
        // The prefix and the link text are joined with one space and coloured #DF0101. The
        // relative href gets S prefixed and "#" appended, while the absolute href of row 1 keeps
        // no "#".
        assertEquals("Önemli: Kurallar", title.getText().toString());
        assertEquals(Color.parseColor("#DF0101"), title.getCurrentTextColor());
        assertEquals(S + "showthread.php?t=5#", title.getTag());
        // The sender's link is taken from the window.location inside onclick and made absolute.
        assertEquals("Kaptan", text(r, R.id.txvFrmInfo));
        assertEquals(S + "members/101.html", r.findViewById(R.id.txvFrmInfo).getTag());
        // The last-post cell is split at "yazan". The text before it, with its trailing space,
        // goes into one view; "yazan" plus the poster's name goes into another, tagged with the
        // poster's absolute link.
        assertEquals("Bugün 12:30 ", text(r, R.id.txvFrmFirstTopic));
        assertEquals("yazan Ege", text(r, R.id.txvFrmFTTime));
        assertEquals(S + "members/103.html", r.findViewById(R.id.txvFrmFTTime).getTag());
        // The answers cell (5) and the fixed view count (40) are joined with their labels.
        assertEquals("Cevaplar: 5 Görüntülenme: 40", text(r, R.id.txvFrmFTLastPost));
        // thread_hot.gif maps to the thread_hot2 drawable, and the sub-category view is hidden as
        // GONE.
        assertEquals(R.drawable.thread_hot2, icon(r, R.id.imgFrmCat));
        assertEquals(View.GONE, vis(r, R.id.txvFrmSubCat));

        View plain = row(a, 1);
        assertEquals(S + "showthread.php?t=6", plain.findViewById(R.id.txvFrmCatTitle).getTag());
        assertNotEquals(Color.parseColor("#DF0101"), ((TextView) plain.findViewById(R.id.txvFrmCatTitle)).getCurrentTextColor());
        assertEquals(S + "members/102.html", plain.findViewById(R.id.txvFrmInfo).getTag());
        // A plain thread.gif maps to thread1.
        assertEquals(R.drawable.thread1, icon(plain, R.id.imgFrmCat));
    }

    @Test
    public void rowRulesPlainLinksIconsAndAPageWithoutTable() {
        String sender = "<a href=\"" + S + "members/102.html\">Deniz</a>";
        // Four rows: a dot-hot icon, one whose last post lacks "yazan", a one-cell row, and a
        // hot-lock icon.
        ForumAdapter a = forum(page(
                topic("thread_dot_hot.gif", "<a href=\"showthread.php?t=7\">Eski</a>", sender, "Dün 08:00 yazan " + sender, "1")
                + topic("thread.gif", "<a href=\"showthread.php?t=8\">Yazansız</a>", sender, "Dün 08:00", "1")
                + "<tr><td class=\"alt1\">eksik satır</td></tr>"
                + topic("thread_hot_lock.gif", "<a href=\"showthread.php?t=9\">Kilitli</a>", sender, "Dün 09:00 yazan " + sender, "2")));

        assertEquals(2, a.getCount()); // the row without "yazan" and the short row are left out
        View r = row(a, 0);
        assertEquals("Eski", text(r, R.id.txvFrmCatTitle));
        assertEquals(S + "showthread.php?t=7", r.findViewById(R.id.txvFrmCatTitle).getTag());
        assertEquals(R.drawable.thread_dot_hot2, icon(r, R.id.imgFrmCat));
        View locked = row(a, 1);
        assertEquals("Kilitli", text(locked, R.id.txvFrmCatTitle));
        assertEquals(R.drawable.thread_hot_lock2, icon(locked, R.id.imgFrmCat));

        // A page whose only content is an alt1 div, with no topic table, gives null rather than an
        // empty adapter.
        assertNull(forum("<html><body><div class=\"alt1\">Bu forumda konu yok.</div></body></html>"));
    }

    @Test
    public void relativeStateIconGivesItsIcon() {
        String sender = "<a href=\"" + S + "members/102.html\">Deniz</a>";
        // Strips S from the icon src so that it is relative; the mapping still goes by the file
        // name.
        ForumAdapter a = forum(page(topic("thread_hot.gif", "<a href=\"showthread.php?t=7\">Sıcak</a>", sender, "Dün 08:00 yazan " + sender, "1")
                .replace(S + "images/", "images/")));
        assertEquals(R.drawable.thread_hot2, icon(row(a, 0), R.id.imgFrmCat));
    }
}
