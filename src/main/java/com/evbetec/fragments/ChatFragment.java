/*
 * Hosts a live chat screen. It reads the current user's name, link and extra value from the
 * fragment arguments, builds the view and hands the list, input field and send button to a
 * RealTimeChat. A loading spinner stays up until the chat's Loader callback fires and shows the
 * disclaimer. Pulling down, allowed only with the list at its top, clears the list after one
 * second and restarts the listener, which is stopped when the view is destroyed.
 */
package com.evbetec.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tht.mobil.R;
import com.evbetec.mobil.RealTimeChat;

public class ChatFragment extends Fragment {
    private RealTimeChat realTimeChat;

    private EditText edtxMsg;
    private ListView lstMsgs;
    private ImageButton btnSendMsg;
    private ProgressBar pgbChatLoad;
    private RelativeLayout rlMsgSend;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView txvChatDisclaimer;

    /**
     * Stay null when arguments are missing, and go to RealTimeChat unchanged.
     */
    private String currentUserName;
    private String currentUserLink;
    private String currentUserExtra;

    private void init(View v) {
        edtxMsg = (EditText) v.findViewById(R.id.edtxMsg);
        lstMsgs = (ListView) v.findViewById(R.id.lstMsgs);
        btnSendMsg = (ImageButton) v.findViewById(R.id.btnSendMsg);
        pgbChatLoad = (ProgressBar) v.findViewById(R.id.pgbChatLoad);
        rlMsgSend = (RelativeLayout) v.findViewById(R.id.rlMsgSend);
        txvChatDisclaimer = (TextView) v.findViewById(R.id.txvChatDisclaimer);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefreshChat);
    }

    /**
     * Sets no arguments, so unless setArguments supplies username, userlink and userextra, the
     * three user fields stay null.
     */
    public static ChatFragment getInstance() {
        return new ChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no arguments getArguments returns null; the resulting exception is caught and the
        // view is still built.
        try {
            currentUserName = this.getArguments().getString("username");
            currentUserLink = this.getArguments().getString("userlink");
            currentUserExtra = this.getArguments().getString("userextra");
        } catch (Exception e){
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        init(view);
        lstMsgs.setVisibility(View.VISIBLE);
        rlMsgSend.setVisibility(View.VISIBLE);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reset runs one second after the pull, when realTimeChat has long been
                // assigned by onCreateView.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        // Dropping the adapter empties the list before the listener is started
                        // again.
                        lstMsgs.setAdapter(null);
                        txvChatDisclaimer.setVisibility(View.GONE);
                        pgbChatLoad.setVisibility(View.VISIBLE);
                        // Same Loader as the first start, so the spinner and disclaimer return to
                        // their loaded state.
                        realTimeChat.startListener(new RealTimeChat.Loader() {
                            @Override
                            public void onLoad() {
                                txvChatDisclaimer.setVisibility(View.VISIBLE);
                                pgbChatLoad.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 1000);
            }
        });
        lstMsgs.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is only allowed when the list is scrolled to the very top
                int topRowVerticalPosition = (lstMsgs == null || lstMsgs.getChildCount() == 0) ?
                        0 : lstMsgs.getChildAt(0).getTop();
                // If the first row is scrolled 12 pixels up, getTop is -12 and refresh stays off
                // even though firstVisibleItem is 0; an empty list counts as being at the top.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        // Created once per view, after the listeners are attached, so a refresh restarts this same
        // instance.
        realTimeChat = new RealTimeChat(getActivity(), ChatFragment.this, currentUserName, currentUserLink, currentUserExtra, lstMsgs, edtxMsg, btnSendMsg);
        realTimeChat.startListener(new RealTimeChat.Loader() {

            @Override
            public void onLoad() {
                txvChatDisclaimer.setVisibility(View.VISIBLE);
                pgbChatLoad.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener fills this view's list; a new view starts its own in onCreateView.
        realTimeChat.stopListener();
    }
}
