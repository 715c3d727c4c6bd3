/*
 * Drives the chat tab end to end under Robolectric. Each test starts the forum server, empties the
 * in-memory chat node, stores a session for one member, launches MainActivity, selects tab 1 and
 * lets the app settle. It then reads the ListView rows, the adapter's ChatMessage items and the
 * option dialogs. The helpers lay out the list so its child views exist, tap a row to read the
 * options offered, and pick an option by its label text. Results are checked on screen, on the
 * clipboard, through started intents and in the server's record of infractions.
 */
package com.evbetec.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetec.StartApp;
import com.evbetec.fragments.ChatFragment;
import com.evbetec.mobil.ChatMessage;
import com.evbetec.mobil.MainActivity;
import com.evbetec.mobil.XWebReq;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.tht.mobil.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import forumstub.ForumServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab's jobs, run through MainActivity with the forum and Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Option labels exactly as the row dialogs show them. The choose helper finds an option by its
     * index among the dialog items, so a changed label in the app makes that lookup fail.
     */
    static final String PROFILE = "Üye Profiline Git", BAN = "Üyeyi Uzaklaştır", EDIT = "Mesajı Düzenle",
            DELETE = "Mesajı Sil", COPY = "Mesajı Kopyala", LINKS = "Mesajdaki Linkleri Göster";

    private ForumServer server;
    /**
     * The chat node the app reads. The tests push rows straight into it through seed.
     */
    private DatabaseReference chat;

    @Before
    public void setUp() {
        // Each test gets a server started before the app makes any request, and tearDown stops it
        // afterwards.
        server = StartApp.startHost();
        chat = FirebaseDatabase.getInstance().getReference("messages1");
        // Without this, rows pushed by an earlier test would show up here and shift every row
        // index the assertions use.
        chat.setValue(null); // the in-memory database lives as long as the JVM
        // The chat is marked open, so selecting tab 1 shows ChatFragment instead of the
        // closed-chat toast.
        StartApp.openChat(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a fresh session for the named member into the session table before launch, so
     * MainActivity signs in from the stored session without the form. It then selects the chat tab
     * and settles, so the status callbacks and the list load have run before it returns.
     */
    private MainActivity chatAs(String name) {
        new XWebReq().updateDBTable(RuntimeEnvironment.getApplication(), server.newSession(name));
        MainActivity a = StartApp.launch();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        StartApp.settle();
        return a;
    }

    private void seed(String user, String msg, boolean deleted) {
        // Each push adds a new child, so rows appear in push order. The link is the sender's
        // profile link from the server, and every seeded row carries the same fixed time.
        chat.push().setValue(new ChatMessage(user, server.member(user).link(), msg, "01.01.2025 10:00", deleted, false));
    }

    /**
     * A ListView creates child views only on layout, so the list is measured and laid out at 480
     * by 4000 pixels on every call. That height is ample for the few seeded rows to all become
     * children, which row and getChildCount rely on.
     */
    private static ListView list(MainActivity a) {
        ListView l = a.findViewById(R.id.lstMsgs);
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 4000);
        return l;
    }

    private static View row(MainActivity a, int i) {
        ListView l = list(a);
        // Fails with the index in its message when fewer rows were laid out than the test expects.
        assertTrue("row " + i, i < l.getChildCount());
        return l.getChildAt(i);
    }

    private static ChatMessage item(MainActivity a, int i) {
        // Reads the adapter's item rather than a view, so it sees stored fields such as the full
        // edit history and the deleted and banned flags that the row does not show.
        return (ChatMessage) list(a).getAdapter().getItem(i);
    }

    /** The views of a row's bubble (llTxvConvMsg): its TextViews and images. */
    private static List<View> bubble(View row) {
        ViewGroup g = row.findViewById(R.id.llTxvConvMsg);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) views.add(g.getChildAt(i));
        return views;
    }

    private static String text(View row) {
        StringBuilder b = new StringBuilder();
        // Joins only the TextViews, in child order, and skips images. A message holding an image
        // link therefore reads as the words around the image.
        for (View v : bubble(row)) if (v instanceof TextView) b.append(((TextView) v).getText());
        return b.toString();
    }

    private static boolean onRight(View row) {
        int g = ((LinearLayout) row.findViewById(R.id.lytConv_parent)).getGravity();
        // Own messages sit on the right, shown by END in the parent's relative horizontal gravity.
        // The mask drops the vertical bits, so a combined gravity with CENTER_VERTICAL still
        // counts as right.
        return (g & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    /** Taps row i and returns the options the app offers. */
    private static List<String> options(MainActivity a, int i) {
        // A tap makes the app build an AlertDialog, and its items are read in the order the app
        // offers them.
        shadowOf(list(a)).performItemClick(i);
        List<String> items = new ArrayList<>();
        for (CharSequence s : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) items.add(s.toString());
        return items;
    }

    private static void choose(String option) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The index is looked up from the dialog's own items, so it follows whichever options the
        // app offered for that row. settle then runs the work the choice started.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(option));
        StartApp.settle();
    }

    private static String clipboard(MainActivity a) {
        // Reads the first item of the primary clip, which holds whatever the app copied last.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void listShowsMessagesInOrderAndPullReloads() {
        // Four rows in push order: another member's message, the viewer's own, a deleted one, and
        // one that mixes a plain link with an image link.
        seed("Ege", "ilk", false);
        seed("Deniz", "benim", false);
        seed("Ege", "eski", true);
        seed("Ege", "bak https://y.org/b ve https://x.org/a.png", false);
        MainActivity a = chatAs("Deniz");

        assertEquals(4, list(a).getChildCount());
        assertEquals("ilk", text(row(a, 0)));
        assertFalse(onRight(row(a, 0)));
        assertEquals("benim", text(row(a, 1)));
        assertTrue(onRight(row(a, 1)));
        // A deleted row shows a fixed notice and the sender's name in place of its text.
        assertEquals("Mesaj silindi.\nEge", text(row(a, 2)));
        // The image link is not part of the text, so the TextViews hold only the words before it.
        assertEquals("bak https://y.org/b ve ", text(row(a, 3)));
        // the link is a tappable span that opens the browser
        TextView linkText = (TextView) bubble(row(a, 3)).stream()
                .filter(v -> v instanceof TextView && ((TextView) v).getText().toString().contains("https://y.org/b")).findFirst().get();
        Spanned spanned = (Spanned) linkText.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Exactly one span is found, because the image link gets no span and only the plain link
        // does.
        assertEquals(1, spans.length);
        assertEquals("https://y.org/b", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        // onClick is called directly in place of a touch, and the intent it starts is then read
        // from the shadow activity.
        spans[0].onClick(linkText);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://y.org/b", view.getDataString());
        // the image link is an image, loaded (by Glide, on its own threads) through the proxy
        View image = bubble(row(a, 3)).stream().filter(v -> v instanceof ImageView).findFirst().get();
        // The image view's tag holds the address it loads: the proxy prefix followed by the URL
        // from the message.
        assertEquals("https://203.0.113.5:443/https://x.org/a.png", image.getTag());

        // pull to refresh: after a second the list is emptied and read again
        ListView l = a.findViewById(R.id.lstMsgs);
        Object before = l.getAdapter();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefreshChat);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field and
        // called directly, which starts a refresh without a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Moving the main looper's clock by one second runs the delayed reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A new adapter object shows the list was rebuilt rather than only notified, and the same
        // four rows are read again.
        assertNotSame(before, l.getAdapter());
        assertEquals(4, l.getAdapter().getCount());
        // Once reloaded, the loading bar is hidden and the disclaimer is visible.
        assertEquals(View.GONE, a.findViewById(R.id.pgbChatLoad).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txvChatDisclaimer).getVisibility());
    }

    @Test
    public void anEmptyChatLoadsAndSendPushesValidMessagesWithTildesReplaced() {
        MainActivity a = chatAs("Deniz");
        assertEquals(0, list(a).getAdapter().getCount()); // an empty chat is loaded: an empty list, the bar gone
        assertEquals(View.GONE, a.findViewById(R.id.pgbChatLoad).getVisibility());
        EditText input = a.findViewById(R.id.edtxMsg);
        // Three sends: an empty text, a text with a banned word, and a text with tildes. The field
        // is cleared after each one, but only the last reaches the chat, as the single row below
        // shows.
        for (String m : new String[]{"", "bu bir porno sitesi", "a~b~c"}) {
            input.setText(m);
            a.findViewById(R.id.btnSendMsg).performClick();
            StartApp.settle();
            assertEquals("", input.getText().toString());
        }
        assertEquals(1, list(a).getChildCount());
        // Tildes become hyphens, since the stored message uses the tilde to join its edit history,
        // as the edit test shows.
        assertEquals("a-b-c", item(a, 0).getMsg());
        // The url field is the sender's own profile link.
        assertEquals(server.member("Deniz").link(), item(a, 0).getUrl());
        assertEquals("a-b-c", text(row(a, 0)));
        assertTrue(onRight(row(a, 0)));
    }

    @Test
    public void ownMessageIsEditedThreeTimesAndDeleted() {
        seed("Deniz", "ilk", false);
        seed("Deniz", "ikinci", false);
        MainActivity a = chatAs("Deniz");
        // Three edit rounds, each dialog starting from the latest stored version.
        for (int i = 1; i <= 3; i++) {
            // Own messages offer edit, delete, copy and links, with no profile or ban.
            assertEquals(Arrays.asList(EDIT, DELETE, COPY, LINKS), options(a, 0));
            choose(EDIT);
            Dialog d = ShadowDialog.getLatestDialog();
            EditText edit = d.findViewById(R.id.edtxRRMsg);
            // Round 1 shows the original text. Later rounds show the previous edit with its tilde
            // already turned into a hyphen.
            assertEquals(i == 1 ? "ilk" : "yeni-" + (i - 1), edit.getText().toString());
            if (i == 1) { // a banned word is refused: the field is emptied, the dialog stays
                edit.setText("porno");
                d.findViewById(R.id.btnRReplyMsg).performClick();
                assertEquals("", edit.getText().toString());
                assertTrue(d.isShowing());
            }
            edit.setText("yeni~" + i);
            d.findViewById(R.id.btnRReplyMsg).performClick();
            StartApp.settle();
            assertFalse(d.isShowing());
        }
        // The stored message keeps every version joined by tildes, while the row shows only the
        // last one.
        assertEquals("ilk~yeni-1~yeni-2~yeni-3", item(a, 0).getMsg());
        assertEquals("yeni-3", text(row(a, 0)));
        // An edited row's date text ends with a tilde as its marker.
        assertTrue(((TextView) row(a, 0).findViewById(R.id.txvConvDate)).getText().toString().endsWith("~"));
        // After three edits the edit option is gone, so a message can be edited at most three
        // times here.
        assertEquals(Arrays.asList(DELETE, COPY, LINKS), options(a, 0));
        choose(COPY); // the text that the row shows, not its history
        assertEquals("yeni-3", clipboard(a));

        // Deleting the second message flags it in place rather than removing it. Afterwards only
        // the profile option remains, even for its own sender.
        options(a, 1);
        choose(DELETE);
        assertTrue(item(a, 1).getDeleted());
        assertEquals("Mesaj silindi.\nDeniz", text(row(a, 1)));
        assertEquals(Arrays.asList(PROFILE), options(a, 1));
    }

    @Test
    public void othersMessageIsCopiedItsLinksListedAndItsSenderShown() {
        seed("Ege", "bak https://y.org/b ve https://z.org/c, https://y.org/b", false);
        MainActivity a = chatAs("Deniz");
        assertEquals("bak https://y.org/b ve https://z.org/c, https://y.org/b", text(row(a, 0)).trim()); // a repeated link is linked once
        // Another member's message offers profile, copy and links, with no edit, delete or ban.
        assertEquals(Arrays.asList(PROFILE, COPY, LINKS), options(a, 0));
        choose(COPY);
        assertEquals("bak https://y.org/b ve https://z.org/c, https://y.org/b", clipboard(a));
        assertEquals("Kopyalandı.", ShadowToast.getTextOfLatestToast());

        options(a, 0);
        choose(LINKS);
        ListView links = ShadowDialog.getLatestDialog().findViewById(R.id.lstTmpPicker);
        // Three links, one of them repeated, give two entries in order of first appearance.
        assertEquals(2, links.getAdapter().getCount());
        assertEquals("https://z.org/c", links.getAdapter().getItem(1));
        // measure with 0 in both directions is unspecified sizing, and the layout that follows
        // gives the list children for performItemClick.
        links.measure(0, 0);
        links.layout(0, 0, 480, 800);
        shadowOf(links).performItemClick(0);
        // Each tapped link opens a second dialog whose choices are again picked by label.
        choose("Kopyala");
        assertEquals("https://y.org/b", clipboard(a));
        shadowOf(links).performItemClick(1);
        choose("Linki Aç");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://z.org/c", view.getDataString());

        options(a, 0);
        choose(PROFILE);
        // The profile option opens ProfileFragment, which fills the name from the sender's member
        // page.
        assertEquals("Ege", ((TextView) a.findViewById(R.id.txvProfileName)).getText().toString());
    }

    @Test
    public void moderatorBansMemberWhoseInputIsThenHidden() {
        seed("Deniz", "selam", false);
        // The moderator's extras carry the colour that the chat checks before offering a ban.
        MainActivity mod = chatAs("Kaptan");
        // A moderator also gets ban and delete on other members' messages.
        assertEquals(Arrays.asList(PROFILE, BAN, DELETE, COPY, LINKS), options(mod, 0));
        choose(BAN);
        // the ban's spinner animates without end: with frames paused, they come only as the clock moves
        ShadowChoreographer.setPaused(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three rounds of settling, each followed by one second of clock, give the ban's
        // asynchronous work time to finish while frames stay paused.
        for (int i = 0; i < 3; i++) {
            StartApp.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the frame already asked for
        // The server recorded the infraction against the member's numeric id, issued by the
        // moderator.
        assertEquals(String.valueOf(ForumServer.MEMBER_ID), server.lastInfraction().get("u"));
        assertEquals("Kaptan", server.lastInfraction().get("by"));
        assertTrue(server.isBanned(ForumServer.MEMBER_ID));
        // The chat row itself is now flagged as banned.
        assertTrue(item(mod, 0).getBanned());
        assertEquals("Üye uzaklaştırıldı.", ShadowToast.getTextOfLatestToast());

        // The banned member signs in afresh, and the input and send button are INVISIBLE, so the
        // layout keeps their space.
        MainActivity member = chatAs("Deniz");
        assertEquals(View.INVISIBLE, member.findViewById(R.id.edtxMsg).getVisibility());
        assertEquals(View.INVISIBLE, member.findViewById(R.id.btnSendMsg).getVisibility());
    }

    @Test
    public void chatTabFollowsTheChatStatus() {
        MainActivity a = chatAs("Deniz");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChatFragment);
        // Closing the chat in the database reaches the listener that getStatus left in place,
        // which shows the closed toast and empties the content area.
        StartApp.openChat(false);
        StartApp.settle();
        assertEquals("Sohbet şu an kapalı.", ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.content));
        StartApp.openChat(true);
        StartApp.settle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChatFragment);
        // no status at all is closed too
        FirebaseDatabase.getInstance().getReference("chatStatus1").setValue(null);
        StartApp.settle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /** Bans the sender of row i; the ban's spinner animates without end, so frames are paused meanwhile. */
    private static void ban(MainActivity mod, int i) {
        options(mod, i);
        choose(BAN);
        ShadowChoreographer.setPaused(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settleFrames();
        ShadowChoreographer.setPaused(false);
        // The frame asked for while frames were paused runs now that they are resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aBanPostsTheWholeProfileLinkAndAPageWithoutTokenBansNoOne() {
        // A profile link with extra query parameters, which the ban must post whole, query
        // included.
        String link = server.member("Deniz").link() + "?tab=aboutme&page=2";
        chat.push().setValue(new ChatMessage("Deniz", link, "selam", "01.01.2025 10:00", false, false));
        seed("Ege", "merhaba", false);
        MainActivity mod = chatAs("Kaptan");
        ban(mod, 0);
        assertEquals(link, server.lastInfraction().get("url"));
        assertEquals(String.valueOf(ForumServer.MEMBER_ID), server.lastInfraction().get("u"));

        server.sessions.clear(); // an expired session: the profile page comes without a token
        ban(mod, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the spinner
        // Still only the first infraction: without a token no ban is posted, and row 1 stays
        // unflagged.
        assertEquals(1, server.infractions.size());
        assertFalse(item(mod, 1).getBanned());
    }

    @Test
    public void aLinkInsideAnEarlierLinkIsListedToo() {
        // The second link is a prefix of the first, yet it is listed as its own entry at index 1
        // rather than dropped as already seen.
        seed("Ege", "bak https://y.org/b/c ve https://y.org/b", false);
        MainActivity a = chatAs("Deniz");
        options(a, 0);
        choose(LINKS);
        ListView links = ShadowDialog.getLatestDialog().findViewById(R.id.lstTmpPicker);
        assertEquals("https://y.org/b", links.getAdapter().getItem(1));
    }

    @Test
    public void aLeftChatTabNoLongerFillsItsList() {
        MainActivity a = chatAs("Deniz");
        // Keeps the old list view and its adapter. After switching to tab 0, a new chat message
        // must leave that adapter in place, so the left fragment's listener no longer feeds the
        // list.
        ListView old = a.findViewById(R.id.lstMsgs);
        Object shown = old.getAdapter();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
        StartApp.settle();
        seed("Ege", "selam", false);
        StartApp.settle();
        assertSame(shown, old.getAdapter());
    }
}
