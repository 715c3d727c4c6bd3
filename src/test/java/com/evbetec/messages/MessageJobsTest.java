/*
 * Drives MainActivity's messages tab end to end against the ForumServer that MessagesBase starts
 * before each test. It covers listing and paging the inbox and outbox, opening a conversation
 * dialog, replying with BBCode styles and a smiley, deleting through the list's action mode, and
 * copying or opening links from a bubble's options. Each test seeds server messages before
 * launch(), then acts on views, dialogs and, where the UI hides a listener or mode, reflected
 * fields. It then checks both the screen and the server's messages or request log. Each action is
 * followed by settle() or waitMs(), so background loads and the main looper finish before any
 * assertion reads the views.
 */
package com.evbetec.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tht.mobil.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import forumstub.ForumServer.Pm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The private message jobs, each through MainActivity's messages tab. */
public class MessageJobsTest extends MessagesBase {
    /**
     * Day-month-year with dashes and a 24-hour time: the forms the row and dialog text views are
     * expected to show a Pm's time in.
     */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy"), HOUR = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Reads the adapter's entries by position through toString, so the check sees every folder
     * name in adapter order rather than only the selected one.
     */
    static List<String> items(Spinner s) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) names.add(s.getItemAtPosition(i).toString());
        return names;
    }

    @Test
    public void listPagesFoldersPagePickerAndRefresh() {
        // With the twenty old messages below, this read message pushes the inbox past one page of
        // 20 rows.
        server.send("Ege", ME, "Okundu", "Tamam.").read = true;
        for (int i = 0; i < 20; i++) {
            // Dated at midnight on the first day of the current year, these sort after the newer
            // messages and fill the tail of the inbox.
            server.send("Ege", ME, "Eski " + i, "Eski mesaj.", LocalDate.now().withDayOfYear(1).atStartOfDay()).read = true;
        }
        launch();
        // Folder 0 is the inbox and folder -1, used below, is the outbox; the server's order is
        // the expected row order.
        List<Pm> inbox = server.messages(ME, 0); // 24: the newest three are read, unread and replied; the last is from last year
        Spinner folders = a.findViewById(R.id.spnMsgFolder);
        TextView page = a.findViewById(R.id.txvSayfaNum);
        assertEquals(asList("Gelen Kutusu", "Giden Kutusu"), items(folders));
        assertEquals("1", page.getText().toString());
        // Page 1 holds exactly the first 20 messages.
        assertEquals(titles(inbox.subList(0, 20)), column(R.id.txvMsgBaslik));
        for (int i = 0; i < 3; i++) {
            Pm p = inbox.get(i);
            View row = row(list(), i);
            // For each of the three newest rows, this checks the sender, date, time and day-group
            // label against the server's record.
            assertEquals(asList(p.from, p.time.format(DATE), p.time.format(HOUR), day(p)),
                    asList(text(row, R.id.txvKullanici), text(row, R.id.txvTarih), text(row, R.id.txvSaat), text(row, R.id.txvGun)));
            // Replied takes precedence over read and read over unread, so a message that is both
            // replied and read expects msg_reply6.
            int icon = p.replied ? R.drawable.msg_reply6 : p.read ? R.drawable.msg_def7 : R.drawable.msg_unread6;
            // getCreatedFromResId tells which drawable resource the ImageView was given.
            assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imgMsg)).getDrawable()).getCreatedFromResId());
        }

        // Next shows page 2, which holds the remaining 4 of 24 messages, indices 20 to 23.
        a.findViewById(R.id.btnSonraki).performClick();
        settle();
        assertEquals("2", page.getText().toString());
        assertEquals(titles(inbox.subList(20, 24)), column(R.id.txvMsgBaslik));
        a.findViewById(R.id.btnOnceki).performClick();
        settle();
        assertEquals("1", page.getText().toString());
        assertEquals(titles(inbox.subList(0, 20)), column(R.id.txvMsgBaslik));

        // Index 1 is Giden Kutusu, the outbox.
        folders.setSelection(1);
        settle();
        // After the switch the spinner's entries are reordered so that the shown folder comes
        // first.
        assertEquals(asList("Giden Kutusu", "Gelen Kutusu"), items(folders));
        assertEquals(titles(server.messages(ME, -1)), column(R.id.txvMsgBaslik));
        // In the outbox this column shows recipients rather than senders.
        assertEquals(asList("Kaptan", "Ege"), column(R.id.txvKullanici)); // the recipients

        // Pulled down: SwipeRefreshLayout calls its listener, which reloads the shown folder a second later.
        server.send(ME, "Ege", "Yeni", "Bir şey daha.");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.swiperefreshMsg), "mListener")).onRefresh();
        // The listener reloads only after a delay, so the main looper is moved a full second ahead
        // before checking that the new sent message heads the list.
        waitMs(1000);
        assertEquals(asList("Yeni", "Soru", "Proje hakkında"), column(R.id.txvMsgBaslik));

        // Tapping the page number opens the page picker dialog.
        page.performClick();
        Dialog picker = dialog();
        EditText number = picker.findViewById(R.id.edtxSetPage);
        // Zero, 250 and a non-number are each refused with the same toast and leave the page at 1,
        // while 249 below is accepted.
        for (String wrong : new String[]{"0", "250", "iki"}) {
            // The toast is reset each round, so a toast left from the previous value can't satisfy
            // the check.
            ShadowToast.reset();
            number.setText(wrong);
            picker.findViewById(R.id.btnSetPage).performClick();
            settle();
            assertEquals(wrong, "Lütfen geçerli bir sayfa numarası giriniz.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("1", page.getText().toString());
        number.setText("249");
        picker.findViewById(R.id.btnSetPage).performClick();
        settle();
        // An accepted page closes the picker and loads that page; page 249 is past every message,
        // so the list is empty.
        assertFalse(picker.isShowing());
        assertEquals("249", page.getText().toString());
        assertEquals(0, list().getCount());
    }

    @Test
    public void conversationShowsTheThreadAsBubblesAndBackClosesIt() {
        launch();
        // Index 1 of the inbox, which is also the row that open(1) taps.
        Pm p = server.messages(ME, 0).get(1); // "Proje hakkında" from Ege: quotes Deniz, ends with a wink image
        Dialog d = open(1);
        // The header views carry a leading or trailing space, and the hour view joins the day
        // group and the time.
        assertEquals(asList(" Ege", " Proje hakkında", p.time.format(DATE) + " ", day(p) + " " + p.time.format(HOUR) + " "),
                asList(text(d, R.id.txvMsgSnd), text(d, R.id.txvMsgTtl), text(d, R.id.txvMsgDt), text(d, R.id.txvMsgHr)));
        ListView thread = d.findViewById(R.id.lstConv);
        // One bubble for the quoted message and one for the reply itself.
        assertEquals(2, thread.getCount());
        assertEquals("Projeye katılmak ister misin?", text(row(thread, 0), R.id.txvConvMsg));
        // The signed-in member's own messages sit at END, the other party's at START.
        assertEquals(Gravity.END, side(row(thread, 0))); // Deniz's own
        assertEquals("Tabii, ayrıntıları gönderir misin? ;)", text(row(thread, 1), R.id.txvConvMsg));
        assertEquals(Gravity.START, side(row(thread, 1)));

        d.findViewById(R.id.btnConvBack).performClick();
        assertFalse(d.isShowing());

        // The row stays listed because nothing reloads the list, so opening it fails to load and
        // shows the error toast.
        server.pms.remove(server.messages(ME, 0).get(0).id); // deleted elsewhere, still listed here
        open(0);
        assertEquals("Hata: Mesaj yüklenemedi.", ShadowToast.getTextOfLatestToast());
    }

    /** Selects text and taps the field (down and up), then picks a style from the grid. */
    static void style(EditText field, int start, int end, int choice) {
        // The selection marks the text that the chosen style will wrap.
        field.setSelection(start, end);
        // A down then up touch at (1,1) on the field, with text selected, opens the style grid.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            field.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        settle();
        // Grid positions as used here: 0 is bold and 11 is red.
        tap(dialog().findViewById(R.id.gridStyles), choice);
    }

    @Test
    public void replyPostsStyledTextWithASmileyAndShowsItInTheOutbox() {
        launch();
        Dialog d = open(1); // "Proje hakkında" from Ege
        EditText field = d.findViewById(R.id.edtxMsg);
        View send = d.findViewById(R.id.btnSendMsg);
        // A single character is refused, and server.log shows that no insertpm request went out.
        field.setText("a");
        send.performClick();
        settle();
        assertEquals("Lütfen geçerli bir mesaj giriniz.", ShadowToast.getTextOfLatestToast());
        assertFalse(server.log.toString().contains("insertpm"));

        field.setText("Merhaba Ege");
        // Characters 0 to 7 are "Merhaba"; the [B] and [/B] tags add 7 characters, so "Ege" moves
        // from 8–11 to 15–18, the range styled next.
        style(field, 0, 7, 0); // bold
        assertEquals("[B]Merhaba[/B] Ege", field.getText().toString());
        style(field, 15, 18, 11); // red
        // The smiley button reuses the gridStyles grid; its position 0 is the wink, which lands as
        // ";)" after [/COLOR].
        d.findViewById(R.id.btnSmiley).performClick();
        settle();
        tap(dialog().findViewById(R.id.gridStyles), 0); // the wink
        String typed = "[B]Merhaba[/B] [COLOR=\"red\"]Ege[/COLOR];)";
        assertEquals(typed, field.getText().toString());

        send.performClick();
        // Sending runs in the background, so the looper is advanced before the toast and the
        // dialog are checked.
        waitMs(100);
        assertEquals("Özel mesajınız gönderildi.", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        Pm sent = server.messages(ME, -1).get(0);
        assertEquals(asList("Ege", "Proje hakkında"), asList(sent.to, sent.title));
        // The posted text quotes the whole thread as nested QUOTE blocks, the outer one by Ege,
        // and then appends what was typed.
        assertEquals("[QUOTE=Ege][QUOTE=Deniz]Projeye katılmak ister misin?[/QUOTE]\nTabii, ayrıntıları gönderir misin? ;)[/QUOTE]" + typed, sent.text);
        ((Spinner) a.findViewById(R.id.spnMsgFolder)).setSelection(1);
        settle();
        assertEquals(titles(server.messages(ME, -1)), column(R.id.txvMsgBaslik));
        // The reply to Ege now heads the outbox, ahead of the two earlier sent messages.
        assertEquals(asList("Ege", "Kaptan", "Ege"), column(R.id.txvKullanici));
    }

    void menu(int item) {
        // The list keeps its choice action mode in AbsListView's field mChoiceActionMode, read
        // here by reflection; performIdentifierAction runs a menu item as if it were tapped.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    @Test
    public void deleteRemovesTheSelectedMessageThenAll() {
        // A newer message is added, so the welcome message moves to index 1.
        server.send("Ege", ME, "Selam", "Selam Deniz!");
        launch();
        Pm welcome = server.messages(ME, 0).get(1);
        // Checking a row starts the list's choice action mode, which holds the delete and
        // selectall items.
        list().setItemChecked(1, true); // starts the action mode
        menu(R.id.delete);
        assertNull(server.pm(welcome.id));
        // Before deleting, the app fetched the message's showpm page, as server.log shows.
        assertTrue(server.log.toString().contains("do=showpm&pmid=" + welcome.id)); // its page, for a fresh token
        assertEquals(asList("Selam", "Proje hakkında", "Yılbaşı"), column(R.id.txvMsgBaslik));

        server.pms.remove(server.messages(ME, 0).get(0).id); // deleted elsewhere, still listed here
        list().setItemChecked(0, true);
        menu(R.id.delete);
        // Deleting a message the server no longer has shows the error toast, yet the list still
        // loses that row.
        assertEquals("Mesaj silinirken hata oluştu.", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Proje hakkında", "Yılbaşı"), column(R.id.txvMsgBaslik));

        list().setItemChecked(0, true);
        // selectall checks every row, so the following delete empties the inbox.
        menu(R.id.selectall);
        menu(R.id.delete);
        assertTrue(server.messages(ME, 0).isEmpty());
        assertEquals(0, list().getCount());
    }

    static void option(int i) {
        // Clicks item i of the most recent AlertDialog, a bubble's or a link's options list, and
        // lets the result settle.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(i);
        settle();
    }

    String clip() {
        // The text of the first item of the primary clip, where the copy options put their text.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void bubbleOptionsCopyTheTappedMessageAndListItsLinks() {
        String link = "https://www.evbetec.org/kurallar.html", shorter = "https://www.evbetec.org/kurallar";
        // In the smiley template, the first %s and %1$s both take the smiley name, and the last %s
        // takes the next argument, the id.
        String smiley = "<img src=\"images/smilies/%s.gif\" border=\"0\" alt=\"\" title=\"%1$s\" smilieid=\"%s\" class=\"inlineimg\" />";
        // Nested quotes give three bubbles: Ege's innermost text with two smilies, Deniz's
        // question, then Ege's reply with two URL tags.
        server.send("Ege", ME, "Kurallar", "[QUOTE=Deniz][QUOTE=Ege]Gelirim " + String.format(smiley, "biggrin", 2) + " çadırı ben getiririm "
                + String.format(smiley, "cool", 4) + "[/QUOTE]\nHangi kuralları?[/QUOTE]\nŞunlar: [URL=\"" + link + "\"]kurallar[/URL], [URL=\"" + shorter + "\"]özet[/URL]");
        launch();
        ListView thread = open(0).findViewById(R.id.lstConv);
        assertEquals(3, thread.getCount());
        // Copying a bubble, option 0, copies exactly the text that the bubble shows.
        for (int i = 0; i < 2; i++) { // the first bubbles, with smiley codes, then one's own; the last one was drawn after them
            tap(thread, i);
            option(0); // Mesajı Kopyala
            assertEquals(text(row(thread, i), R.id.txvConvMsg), clip());
        }
        // The img tags are shown as smiley codes (biggrin as :D, cool as :cool:), and the clip
        // still holds the second bubble from the loop's last copy.
        assertEquals(asList("Gelirim :D çadırı ben getiririm :cool:", "Hangi kuralları?"), asList(text(row(thread, 0), R.id.txvConvMsg), clip()));
        // row() draws the rows in order, yet adapter item 0 stays the first message.
        assertTrue(thread.getItemAtPosition(0).toString().contains("Gelirim")); // the first message, not the one drawn last

        tap(thread, 2);
        // The links option lists each URL tag's target in the order it appears in the text.
        option(1); // Mesajdaki Linkleri Göster
        ListView links = dialog().findViewById(R.id.lstTmpPicker);
        assertEquals(asList(link, shorter), asList(links.getItemAtPosition(0), links.getItemAtPosition(1)));
        tap(links, 0);
        option(0); // Kopyala
        assertEquals(link, clip());
        tap(links, 0);
        option(1); // Linki Aç
        // Opening a link starts an ACTION_VIEW intent whose data is the link itself.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, link), asList(view.getAction(), view.getDataString()));
    }
}
