package com.evbetec.notify;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evbetec.StartApp;
import com.evbetec.mobil.AppService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import forumstub.ForumServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the forum stand-in, the notification manager and a started AppService. */
abstract class NotifyBase {
    ForumServer server;
    Application app;
    NotificationManager nm;

    @Before
    public void startHost() {
        server = StartApp.startHost();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Starts AppService as the system does and lets its fetches finish. */
    AppService runService() {
        AppService service = Robolectric.buildService(AppService.class).create().startCommand(0, 1).get();
        StartApp.settle();
        return service;
    }

    Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    static String extra(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    /** The intent that a notification's tap opens (the last of its task stack). */
    static Intent opens(Notification n) {
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }
}
