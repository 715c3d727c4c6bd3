package com.evbetec.parts;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetec.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import forumstub.ForumServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the forum stand-in (images and pages) and a plain activity that hosts the rows. */
@RunWith(RobolectricTestRunner.class)
public abstract class PartsBase {
    static final String S = "https://www.evbetec.org/";
    ForumServer server;
    Activity act;

    @Before
    public void up() {
        server = StartApp.startHost();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void down() {
        server.stop();
    }

    /** Row pos of the adapter, made as a ListView of the activity would ask for it. */
    View row(Adapter adapter, int pos) {
        return adapter.getView(pos, null, new ListView(act));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView of the row shows. */
    static int icon(View row, int id) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    static int vis(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
