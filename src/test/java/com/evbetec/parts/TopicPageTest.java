/*
 * Builds topic pages from post helpers and checks how TopicPopupHandler.loadTopicMsgs turns them
 * into TopicMsgsAdapter rows. The checks read names, colours, user details, button tags, body
 * pieces and signatures off the row views. The first test puts the adapter on a ListView inside
 * the activity and lays it out, so its rows come from the list itself, then toggles a row's
 * more-info panel. The other tests read rows through PartsBase.row. colorMatcher and EmojiMatcher
 * are checked directly, as are posts that lack parts and are either dropped or given empty tags.
 */
package com.evbetec.parts;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetec.adapters.TopicMsgsAdapter;
import com.evbetec.handlers.TopicPopupHandler;
import com.tht.mobil.R;

import org.junit.Test;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** TopicPopupHandler.loadTopicMsgs: a topic page becomes TopicMsgsAdapter rows on a ListView. */
public class TopicPageTest extends PartsBase {
    /**
     * The underscore line after which the rest of a body is taken as the signature.
     */
    static final String SIG = "__________________";

    /**
     * The name appears both in the gif file name and in the title, for example smile, wink or
     * frown.
     */
    static String smiley(String name) { // as jsoup writes a forum smiley back out
        return "<img src=\"" + S + "images/smilies/" + name + ".gif\" border=\"0\" alt=\"\" title=\"" + name + "\" class=\"inlineimg\">";
    }

    /** One post: header cells, user block (name, title, avatar, counts), body, online state and report link, buttons, thanks. */
    static String post(String heads, int id, String name, String body, String online, String buttons, String thanks) {
        // The counts follow fixed labels: Üyelik tarihi, Mesajlar, Konular and Teşekkür. The tests
        // delete one of them to make a post drop out or to leave a count empty.
        return "<div class=\"page\"><table><tr>" + heads + "</tr><tr><td class=\"alt2\"><a class=\"bigusername\" href=\"" + S + "members/" + id
                + ".html\">" + name + "</a> <span class=\"usertitle\">Moderatör</span> <img src=\"" + S + "customavatars/avatar" + id
                + ".gif\"> Üyelik tarihi 01.02.2020 Mesajlar 1.234 Konular 7 Teşekkür (Etti): 3 Teşekkür (Aldı): 9</td><td class=\"alt1\">"
                + body + "</td></tr><tr><td class=\"alt2\">" + online + " <a href=\"" + S + "report.php?p=" + id + "\">!</a></td><td class=\"alt1\">"
                + buttons + "</td></tr>" + (thanks == null ? "" : "<tr><td class=\"alt1\">" + thanks + "</td></tr>") + "</table></div>";
    }

    static String head(String date) {
        // Three thead cells, with the date in the first.
        return "<td class=\"thead\">" + date + "</td><td class=\"thead\"></td><td class=\"thead\">#</td>";
    }

    static String a(String href, String text) {
        return "<a href=\"" + S + href + "\">" + text + "</a>";
    }

    static String thanker(int id, String inner) {
        return "<a rel=\"nofollow\" href=\"" + S + "members/" + id + ".html\">" + inner + "</a>";
    }

    static int colour(TextView t) {
        // Colour of the first foreground span; this throws if the text has no such span.
        return ((Spanned) t.getText()).getSpans(0, t.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void topicPageBecomesPostRows() {
        // First post: a header with extra "Mesajı göster" text, a darkred name, a body with
        // smileys, an image and a signature, edit, reply and thanks buttons, and two thankers, the
        // second one struck.
        String page = "<html><body>" + post("<td class=\"thead\">Dün 10:20 Mesajı göster</td>", 101,
                "<span style=\"color: darkred;\">Kaptan</span>",
                "Merhaba " + smiley("smile") + " dostlar <img src=\"" + S + "resim/kedi.png\"> son" + SIG + "<br>İmza " + smiley("wink"),
                "Online", a("editpost.php?p=101", "d") + a("newreply.php?p=101", "c") + "<div id=\"post_thanks_button_101\"></div>",
                thanker(102, "<span style=\"color: green;\">Deniz</span>") + ", " + thanker(103, "<span style=\"color: blue;\"><strike>Ege</strike></span>"))
                .replace("<img src=\"" + S + "customavatars/avatar101.gif\">", "") // no avatar: the next post's stays on its own row
                + post(head("Bugün 09:00"), 103, "<strike>Ege</strike>", "Katılıyorum", "Offline", a("newreply.php?p=103", "c"), null)
                + "</body></html>";
        ListView list = new ListView(act);
        // The list is placed in the activity, then measured and laid out at 480 by 5000, so that
        // it creates both row views as its children.
        act.setContentView(list);
        // The array holds the topic URL followed by the page HTML.
        TopicMsgsAdapter adapter = new TopicPopupHandler().loadTopicMsgs(act, act, new String[]{S + "showthread.php?t=5", page}, list);

        // loadTopicMsgs sets the adapter on the given list itself and also returns it.
        assertSame(adapter, list.getAdapter());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        assertEquals(2, list.getChildCount());

        View r = list.getChildAt(0);
        TextView name = r.findViewById(R.id.txvUserName);
        assertEquals("Kaptan", name.getText().toString());
        // The span colour of "darkred" comes out as 0xFF8B0000, the value colorMatcher gives that
        // name.
        assertEquals(0xFF8B0000, colour(name));
        assertEquals(S + "members/101.html", name.getTag());
        assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("Moderatör", text(r, R.id.txvUserRank));
        // The online state is padded with two spaces on each side.
        assertEquals("  Online  ", text(r, R.id.txvUserOnlineState));
        assertEquals("01.02.2020", text(r, R.id.txvUserRegDate));
        assertEquals("1.234", text(r, R.id.txvUserMsgCount));
        assertEquals("7", text(r, R.id.txvUserTopicCount));
        assertEquals("Teşekkür (Etti): 3", text(r, R.id.txvUserThnk1));
        assertEquals("Teşekkür (Aldı): 9", text(r, R.id.txvUserThnk2));
        TextView thankers = r.findViewById(R.id.txvThankers);
        // Thankers are joined by ", ". Green keeps its colour, while the struck thanker gets
        // 0xFF505050, the same grey as a struck name.
        assertEquals("Deniz, Ege", thankers.getText().toString().trim());
        ForegroundColorSpan[] tc = ((Spanned) thankers.getText()).getSpans(0, thankers.length(), ForegroundColorSpan.class);
        assertEquals(0xFF008000, tc[0].getForegroundColor());
        assertEquals(0xFF505050, tc[1].getForegroundColor());
        // The header is cut before "Mesajı göster", which leaves a trailing space; the second
        // post's plain date has none.
        assertEquals("Dün 10:20 ", text(r, R.id.txvUserSendDate));

        // post body: text, the smiley as its code, the image (tappable), the rest; signature after the underscore line
        ViewGroup body = r.findViewById(R.id.rlUserTopic);
        // Child 1 holds the text before the image, with the smiley turned into ":)"; child 2 is
        // the image, tagged with its URL and clickable.
        assertEquals("Merhaba :) dostlar ", ((TextView) body.getChildAt(1)).getText().toString());
        assertEquals(S + "resim/kedi.png", body.getChildAt(2).getTag());
        assertTrue(body.getChildAt(2).hasOnClickListeners());
        assertEquals("son", ((TextView) body.getChildAt(3)).getText().toString());
        // The txvTopicMain tag holds the body text with the smileys and the image removed and
        // single spaces between words.
        assertEquals("Merhaba dostlar son", r.findViewById(R.id.txvTopicMain).getTag());
        ViewGroup sig = r.findViewById(R.id.rlUserTopicSig);
        // The signature's last child starts with the underscore line, and its smiley becomes ";)".
        // Whitespace is collapsed before comparing.
        assertEquals(SIG + " İmza ;)", ((TextView) sig.getChildAt(sig.getChildCount() - 1)).getText().toString().replaceAll("\\s+", " "));

        // The first post's avatar was removed, so the imgUserPic tag is empty.
        assertEquals("", r.findViewById(R.id.imgUserPic).getTag());
        assertEquals(S + "newreply.php?p=101", r.findViewById(R.id.btnReplyMsg).getTag());
        assertEquals(S + "editpost.php?p=101", r.findViewById(R.id.btnEditMsg).getTag());
        assertEquals(S + "report.php?p=101", r.findViewById(R.id.btnReportMsg).getTag());
        // The thanks button tag is the id of the post_thanks_button div.
        assertEquals("post_thanks_button_101", r.findViewById(R.id.btnThnkMsg).getTag());

        View banned = list.getChildAt(1);
        TextView bannedName = banned.findViewById(R.id.txvUserName);
        assertEquals("Ege", bannedName.getText().toString());
        // A struck name turns grey and is drawn struck through. The rank is replaced by "Forumdan
        // Uzaklaştırıldı" whatever the user title says.
        assertEquals(0xFF505050, colour(bannedName));
        assertTrue((bannedName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Forumdan Uzaklaştırıldı", text(banned, R.id.txvUserRank));
        assertEquals("  Offline  ", text(banned, R.id.txvUserOnlineState));
        assertEquals("Bugün 09:00", text(banned, R.id.txvUserSendDate));
        ImageView avatar = banned.findViewById(R.id.imgUserPic);
        assertEquals(S + "customavatars/avatar103.gif", avatar.getTag());
        // The banned user's avatar is tagged with its URL but gets no click listener.
        assertFalse(avatar.hasOnClickListeners());
        assertEquals(S + "newreply.php?p=103", banned.findViewById(R.id.btnReplyMsg).getTag());
        // With no edit link and no thanks div, the edit and thanks buttons are GONE; with no
        // thanks row, the thankers view is GONE too.
        assertEquals(View.GONE, vis(banned, R.id.btnEditMsg));
        assertEquals(View.GONE, vis(banned, R.id.btnThnkMsg));
        assertEquals(View.GONE, vis(banned, R.id.txvThankers));

        // the more-info toggle of the first row opens and closes that row's details
        View more = r.findViewById(R.id.btnMoreInfo);
        // The first click shows the details and moves the body below the user info. The second
        // click hides them, puts the body beside the user info and clears BELOW. The other row's
        // panel stays GONE.
        more.performClick();
        assertEquals(View.VISIBLE, vis(r, R.id.rlUserMoreInfo));
        assertEquals(View.GONE, vis(banned, R.id.rlUserMoreInfo));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) r.findViewById(R.id.rl1UserTopic).getLayoutParams();
        assertEquals(R.id.rlUserInfo, lp.getRules()[RelativeLayout.BELOW]);
        more.performClick();
        assertEquals(View.GONE, vis(r, R.id.rlUserMoreInfo));
        lp = (RelativeLayout.LayoutParams) r.findViewById(R.id.rl1UserTopic).getLayoutParams();
        assertEquals(R.id.rlUserInfo, lp.getRules()[RelativeLayout.RIGHT_OF]); // END_OF, resolved left to right
        assertEquals(0, lp.getRules()[RelativeLayout.BELOW]);
    }

    @Test
    public void postsInTableBodiesNameColoursAndSmileyCodes() {
        String counts = "Teşekkür (Etti): 3 Teşekkür (Aldı): 9";
        // Both thank counts are deleted, so their views keep only the labels.
        String plain = post(head("Bugün 11:00"), 102, "Deniz", "Selam", "Offline", a("newreply.php?p=102", "c"), null).replace(counts, "");
        // The Konular count is deleted, so this post lacks a label that the parser needs and is
        // dropped.
        String noTopics = post(head("Bugün 12:00"), 103, "Ege", "Eksik", "Offline", a("newreply.php?p=103", "c"), null).replace("Konular 7 ", "");
        ListView list = new ListView(act);
        TopicPopupHandler h = new TopicPopupHandler();
        // no div.page: each table body is a post; a post whose user block lacks a label is left out
        TopicMsgsAdapter adapter = h.loadTopicMsgs(act, act, new String[]{"", "<html><body>"
                + plain.substring(18, plain.length() - 6) + noTopics.substring(18, noTopics.length() - 6) + "</body></html>"}, list);
        // substring(18, length - 6) cuts off the 18-character div.page opening tag and the
        // 6-character closing "</div>", leaving bare tables. Posts are then found by table body,
        // and only the plain post remains.
        assertEquals(1, adapter.getCount());
        View r = row(adapter, 0);
        // A name with no colour of its own gets 0xFF87CEEB.
        assertEquals(0xFF87CEEB, colour((TextView) r.findViewById(R.id.txvUserName)));
        assertEquals("Teşekkür (Etti): ", text(r, R.id.txvUserThnk1));
        assertEquals("Teşekkür (Aldı): ", text(r, R.id.txvUserThnk2));

        // Named colours map to fixed hex strings, and a value that is already hex comes back
        // unchanged.
        assertEquals("#8B0000", h.colorMatcher("darkred"));
        assertEquals("#FF0000", h.colorMatcher("red"));
        assertEquals("#2F4F4F", h.colorMatcher("darkslategray"));
        assertEquals("#708090", h.colorMatcher("slategray"));
        assertEquals("#4169E1", h.colorMatcher("royalblue"));
        assertEquals("#00BFFF", h.colorMatcher("deepskyblue"));
        assertEquals("#ADD8E6", h.colorMatcher("lightblue"));
        assertEquals("#0000FF", h.colorMatcher("blue"));
        assertEquals("#abc123", h.colorMatcher("#abc123"));

        // jsoup's form, where nothing stands between the class and '>'; an unnamed smiley is dropped
        assertEquals("A:(B:)CD", h.EmojiMatcher("A" + smiley("frown") + "B" + smiley("smile") + "C" + smiley("cool") + "D"));
        // the forum's own form
        assertEquals("x:D y:trl z;)", h.EmojiMatcher("x" + smiley("biggrin").replace(">", " />") + " y"
                + smiley("troll").replace(">", " />") + " z" + smiley("wink").replace(">", " />")));
    }

    /** Online state, report, edit and reply tags, thankers (or "-" when hidden) and thank tag of a row. */
    static List<Object> parts(View r) {
        // Collects six values so that each row is compared in one assertion. A null thanks tag
        // means the row has no thanks button id.
        return asList(text(r, R.id.txvUserOnlineState), r.findViewById(R.id.btnReportMsg).getTag(), r.findViewById(R.id.btnEditMsg).getTag(),
                r.findViewById(R.id.btnReplyMsg).getTag(), vis(r, R.id.txvThankers) == View.GONE ? "-" : text(r, R.id.txvThankers).trim(),
                r.findViewById(R.id.btnThnkMsg).getTag());
    }

    @Test
    public void postsWithMissingPartsLeaveEveryOtherRowItsOwn() {
        // skipped lacks a count label; editOnly has a status image before its report link and only an edit link; bare has
        // no report link, no buttons and a body ending in the underscore line, yet its thankers; full has every part
        String thanks = "<div id=\"post_thanks_button_10", off = "Offline";
        // The header dates "1" to "4" only tell the posts apart.
        String skipped = post(head("1"), 101, "Kaptan", "Eksik", "Online", a("newreply.php?p=101", "c"), null).replace("Konular 7 ", "");
        String editOnly = post(head("2"), 103, "Ege", "Bir", "<img src=\"" + S + "images/statusicon/user_online.gif\"> " + off,
                a("editpost.php?p=103", "d") + thanks + "3\"></div>", thanker(102, "Deniz"));
        // bare has its report link removed, empty buttons, and a body ending in the underscore
        // line.
        String bare = post(head("3"), 102, "Deniz", "İki" + SIG, off, "", thanker(103, "Ege")).replace(a("report.php?p=102", "!"), "");
        String full = post(head("4"), 104, "Ege", "Üç", off, a("editpost.php?p=104", "d") + a("newreply.php?p=104", "c") + thanks + "4\"></div>",
                thanker(101, "Kaptan"));
        // skipped is dropped for its missing Konular label, so the four posts give three rows.
        TopicMsgsAdapter adapter = new TopicPopupHandler().loadTopicMsgs(act, act,
                new String[]{"", "<html><body>" + skipped + editOnly + bare + full + "</body></html>"}, new ListView(act));

        assertEquals(3, adapter.getCount());
        String o = "  Offline  ";
        // editOnly: the status image before "Offline" does not enter the online text, the report
        // and edit tags are set, and with no reply link the reply tag is "".
        assertEquals(asList(o, S + "report.php?p=103", S + "editpost.php?p=103", "", "Deniz", "post_thanks_button_103"), parts(row(adapter, 0)));
        // bare: with no report link and no buttons, those tags are "" and the thanks tag is null,
        // yet its thanker is still shown.
        assertEquals(asList(o, "", "", "", "Ege", null), parts(row(adapter, 1)));
        // full keeps all of its own tags, unaffected by the incomplete posts before it.
        assertEquals(asList(o, S + "report.php?p=104", S + "editpost.php?p=104", S + "newreply.php?p=104", "Kaptan", "post_thanks_button_104"),
                parts(row(adapter, 2)));
    }
}
