/*
 * Checks what AppService does on a run through NotifyBase's runService. Signed in, it should post
 * a summary of unread counts whose tap opens MainActivity; signed out, it should post none and
 * stop itself; announcements should be posted as their own notifications on a day's first run or
 * when their count changes. The tests also cover the connectivity receiver restarting or stopping
 * the service, runs leaving no cursor from getDbInfo or getDBTable unclosed, and the announcement
 * table's upgrade clearing the stored value. updateDbInfo takes a "day|count" string as passed
 * here, and posted(0) is the summary while posted(1) onward are announcements.
 */
package com.evbetec.notify;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evbetec.handlers.SqlAnnDbHandler;
import com.evbetec.mobil.AnnouncementActivity;
import com.evbetec.mobil.AppService;
import com.evbetec.mobil.MainActivity;
import com.evbetec.mobil.XWebReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

import forumstub.ForumServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends NotifyBase {

    @Test
    public void signedInServicePostsTheUnreadSummaryThatOpensMainActivity() {
        // A stored session signs Deniz in for the run.
        new XWebReq().updateDBTable(app, server.newSession("Deniz"));
        // 1 unread message, 1 visitor message, no friend request, 104 mentions: a three-digit total
        server.member("Deniz").mentions = 104;
        runService();
        Notification n = posted(0);
        assertEquals("106 yeni bildirimiz var.", extra(n, Notification.EXTRA_TEXT));
        assertEquals("Özel Mesajlar: 1 \nZiyaretçi Mesajları: 1 \nSizden Bahsedenler: 104 \n",
                extra(n, Notification.EXTRA_BIG_TEXT));
        // The summary's tap intent opens MainActivity with the extra "notification".
        Intent open = opens(n);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notification", open.getStringExtra("extra"));
    }

    @Test
    public void signedOutServicePostsNoSummaryAndStopsItself() {
        runService();
        // No session is stored, so nothing is posted as notification 0.
        assertNull(posted(0));
        assertEquals(AppService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void netWatcherRestartsTheServiceOnConnectAndStopsItOnDisconnect() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network: the receiver is expected to stop and then start the service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // sent to whoever the manifest registered for it
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // No active network at all is handled like a disconnect.
        shadowOf(cm).setActiveNetworkInfo(null); // no network at all
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void announcementsArePostedOnADaysFirstRunAndWhenTheirCountChanges() {
        runService();
        // A first run with no stored day posts each announcement.
        assertEquals("Mobil uygulama güncellendi", extra(posted(1), Notification.EXTRA_TITLE));
        assertEquals("Yeni sürüm: indir.", extra(posted(1), Notification.EXTRA_TEXT));
        assertEquals("Bakım çalışması", extra(posted(2), Notification.EXTRA_TITLE));
        assertEquals(AnnouncementActivity.class.getName(), opens(posted(1)).getComponent().getClassName());

        nm.cancelAll();
        // The same day and count as the stored value post nothing.
        runService(); // same day, same count
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // The count rises from 2 to 3, and all three announcements are posted, not only the new
        // one.
        server.announcements.add(new ForumServer.Post("Yeni bölüm", "01.01.2026", "Oyun bölümü açıldı.", "https://announcements.example/p/y.html"));
        runService();
        assertEquals(3, shadowOf(nm).getAllNotifications().size());
        assertEquals("Yeni bölüm", extra(posted(3), Notification.EXTRA_TITLE));

        // stored from another day of the week with the same count: a new day posts them all
        nm.cancelAll();
        // DAY_OF_WEEK runs from 1 to 7, and % 7 + 1 gives the next day with 7 wrapping to 1; for
        // example, 3 becomes 4.
        int otherDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        // Overwrites what the last run stored with a different day and the current count.
        Robolectric.buildService(AppService.class).create().get().updateDbInfo(otherDay + "|3");
        runService();
        assertEquals(3, shadowOf(nm).getAllNotifications().size());

        // stored a week ago, the same day of the week, with the same count: a new day posts them all
        nm.cancelAll();
        // Even with today's weekday number and the current count stored, the run is expected to
        // post all three.
        Robolectric.buildService(AppService.class).create().get().updateDbInfo(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "|3");
        runService();
        assertEquals(3, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aRunClosesTheCursorsOfTheSessionAndTheAnnouncementCount() {
        new XWebReq().updateDBTable(app, server.newSession("Deniz"));
        runService();
        // ShadowCloseGuard records resources that were never closed, and any one opened under
        // getDbInfo or getDBTable fails the test.
        for (Throwable open : ShadowCloseGuard.getErrors())
            for (StackTraceElement e : open.getStackTrace())
                assertFalse(e.toString(), e.getMethodName().equals("getDbInfo") || e.getMethodName().equals("getDBTable"));
    }

    @Test
    public void upgradeStartsTheAnnouncementTableAfresh() {
        AppService service = Robolectric.buildService(AppService.class).create().get();
        // A stored day and count that the upgrade should discard.
        service.updateDbInfo("01.01.2026|3");
        SqlAnnDbHandler h = new SqlAnnDbHandler(app);
        // onUpgrade is called directly from version 1 to 2 on the writable database.
        h.onUpgrade(h.getWritableDatabase(), 1, 2);
        h.close();
        // After the upgrade, getDbInfo returns " | ", an empty day and count.
        assertEquals(" | ", service.getDbInfo());
    }
}
