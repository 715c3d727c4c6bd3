/*
 * Checks rules behind the message screens that the job tests don't reach. JSHandler is expected to
 * give each row of a parsed inbox page a day-group label, and an outbox conversation to show its
 * newest message on the member's own side. A reply's title and text should reach the recipient
 * unchanged even with ampersands, percent and plus signs and Turkish letters, and a reply the
 * forum refuses should show an error toast and add nothing to the outbox. JSHandler and XWebReq
 * should each decode an escaped entity only once.
 */
package com.evbetec.messages;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evbetec.mobil.JSHandler;
import com.evbetec.mobil.XWebReq;
import com.tht.mobil.R;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import forumstub.ForumServer.Pm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** Rules the message jobs rest on that the job tests leave out. */
public class MessageRulesTest extends MessagesBase {
    static String row(int year) {
        // One inbox row whose date cell uses the given year, with a fixed time, title and sender.
        return "<tr><td class=\"alt1\"><div><span class=\"smallfont\">05-03-" + year + "</span> <span class=\"time\">10:15</span> <a href=\"#\">Konu</a></div>"
                + "<div><div class=\"smallfont\"><span>Gönderen:</span> <span>Ege</span></div></div></td></tr>";
    }

    @Test
    public void dayGroupsNameEachHeaderAndRowsOfEveryYearAreListed() {
        // Each longer day name holds a shorter one: Pazartesi holds Pazar, Cumartesi holds Cuma.
        List<String> headers = asList("Bugün", "Dün", "Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar",
                "son Hafta", "2 Hafta önce", "3 Hafta önce", "son Ay", "Daha yaşlı");
        // Rows stamped with the current year sit under their own headers, while one extra row from
        // the previous year comes after the last header.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        StringBuilder page = new StringBuilder("<form id=\"pmform\"><table class=\"tborder\"><tr><td class=\"tcat\">Özel Mesajlar Deniz / Gelen Kutusu</td></tr>");
        for (String h : headers) page.append("<tr><td class=\"thead\">").append(h).append(" Mesajlar: 1</td></tr>").append(row(year));
        page.append(row(year - 1));
        // The 14 headers each carry one row, plus the previous year's row: 15 rows in all, parsed
        // by getPms.
        List<?> pms = new JSHandler().getPms(RuntimeEnvironment.getApplication(), Jsoup.parse(page + "</table></form>"));
        // Element 4 of getPms's result holds one label per row. The labels are capitalised ("son
        // Hafta" becomes "Son Hafta"), "Daha yaşlı" becomes "Eski", and the previous year's row is
        // also "Eski".
        assertEquals(asList("Bugün", "Dün", "Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar",
                "Son Hafta", "2 Hafta Önce", "3 Hafta Önce", "Son Ay", "Eski", "Eski"), pms.get(4));
    }

    @Test
    public void anOutboxConversationPutsTheNewestMessageOnTheOwnSide() {
        launch();
        ((Spinner) a.findViewById(R.id.spnMsgFolder)).setSelection(1);
        settle();
        // In the outbox, the newest message of the thread is the first bubble and sits at END, the
        // sender's own side.
        ListView thread = open(0).findViewById(R.id.lstConv); // "Soru", Deniz to Kaptan
        assertEquals("Merhaba, imza kuralları nerede yazıyor?", text(row(thread, 0), R.id.txvConvMsg));
        assertEquals(Gravity.END, side(row(thread, 0)));
    }

    @Test
    public void aReplyReachesTheRecipientAsWrittenWithItsTitle() {
        // Both strings mix characters that carry meaning in form encoding and HTML with non-ASCII
        // letters.
        String title = "Soru & cevap: %100 + çğış", reply = "Kurallar & SSS okundu, %100 tamam + teşekkürler";
        server.send("Ege", ME, title, "Okudun mu?");
        launch();
        Dialog d = open(0);
        ((EditText) d.findViewById(R.id.edtxMsg)).setText(reply);
        d.findViewById(R.id.btnSendMsg).performClick();
        waitMs(100);
        // The reply is read back from Ege's inbox, not from the sender's outbox.
        Pm got = server.messages("Ege", 0).get(0);
        assertEquals(asList(title, "[QUOTE=Ege]Okudun mu?[/QUOTE]" + reply), asList(got.title, got.text));
    }

    @Test
    public void aReplyTheForumRefusesShowsTheError() {
        // The sender no longer exists, so the forum refuses the reply.
        server.send("Misafir", ME, "Merhaba", "Selam Deniz."); // no such member any more
        launch();
        Dialog d = open(0);
        ((EditText) d.findViewById(R.id.edtxMsg)).setText("Selam");
        d.findViewById(R.id.btnSendMsg).performClick();
        waitMs(100);
        assertEquals("Mesaj gönderilirken hata oluştu.", ShadowToast.getTextOfLatestToast());
        // The outbox still holds only its 2 seeded messages.
        assertEquals(2, server.messages(ME, -1).size());
    }

    @Test
    public void anEscapedEntityIsDecodedOnce() {
        // "&amp;lt;" is the text "&lt;" encoded once
        String encoded = "&amp;lt;b&amp;gt; &amp; &quot;x&quot;", decoded = "&lt;b&gt; & \"x\"";
        // "&amp;lt;" must become "&lt;" and stop there, not go on to "<"; both decoders are held
        // to the same result.
        assertEquals(decoded, new JSHandler().htmlspecialcharsReverse(encoded));
        assertEquals(decoded, new XWebReq().HTMLSpecialChars(encoded));
    }
}
