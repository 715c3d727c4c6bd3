package com.evbetec.mobil;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evbetec.fragments.ChatFragment;
import com.evbetec.fragments.MessageFragment;

/**
 * The start: signs in with the stored session, else through the login form, then shows the tabs
 * (0 private messages, 1 chat) with the selected tab's fragment below them.
 */
public class MainActivity extends AppCompatActivity {
    private LinearLayout loginForm, mainContent;
    private EditText edtxUserName, edtxPassword;
    private CheckBox cbxRemember;
    private Button btnLogin;
    private TabLayout tabLayout;

    private String userName, userLink, userExtras;

    private void init() {
        loginForm = (LinearLayout) findViewById(R.id.loginForm);
        mainContent = (LinearLayout) findViewById(R.id.mainContent);
        edtxUserName = (EditText) findViewById(R.id.edtxUserName);
        edtxPassword = (EditText) findViewById(R.id.edtxPassword);
        cbxRemember = (CheckBox) findViewById(R.id.cbxRemember);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();

        // The form shows only once the stored session has failed.
        loginForm.setVisibility(View.GONE);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LoginTask splits this on line breaks, which the one-line fields cannot hold: name, password, remember.
                login(edtxUserName.getText().toString() + "\n" + edtxPassword.getText().toString()
                        + "\n" + String.valueOf(cbxRemember.isChecked()));
            }
        });

        // Null params sign in with the session stored in the database.
        login(null);
    }

    private void login(final String loginParams) {
        new XWebReq.LoginTask(this, getString(R.string.site_addr) + "login.php?do=login", loginParams, new XWebReq.LoginTaskInterface() {
            @Override
            public void onResult(Boolean user, String uname, String ulink, String lastseen, String usernotification, String pagehtml, String thtcookies, String userextras) {
                if (user) {
                    // Only the form's sign-in returns cookies; the stored-session one returns none
                    // and updateDBTable would wipe the stored session.
                    if (loginParams != null) {
                        new XWebReq().updateDBTable(MainActivity.this, thtcookies);
                    }
                    showMain(uname.trim(), ulink, userextras);
                } else if (loginParams == null) {
                    loginForm.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(MainActivity.this, "Giriş başarısız.", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    private void showMain(String uname, String ulink, String userextras) {
        userName = uname;
        userLink = ulink;
        userExtras = userextras;

        // MessageFragment reads the title as the member's own name.
        setTitle(userName);
        startService(new Intent(this, AppService.class));

        loginForm.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);

        for (String category : getResources().getStringArray(R.array.categories)) {
            tabLayout.addTab(tabLayout.newTab().setText(category));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        showTab(0);
    }

    private void showTab(int position) {
        if (position == 0) {
            showContent(MessageFragment.getInstance());
        } else if (position == 1) {
            final FirebaseDBHandler firebaseDBHandler = new FirebaseDBHandler(this, this);
            firebaseDBHandler.initFirebaseAuth(new FirebaseDBHandler.AuthChecker() {
                @Override
                public void onResponse(String uid) {
                    firebaseDBHandler.getStatus(new FirebaseDBHandler.DBChecker() {
                        @Override
                        public void onResponse(Boolean cb) {
                            // getStatus keeps listening, so a later change calls back here too,
                            // even after the activity is gone; it only acts on the chat tab.
                            if (getSupportFragmentManager().isDestroyed() || tabLayout.getSelectedTabPosition() != 1) {
                                return;
                            }
                            if (cb) {
                                ChatFragment chatFragment = ChatFragment.getInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("username", userName);
                                bundle.putString("userlink", userLink);
                                bundle.putString("userextra", userExtras);
                                chatFragment.setArguments(bundle);
                                showContent(chatFragment);
                            } else {
                                Toast.makeText(MainActivity.this, "Sohbet şu an kapalı.", Toast.LENGTH_SHORT).show();
                                showContent(null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Puts fragment below the tabs, or empties that place when it is null. Results can arrive
     * after the activity has saved its state, so the commit allows state loss.
     */
    private void showContent(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.content);
        if (fragment != null) {
            fragmentManager.beginTransaction().replace(R.id.content, fragment).commitNowAllowingStateLoss();
        } else if (current != null) {
            fragmentManager.beginTransaction().remove(current).commitNowAllowingStateLoss();
        }
    }
}
