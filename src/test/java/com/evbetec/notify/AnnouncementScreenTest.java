/*
 * Tests AnnouncementActivity opened the way an announcement notification opens it. NotifyBase's
 * runService posts the notifications, and the setup builds the activity from the intent of
 * notification 1, settles, and lays the list out tall enough that every row is a child. Tests then
 * read rows by child index and check the feed listing, the cutting of long posts with a more mark,
 * expansion on tap, pull-to-refresh through the layout's hidden listener, long-press options for
 * links and copying, and the toast when the feed can't be reached. After any reload layOut must
 * run again, since getChildAt only sees rows that were laid out.
 */
package com.evbetec.notify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetec.StartApp;
import com.evbetec.adapters.AnnouncementAdapter;
import com.evbetec.mobil.AnnouncementActivity;
import com.tht.mobil.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import forumstub.ForumServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementScreenTest extends NotifyBase {
    /**
     * Both are set afresh in openFromNotification before each test.
     */
    AnnouncementActivity screen;
    ListView list;

    /** Opens the screen from an announcement notification's tap, as the notification does. */
    @Before
    public void openFromNotification() {
        // runService posts the notifications, and opens(posted(1)) takes the intent that
        // notification 1 would start.
        runService();
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(AnnouncementActivity.class, opens(posted(1))).setup().get();
        StartApp.settle();
        list = screen.findViewById(R.id.lstAnn);
        layOut();
    }

    void layOut() {
        // A 480 by 4000 pixel exact size fits every row, so getChildAt(i) is row i of the adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    String text(int row, int id) {
        // Reads a text view of a laid-out row; it is only valid after layOut.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    int moreMark(int row) {
        // The more mark is VISIBLE when a post's text is cut and GONE when it is shown whole.
        return list.getChildAt(row).findViewById(R.id.txvAnnMore).getVisibility();
    }

    @Test
    public void listsTheFeedShowsAWholePostOnTapRefreshesAndClosesOnUp() {
        // Opening the screen from the notification is expected to leave no notification posted.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(3, list.getChildCount());
        ForumServer.Post summer = server.news.get(1);
        assertEquals("Yaz etkinliği", text(1, R.id.txvAnnTitle));
        assertEquals(summer.time, text(1, R.id.txvAnnTime));
        // The long post is cut and ends with " ..." while its mark shows; the short post below is
        // shown whole with no mark.
        assertTrue(text(1, R.id.txvAnnText).endsWith(" ..."));
        assertEquals(View.VISIBLE, moreMark(1));
        assertEquals("Sunucular pazar gecesi kısa bir süre bakımda olacak.", text(2, R.id.txvAnnText));
        assertEquals(View.GONE, moreMark(2));

        // A tap shows the whole post and hides its mark.
        shadowOf(list).performItemClick(1);
        assertTrue(text(1, R.id.txvAnnText).endsWith("Ayrıntılar: etkinlik sayfası."));
        assertEquals(View.GONE, moreMark(1));

        // 201 characters: just over the limit
        server.news.add(new ForumServer.Post("Yeni bölüm", summer.time, "a".repeat(201), "https://news.example/p/y.html"));
        // The refresh reloads the feed, so the list is laid out again before the new fourth row is
        // read.
        pullToRefresh();
        layOut();
        assertEquals(4, list.getChildCount());
        assertEquals("Yeni bölüm", text(3, R.id.txvAnnTitle));
        // 201 characters are cut to the first 200 with " ..." added.
        assertEquals("a".repeat(200) + " ...", text(3, R.id.txvAnnText));
        assertEquals(View.VISIBLE, moreMark(3));

        // The Up button finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /** The pull gesture's end (an animation Robolectric doesn't draw) calls the screen's refresh listener. */
    void pullToRefresh() {
        SwipeRefreshLayout swp = screen.findViewById(R.id.swiperefreshAnn);
        try {
            // The listener is read by reflection from SwipeRefreshLayout's mListener field, and a
            // missing field fails the test as an AssertionError.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swp)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The reload comes later on the main looper, so the looper is moved a second ahead before
        // settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
    }

    @Test
    public void longPressOffersTheLinksOutsideTheFeedSiteAndCopy() {
        ClipboardManager clip = (ClipboardManager) screen.getSystemService(ClipboardManager.class);
        // A long press on a row offers two options: showing links and copying.
        list.getChildAt(0).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Linkleri Göster", "Kopyala"}, shadowOf(options).getItems());
        shadowOf(options).clickOnItem(0);
        ListView links = ShadowDialog.getLatestDialog().findViewById(R.id.lstTmpPicker);
        // Builds the picker's rows so that its adapter can be read.
        shadowOf(links).populateItems();
        assertEquals(1, links.getAdapter().getCount());
        String rules = ForumServer.SITE + "kurallar.html";
        // Only one link is listed, the rules page under ForumServer.SITE.
        assertEquals(rules, links.getAdapter().getItem(0));

        // Tapping a link offers copying it or opening it.
        shadowOf(links).performItemClick(0);
        AlertDialog linkOptions = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Kopyala", "Linki Aç"}, shadowOf(linkOptions).getItems());
        shadowOf(linkOptions).clickOnItem(0);
        assertEquals(rules, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a confirmation toast.
        assertEquals("Kopyalandı.", ShadowToast.getTextOfLatestToast());
        shadowOf(links).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(rules, browse.getDataString());

        list.getChildAt(0).performLongClick();
        // Option 1 of the row's own menu copies the post's text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Yeni kurallar, ayrıntılar.", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aLongPressThenLiftLeavesTheRowCut() {
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        // A raw down touch at the row's vertical middle is held past the tap and long-press
        // timeouts, which opens the options dialog.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The lift after a long press must not count as a tap, so the row stays cut with its mark
        // showing.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(View.VISIBLE, moreMark(1));
    }

    @Test
    public void postLinksNestedLinksAndAFailedLoad() {
        // getMoreLink(0) returns the first post's own link.
        assertEquals(server.news.get(0).link, ((AnnouncementAdapter) list.getAdapter()).getMoreLink(0));
        String site = "https://www.example.org/etkinlik";
        // The new post holds two anchors, the second pointing to the base of the first; the picker
        // lists both in text order, so item 1 is the base URL.
        server.news.add(0, new ForumServer.Post("Etkinlikler", "01.01.2026", "<a href=\"" + site + "/yaz\">yaz</a>, <a href=\"" + site + "\">hepsi</a>", "https://news.example/p/e.html"));
        pullToRefresh();
        layOut();
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ListView links = ShadowDialog.getLatestDialog().findViewById(R.id.lstTmpPicker);
        assertEquals(site, links.getAdapter().getItem(1));

        // With the server stopped the refresh can't load the feed and shows the error toast.
        server.stop(); // the feed can't be reached
        pullToRefresh();
        assertEquals("Duyurular yüklenemedi.", ShadowToast.getTextOfLatestToast());
    }
}
