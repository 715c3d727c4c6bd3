package com.evbetec.messages;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetec.StartApp;
import com.evbetec.mobil.MainActivity;
import com.evbetec.mobil.XWebReq;
import com.tht.mobil.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import forumstub.ForumServer;
import forumstub.ForumServer.Pm;

import static org.robolectric.Shadows.shadowOf;

/** Deniz on the messages tab (tab 0) against the forum stand-in, and ways to work its lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class MessagesBase {
    static final String ME = ForumServer.MEMBER_NAME;
    ForumServer server;
    MainActivity a;

    @Before
    public void startHost() {
        server = StartApp.startHost();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Signs in with a stored session. Frames are paused then: the conversation's loading dialog animates for ever. */
    void launch() {
        new XWebReq().updateDBTable(RuntimeEnvironment.getApplication(), server.newSession(ME));
        a = StartApp.launch();
        ShadowChoreographer.setPaused(true);
    }

    /** Background work, the main looper and a few frames (layouts, the spinner's callback). */
    static void settle() {
        StartApp.settleFrames();
    }

    static void waitMs(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    ListView list() {
        return a.findViewById(R.id.lstMsg);
    }

    /** Lays the list out tall enough for every row, drawing them in order, and returns the row at pos. */
    static View row(AbsListView v, int pos) {
        v.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 20000);
        return v.getChildAt(pos);
    }

    static void tap(AbsListView v, int pos) {
        v.performItemClick(row(v, pos), pos, v.getItemIdAtPosition(pos));
        settle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a message row; the conversation dialog. */
    Dialog open(int pos) {
        tap(list(), pos);
        return dialog();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    /** One text view's text in each row of the list. */
    List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) texts.add(text(row(list(), i), id));
        return texts;
    }

    static List<String> titles(List<Pm> pms) {
        List<String> texts = new ArrayList<>();
        for (Pm p : pms) texts.add(p.title);
        return texts;
    }

    /** A bubble's side: Gravity.START or Gravity.END. */
    static int side(View bubble) {
        return ((android.widget.LinearLayout) bubble.findViewById(R.id.lytBubble_parent)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    /** The stand-in's day group of a message at most a day old. */
    static String day(Pm p) {
        return p.time.toLocalDate().equals(LocalDate.now()) ? "Bugün" : "Dün";
    }
}
