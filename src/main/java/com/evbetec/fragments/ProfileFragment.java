package com.evbetec.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tht.mobil.R;
import com.evbetec.mobil.XWebReq;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Shows a member's name and title from the member page given as the "data" argument. Callers add
 * it to the back stack, so Back returns to where it was opened.
 */
public class ProfileFragment extends Fragment {
    private TextView txvProfileName, txvProfileTitle;
    private ProgressBar pgbProfile;

    private void init(View v) {
        txvProfileName = (TextView) v.findViewById(R.id.txvProfileName);
        txvProfileTitle = (TextView) v.findViewById(R.id.txvProfileTitle);
        pgbProfile = (ProgressBar) v.findViewById(R.id.pgbProfile);
    }

    public static ProfileFragment getInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        init(view);

        // Only "data" (the member's page) is read: "username" and "userlink" are the viewed member
        // from a conversation but the signed-in member from the chat.
        new XWebReq.FetchPageTask(getActivity(), getArguments().getString("data"), false, new XWebReq.PageFetcherEvent() {
            @Override
            public void onResult(String html) {
                // A failed fetch gives "", which leaves both texts empty.
                Document document = Jsoup.parse(html);
                txvProfileName.setText(document.getElementsByClass("bigusername").eq(0).text());
                txvProfileTitle.setText(document.select("span.usertitle").eq(0).text());
                pgbProfile.setVisibility(View.GONE);
            }
        }).execute();

        return view;
    }
}
