package com.evbetec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetec.mobil.MainActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import forumstub.ForumServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. It starts the forum stand-in, routes the app's hosts to it,
 * sets the chat open, launches MainActivity in Robolectric as the launcher intent does, lets the
 * background work finish and prints the texts of the visible screen.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static PausedExecutorService background;

    /** Starts the stand-in with the hosts routed to it, and sends AsyncTasks to an executor that settle() runs. */
    public static ForumServer startHost() {
        ForumServer server = ForumServer.startRouted();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        return server;
    }

    public static void openChat(boolean open) {
        FirebaseDatabase.getInstance().getReference("chatStatus1").child("open").setValue(open);
    }

    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.tht.mobil", MainActivity.class.getName()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        return activity;
    }

    /** Runs background tasks and main-thread work until neither has anything left. */
    public static void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** With frames paused (an endless loading animation), work behind a pending layout waits for the next frame: let a few pass. */
    public static void settleFrames() {
        for (int i = 0; i < 3; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        settle();
    }

    /** The texts of the shown TextViews (and so Buttons and EditTexts) of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() {
        ForumServer server = startHost();
        openChat(true);
        MainActivity activity = launch();
        for (String text : visibleTexts(activity)) {
            System.out.println(text);
        }
        server.stop();
    }
}
