/*
 * Covers MainActivity's sign-in paths and what follows them, against a forum server started fresh
 * for each test. It checks the form, the session kept in the session table, the tabs built from
 * the categories array, the chat tab's arguments and status handling, opening a profile from a
 * conversation and closing it with Back, and the table after a database upgrade. signedIn writes a
 * session before launch so sign-in takes the stored-session path, while formSignIn expects the
 * form to be showing and submits it.
 */
package com.evbetec.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetec.StartApp;
import com.evbetec.fragments.ChatFragment;
import com.evbetec.fragments.MessageFragment;
import com.evbetec.fragments.ProfileFragment;
import com.evbetec.handlers.SqlDbHandler;
import com.evbetec.mobil.AppService;
import com.evbetec.mobil.MainActivity;
import com.evbetec.mobil.XWebReq;
import com.tht.mobil.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

import forumstub.ForumServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: sign-in (form, stored session), the two tabs, and a member's profile from a conversation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context used for every read and write of the session table.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ForumServer server;

    @Before
    public void setUp() {
        server = StartApp.startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity signedIn(String name) {
        // The session is stored first, so launch signs in without the form.
        new XWebReq().updateDBTable(app, server.newSession(name));
        return StartApp.launch();
    }

    private MainActivity formSignIn(String name, String password) {
        MainActivity a = StartApp.launch();
        // No session is stored here, so the stored-session sign-in fails and the form must be
        // showing before it is filled in.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginForm).getVisibility());
        ((TextView) a.findViewById(R.id.edtxUserName)).setText(name);
        ((TextView) a.findViewById(R.id.edtxPassword)).setText(password);
        // performClick toggles the remember box before the login button sends name, password and
        // its state.
        a.findViewById(R.id.cbxRemember).performClick();
        a.findViewById(R.id.btnLogin).performClick();
        StartApp.settle();
        return a;
    }

    /**
     * Looks a fragment up by container id, since the profile opens in drawer_layout rather than
     * content.
     */
    private static Fragment content(MainActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    private static void selectTab(MainActivity a, int i) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(i).select();
        StartApp.settle();
    }

    @Test
    public void formSignInStoresTheSessionForTheNextLaunch() {
        // The title is the forum's spelling of the name, not the typed one.
        MainActivity a = formSignIn("deniz", ForumServer.MEMBER_PASS);
        assertEquals("Deniz", a.getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.loginForm).getVisibility());
        assertTrue(content(a, R.id.content) instanceof MessageFragment);
        // The form sign-in returned cookies, which were stored, so the table now starts with the
        // forum's cookie name.
        assertTrue(new XWebReq().getDBTable(app).startsWith(ForumServer.COOKIE + "="));

        // A second launch takes the stored session and skips the form.
        MainActivity again = StartApp.launch();
        assertEquals("Deniz", again.getTitle().toString());
        assertEquals(View.GONE, again.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity a = formSignIn(ForumServer.MEMBER_NAME, "yanlis");
        assertEquals("Giriş başarısız.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mainContent).getVisibility());
        // A refused form sign-in stores nothing and never starts AppService.
        assertEquals("", new XWebReq().getDBTable(app));
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test
    public void storedSessionSignsInByItselfAndKeepsTheSession() {
        String session = server.newSession(ForumServer.MEMBER_NAME);
        new XWebReq().updateDBTable(app, session);
        MainActivity a = StartApp.launch();

        assertEquals("Deniz", a.getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.loginForm).getVisibility());
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Tab labels come from the categories string array, in array order.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Özel Mesajlar", tabs.getTabAt(0).getText().toString());
        assertEquals("Sohbet", tabs.getTabAt(1).getText().toString());
        // The messages tab lists the inbox read with the stored session.
        assertTrue(StartApp.visibleTexts(a).contains("Hoş geldin"));
        // AppService is started once sign-in succeeds.
        assertEquals(AppService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        // Signing in with the stored session returns no cookies and must not wipe it.
        assertEquals(session, new XWebReq().getDBTable(app));
    }

    @Test
    public void openChatGetsTheMembersNameLinkAndExtras() {
        // The chat must be open, or selecting the tab would show a toast instead of ChatFragment.
        StartApp.openChat(true);
        MainActivity a = signedIn(ForumServer.MOD_NAME);
        selectTab(a, 1);

        Fragment chat = content(a, R.id.content);
        assertTrue(chat instanceof ChatFragment);
        Bundle args = chat.getArguments();
        assertEquals("Kaptan", args.getString("username"));
        // The link is the site address followed by members/, the member id and .html.
        assertEquals(ForumServer.SITE + "members/" + ForumServer.MOD_ID + ".html", args.getString("userlink"));
        // The moderator's colour, read from the forum's online list, is what the chat's ban rests on.
        assertTrue(args.getString("userextra"), args.getString("userextra").contains(ForumServer.MOD_COLOUR));
    }

    @Test
    public void closedChatSaysSoAndLaterChangesLeaveTheMessagesTab() {
        StartApp.openChat(false);
        MainActivity a = signedIn(ForumServer.MEMBER_NAME);
        ShadowToast.reset(); // activities of earlier tests may still listen to the status
        selectTab(a, 1);
        assertEquals("Sohbet şu an kapalı.", ShadowToast.getTextOfLatestToast());
        // This check also passes when the content area is empty.
        assertFalse(content(a, R.id.content) instanceof ChatFragment);

        // The status listener stays; once back on the messages tab, the chat opening changes nothing.
        selectTab(a, 0);
        // Opening the chat calls the status listener again, which returns early because tab 0 is
        // selected.
        StartApp.openChat(true);
        StartApp.settle();
        assertTrue(content(a, R.id.content) instanceof MessageFragment);
    }

    @Test
    public void conversationSenderOpensTheProfileAndBackClosesIt() {
        MainActivity a = signedIn(ForumServer.MEMBER_NAME);
        // The conversation's loading dialog animates for ever: frames that move the clock would never let the looper idle.
        ShadowChoreographer.setPaused(true);
        ListView list = a.findViewById(R.id.lstMsg);
        // populateItems creates the rows so performItemClick has a view at position 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0); // newest: "Hoş geldin" from Kaptan
        StartApp.settleFrames();

        Dialog conversation = ShadowDialog.getLatestDialog();
        TextView sender = conversation.findViewById(R.id.txvMsgSnd);
        // The sender text carries a leading space as the dialog shows it.
        assertEquals(" Kaptan", sender.getText().toString());
        sender.performClick();
        StartApp.settleFrames();

        // The profile is added over drawer_layout and onto the back stack, which is why Back can
        // remove it.
        Fragment profile = content(a, R.id.drawer_layout);
        assertTrue(profile instanceof ProfileFragment);
        assertEquals("Kaptan", ((TextView) profile.getView().findViewById(R.id.txvProfileName)).getText().toString());
        // The title comes from the usertitle span of the member page.
        assertEquals("Moderatör", ((TextView) profile.getView().findViewById(R.id.txvProfileTitle)).getText().toString());

        a.onBackPressed();
        StartApp.settleFrames();
        // After Back the profile is gone and the messages fragment is still in content.
        assertFalse(content(a, R.id.drawer_layout) instanceof ProfileFragment);
        assertTrue(content(a, R.id.content) instanceof MessageFragment);
    }

    @Test
    public void upgradeStartsTheSessionTableAfresh() {
        new XWebReq().updateDBTable(app, server.newSession("Deniz"));
        SqlDbHandler h = new SqlDbHandler(app);
        // An upgrade from version 1 to 2 leaves the session table empty, so the next read returns
        // "".
        h.onUpgrade(h.getWritableDatabase(), 1, 2);
        h.close();
        assertEquals("", new XWebReq().getDBTable(app));
    }

    private void addMember(int id, String name, String password, String colour) throws ReflectiveOperationException {
        // Member's constructor is not public, so reflection builds one with the parameter types as
        // declared.
        Constructor<ForumServer.Member> c = ForumServer.Member.class.getDeclaredConstructor(int.class, String.class, String.class, String.class, String.class, boolean.class);
        c.setAccessible(true);
        server.addMember(c.newInstance(id, name, password, colour, "Üye", false));
    }

    @Test
    public void aNameAndPasswordHoldingVoidSignIn() throws Exception {
        // A name and password that contain the word void must still sign in through the form.
        addMember(104, "Devoid", "avoid123", "green");
        assertEquals("Devoid", formSignIn("Devoid", "avoid123").getTitle().toString());
    }

    @Test
    public void aNameWithBracketsKeepsItsExtras() throws Exception {
        // A name with a space and brackets must still have its extras found, and they must carry
        // the moderator colour.
        addMember(105, "Kaptan (2)", "kaptan234", ForumServer.MOD_COLOUR);
        StartApp.openChat(true);
        MainActivity a = signedIn("Kaptan (2)");
        selectTab(a, 1);
        assertTrue(content(a, R.id.content).getArguments().getString("userextra").contains(ForumServer.MOD_COLOUR));
    }
}
