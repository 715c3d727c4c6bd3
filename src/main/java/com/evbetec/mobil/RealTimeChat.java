/*
 * Binds a chat screen's list, text field and send button to a Firebase database node of messages.
 * startListener needs the full constructor and replaces any earlier listener. On each data change
 * it rebuilds three parallel lists: messages, their database keys, and whether each message is the
 * current user's. It then installs a fresh adapter. Send, edit, delete and ban all write
 * ChatMessage values back to that node. Editing appends to a tilde-separated history. Banning
 * first posts an infraction form to the site, using a security token read from the banned user's
 * page.
 */
package com.evbetec.mobil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evbetec.adapters.ChatMessagesAdapter;
import com.evbetec.fragments.ChatFragment;
import com.evbetec.fragments.ProfileFragment;

import dmax.dialog.SpotsDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RealTimeChat {

    /**
     * Called at the end of every data-change pass, including when that pass throws, so callers can
     * hide their loading state.
     */
    public interface Loader{void onLoad();}

    /**
     * Child of the database root that holds every message; initFirebase builds the reference from
     * it.
     */
    private static String msgDb = "messages1";
    /**
     * Substrings that isValidMsg checks with a case-sensitive contains; a message containing any
     * of them is rejected.
     */
    private static String[] bannedWords = new String[]{"pi\u00E7","amc\u0131k","orospu\u00E7ocu\u011Fu","fahi\u015Fe","a.q","a.k",
            "koyy\u0131m","OROSPU","ibne","sikiyim","sikerim","incisozluk","porno","darbeturk","iplogger","grabify.link",
            "numarapaneli","istihbaratekibi","k\u00FCrdistan","2no.co","yip.su","bc.vc","link.tl"};
    /**
     * Style fragments matched as plain substrings of userextra, which is why spaced and unspaced
     * forms both appear; any match sets isMod in the item-click menu.
     */
    private static String[] authdColors = new String[]{"color: #B40404","color:#B40404","color: white","color:white","color: #2763E5","color:#2763E5"
            ,"color: blue","color:blue","color: #FA4646","color:#FA4646","color: red","color:red"};


    private Context context;
    private ChatFragment chatFragment;

    /**
     * Compared with each message's user to mark the current user's own messages, and written as
     * the author of sent and edited messages.
     */
    private String username;
    private String userlink;
    /**
     * Only scanned for authdColors entries; it is never sent or shown.
     */
    private String userextra;
    private EditText edtxMsg;
    private ImageButton btnSendMsg;
    private ListView lstChat;
    private ChatMessagesAdapter messagesAdapter;

    /**
     * Set by initFirebase. It stays null until startListener runs, and so does chatListener, so an
     * early stopListener does nothing.
     */
    private DatabaseReference firebasedbRef;
    /**
     * messages, messageIds and myMsg are appended together for each snapshot child, so a list
     * position picks the same entry in all three.
     */
    private ArrayList<ChatMessage> messages;
    private ArrayList<String> messageIds;
    private ArrayList<Boolean> myMsg;
    private ValueEventListener chatListener;

    /**
     * Sets only the context. The chat fields stay null, so startListener and the click handlers
     * need the longer constructor.
     */
    public RealTimeChat(Context context) {
        this.context = context;
    }

    public RealTimeChat(Context context, ChatFragment chatFragment, String username, String userlink, String userextra,
                        ListView lstChat, EditText edtxMsg, ImageButton btnSendMsg) {
        this.context = context;
        this.chatFragment = chatFragment;
        this.username = username;
        this.userlink = userlink;
        this.userextra = userextra;
        this.lstChat = lstChat;
        this.edtxMsg = edtxMsg;
        this.btnSendMsg = btnSendMsg;
    }

    public void startListener(final Loader loader) {
        try {

            // Usernames shorter than two characters abort setup; the exception is only printed by
            // the outer catch, so no listener or click handler is attached.
            if(this.username.length() < 2) {throw new Exception("Invalid username");}

            // Removes the listener from the old reference before initFirebase replaces it. Without
            // this, calling startListener twice would leave two listeners filling the list.
            stopListener();
            initFirebase();

            // A value listener receives the whole messages node at first and again after every
            // change, so each call rebuilds the list from scratch.
            chatListener = firebasedbRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@Nullable DataSnapshot dataSnapshot) {

                    try {
                        if(dataSnapshot == null){return;}
                        messages.clear();
                        messageIds.clear();
                        myMsg.clear();
                        // Detaching the adapter first keeps the list from drawing rows against the
                        // lists just emptied.
                        lstChat.setAdapter(null);

                        for(DataSnapshot ds : dataSnapshot.getChildren()){
                            try {
                                // A child that fails conversion or has no user throws before
                                // anything is appended, so it is skipped and the three lists stay
                                // aligned.
                                ChatMessage msg = ds.getValue(ChatMessage.class);
                                if (msg.getUser().equals(username)) {
                                    myMsg.add(true);
                                    // The ban flow sets the last flag on the banned user's
                                    // message. When that user sees one of their own messages
                                    // flagged, their input and send button are hidden.
                                    if(msg.getBanned()){
                                        btnSendMsg.setVisibility(View.INVISIBLE);
                                        edtxMsg.setVisibility(View.INVISIBLE);
                                    }
                                }else {myMsg.add(false);}
                                messages.add(msg);
                                messageIds.add(ds.getKey());
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                        // A new adapter is built each pass over the refilled lists instead of
                        // updating the previous one.
                        messagesAdapter = new ChatMessagesAdapter(context,chatFragment.getActivity(),messages,myMsg);
                        messagesAdapter.notifyDataSetChanged();
                        lstChat.setAdapter(messagesAdapter);
                        loader.onLoad();
                    }catch (Exception e){e.printStackTrace();loader.onLoad();}
                }
                @Override
                public void onCancelled(@Nullable DatabaseError databaseError) {
                    // Only logs the error; the list keeps whatever the last successful pass
                    // showed.
                    if(databaseError != null){Log.w("Firebase:", "Failed to read value.", databaseError.toException());}
                }
            });

            btnSendMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fades the button from 30% to full opacity over 200 ms as click feedback.
                    Animation buttonClick = new AlphaAnimation(0.3F, 1.0F);
                    buttonClick.setDuration(200);
                    v.startAnimation(buttonClick);
                    sendMessage(edtxMsg.getText().toString());
                    // The field is cleared whether or not sendMessage accepted the text.
                    edtxMsg.setText("");
                }
            });


            lstChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The tapping user counts as a moderator if their userextra contains any
                    // authdColors entry.
                    Boolean isMod = false;for(String mdc:authdColors){if(userextra.contains(mdc)){isMod = true;break;}}
                    String[] options;
                    if(myMsg.get(position)){
                        // Edits append "~" plus the new text, so the part count grows by one per
                        // edit. For example, "a" becomes "a~b", then "a~b~c", then "a~b~c~d". Edit
                        // stays offered up to three parts, so a message can be edited three times.
                        if(messagesAdapter.getItem(position).getMsg().split("[~]").length > 3){
                            options = new String[]{"Mesaj\u0131 Sil","Mesaj\u0131 Kopyala","Mesajdaki Linkleri G\u00f6ster"};
                        }else{options = new String[]{"Mesaj\u0131 D\u00FCzenle","Mesaj\u0131 Sil","Mesaj\u0131 Kopyala","Mesajdaki Linkleri G\u00f6ster"};}
                    }else { options = new String[]{"\u00DCye Profiline Git","Mesaj\u0131 Kopyala","Mesajdaki Linkleri G\u00f6ster"}; }
                    // For another user's message, a moderator gets the profile, ban, delete, copy
                    // and links options in place of the plain set.
                    if(!myMsg.get(position)&&isMod){options = new String[]{"\u00DCye Profiline Git","\u00DCyeyi Uzakla\u015Ft\u0131r","Mesaj\u0131 Sil","Mesaj\u0131 Kopyala","Mesajdaki Linkleri G\u00f6ster"};}
                    // A message whose first flag is set offers only the profile option, overriding
                    // every set chosen above.
                    if(messagesAdapter.getItem(position).getDeleted()){options = new String[]{"\u00DCye Profiline Git"};}
                    final String[] finOptions = options;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Dialog);
                    builder.setTitle("Yap\u0131lacak \u0130\u015flemi Se\u00E7iniz");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Actions are chosen by comparing the tapped label, so these literals
                            // must match the strings in the option arrays exactly.
                            if(finOptions[which].equals("\u00DCye Profiline Git")){
                                try {
                                    ProfileFragment nextFrag= ProfileFragment.getInstance();
                                    Bundle bn = new Bundle();
                                    // The profile to open is the message author's url; the current
                                    // user's name and link go along with it.
                                    bn.putString("data",messagesAdapter.getItem(position).getUrl());
                                    bn.putString("username",username);
                                    bn.putString("userlink",userlink);
                                    bn.putString("who","nobody");
                                    nextFrag.setArguments(bn);
                                    // Added over drawer_layout and pushed on the back stack, so
                                    // Back returns to the chat.
                                    chatFragment.getFragmentManager().beginTransaction()
                                            .add(R.id.drawer_layout, nextFrag, "")
                                            .addToBackStack(null)
                                            .commit();
                                }catch (Exception e){
                                                e.printStackTrace();
                                }
                            }else if(finOptions[which].equals("Mesaj\u0131 Kopyala")){
                                try {
                                    ClipboardManager clipboard = (ClipboardManager)chatFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copies only the last tilde-separated part, which is the
                                    // current text of an edited message; "a~b" copies "b".
                                    ClipData clip = ClipData.newPlainText("THT Mobil", messagesAdapter.getItem(position).getMsg().split("[~]")[messagesAdapter.getItem(position).getMsg().split("[~]").length-1]);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(context,"Kopyaland\u0131.",Toast.LENGTH_SHORT).show();
                                }catch (Exception ex){
                                                ex.printStackTrace();
                                }
                            }else if(finOptions[which].equals("Mesajdaki Linkleri G\u00f6ster")){
                                // Links are extracted from the latest text only, not from earlier
                                // edits in the history.
                                ShowLinks(messagesAdapter.getItem(position).getMsg().split("[~]")[messagesAdapter.getItem(position).getMsg().split("[~]").length-1]);
                            }else if(finOptions[which].equals("Mesaj\u0131 D\u00FCzenle")){
                                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                final Dialog editMsgDialog = new Dialog(context);
                                editMsgDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                // Reuses the reply layout: the quoted-message area is hidden and
                                // the title and button are relabelled for editing.
                                editMsgDialog.setContentView(li.inflate(R.layout.layout_reply,null));
                                ScrollView scrlRumsg = (ScrollView) editMsgDialog.findViewById(R.id.scrlRumsg);
                                TextView txvRUserToReply = (TextView) editMsgDialog.findViewById(R.id.txvRUserToReply);
                                final EditText edtxRRMsg = (EditText) editMsgDialog.findViewById(R.id.edtxRRMsg);
                                Button btnEditMsg = (Button) editMsgDialog.findViewById(R.id.btnRReplyMsg);
                                scrlRumsg.setVisibility(View.GONE);
                                txvRUserToReply.setText("Mesaj D\u00FCzenle");
                                btnEditMsg.setText("D\u00FCzenle");
                                edtxRRMsg.setText(messagesAdapter.getItem(position).getMsg().split("[~]")[messagesAdapter.getItem(position).getMsg().split("[~]").length-1]);
                                btnEditMsg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(isValidMsg(edtxRRMsg.getText().toString())) {
                                            // Overwrites the same key with the whole history plus
                                            // "~" and the new text, a fresh date and both flags
                                            // false. filteredMsg turns tildes into hyphens, so
                                            // each edit adds exactly one part.
                                            firebasedbRef.child(messageIds.get(position))
                                                    .setValue(new ChatMessage(username,
                                                            userlink,
                                                            messagesAdapter.getItem(position).getMsg() + "~" + filteredMsg(edtxRRMsg.getText().toString()),
                                                            getCurrentDate(),
                                                            false,
                                                            false));
                                            editMsgDialog.cancel();
                                        }else{
                                            // Rejected text clears the field and leaves the dialog
                                            // open for another try.
                                            edtxRRMsg.setText("");
                                        }
                                    }
                                });
                                editMsgDialog.show();
                            }else if(finOptions[which].equals("Mesaj\u0131 Sil")){
                                // Rewrites the entry with its original author, url and text,
                                // passing true as the first flag. The text stays in the database,
                                // and the menu above then limits the entry to the profile option.
                                firebasedbRef.child(messageIds.get(position))
                                        .setValue(new ChatMessage(messagesAdapter.getItem(position).getUser(),
                                                messagesAdapter.getItem(position).getUrl(),
                                                messagesAdapter.getItem(position).getMsg(),
                                                getCurrentDate(),
                                                true,
                                                false));
                            }else if(finOptions[which].equals("\u00DCyeyi Uzakla\u015Ft\u0131r")){
                                // Stored in a field because dialogBanUser is one shared listener;
                                // it acts on the position chosen most recently.
                                banId = position;
                                new AlertDialog.Builder(context,android.R.style.Theme_DeviceDefault_Dialog).setMessage("\u00DCyeyi uzakla\u015Ft\u0131rmak istedi\u011Finize emin misiniz?")
                                        .setPositiveButton("Evet", dialogBanUser).setNegativeButton("Hay\u0131r", dialogBanUser).show();
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                }
            });

        }catch (Exception e){e.printStackTrace();}
    }

    /** Removes the messages listener that startListener added, so it no longer fills this chat's list. */
    public void stopListener() {
        // Clearing chatListener lets a later startListener skip removal when nothing is attached.
        if(chatListener != null){firebasedbRef.removeEventListener(chatListener);chatListener = null;}
    }

    /**
     * -1 until a ban is chosen from the item menu.
     */
    private int banId = -1;
    /**
     * On confirmation, fetches the user's page and takes its securitytoken field. It parses the
     * numeric user id from the link and posts the infraction form. After the post returns, it
     * rewrites that user's message with the last flag set. A negative answer does nothing.
     */
    DialogInterface.OnClickListener dialogBanUser = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try{
                        final String currentUserLink = messagesAdapter.getItem(banId).getUrl();
                        final SpotsDialog pgbDialog = new SpotsDialog(context,R.style.AppPgbLoading);
                        pgbDialog.show();
                        new XWebReq.FetchPageTask(context, currentUserLink, true, new XWebReq.PageFetcherEvent() {
                            @Override
                            public void onResult(String pageSrc) {
                                Document doc = Jsoup.parse(pageSrc);
                                Elements ifrsEl = doc.select("input[name=securitytoken]");
                                // A page without the token (an error page, an expired session) bans no one.
                                if(ifrsEl.isEmpty()){pgbDialog.dismiss();return;}
                                final String currentSecToken = ifrsEl.get(0).val();
                                int currentUserId = -1;
                                // The id is the digits after "members/" in the link. The loop
                                // keeps the last match, so ".../members/123-x" gives 123. A link
                                // without a match leaves -1, which is sent as u=-1.
                                Pattern memberIdPattern = Pattern.compile("members/[0-9]+");
                                Matcher memberIdMatcher = memberIdPattern.matcher(currentUserLink);
                                while (memberIdMatcher.find()) {
                                    try {
                                        String tmpStr = memberIdMatcher.group().replace("members/","");
                                        currentUserId = Integer.parseInt(tmpStr);
                                    }catch (Exception e){e.printStackTrace();}
                                }
                                String linkParam;
                                // The link is form-encoded with the ISO-8859-9 charset, the same
                                // one the pre-encoded reason text in the body uses.
                                try {linkParam = URLEncoder.encode(currentUserLink, "ISO-8859-9");}
                                catch (UnsupportedEncodingException e) {throw new IllegalStateException(e);}
                                // Only the security token, user id and url vary; every other form
                                // field is fixed.
                                String params = "s="+
                                        "&securitytoken="+ currentSecToken +
                                        "&infractionlevelid=16"+
                                        "&customreason=" +
                                        "&points=" +
                                        "&expires=" +
                                        "&period=H" +
                                        "&banreason=Android+Uygulama+Chat+Kurallar%FD" +
                                        "&p=" +
                                        "&u="+ currentUserId +
                                        "&do=update" +
                                        "&url="+ linkParam+
                                        "&sbutton=Ceza+Ver" +
                                        "&note=" +
                                        "&message=" +
                                        "&wysiwyg=0" +
                                        "&iconid=0" +
                                        "&savecopy=1" +
                                        "&signature=1" +
                                        "&parseurl=1";

                                // The callback marks the message whatever the server's response
                                // says; the reply page is not inspected.
                                new XWebReq.SendDataTask(context, context.getString(R.string.site_addr)+"infraction.php?do=update",
                                        params, false, new XWebReq.DataSenderEvent() {
                                    @Override
                                    public void onResult(String pageSrc) {
                                        try {
                                            if(pgbDialog.isShowing()){pgbDialog.dismiss();}
                                        }catch (Exception e){e.printStackTrace();}
                                        try {
                                            // banId is read when the post completes, and the date
                                            // is replaced by "-". The last flag set here is what
                                            // onDataChange uses to hide the input for that user.
                                            firebasedbRef.child(messageIds.get(banId))
                                                    .setValue(new ChatMessage(messagesAdapter.getItem(banId).getUser(),
                                                            messagesAdapter.getItem(banId).getUrl(),
                                                            messagesAdapter.getItem(banId).getMsg(),
                                                            "-",
                                                            false,
                                                            true));
                                        }catch (Exception e){e.printStackTrace();}
                                        // Shown even when the database write above threw and only
                                        // printed its exception.
                                        Toast.makeText(context, "Üye uzaklaştırıldı.", Toast.LENGTH_SHORT).show();
                                    }
                                }).execute();
                            }
                        }).execute();
                    }catch (Exception e){e.printStackTrace();}
                    break;
                case DialogInterface.BUTTON_NEGATIVE:break;
            }
        }
    };

    /**
     * Empty text is rejected; non-empty text is rejected if it contains any bannedWords entry,
     * comparing case-sensitively.
     */
    private boolean isValidMsg(String msg){
        Boolean isValid = false;
        if(msg.length() > 0){
            isValid = true;
            for(String bannedWord:bannedWords){if(msg.contains(bannedWord)){isValid = false;break;}}
        }
        return isValid;
    }

    private String filteredMsg(String msg){
        // Keeps "~" reserved as the edit-history separator. String.replace already replaces every
        // occurrence, so the loop below never finds one.
        msg = msg.replace("~","-");
        while (msg.contains("~")){msg = msg.replace("~","-");}
        return msg;
    }

    private void initFirebase(){
        // Each start makes fresh lists and a fresh reference, so nothing from an earlier session's
        // lists carries over.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        firebasedbRef = database.getReference(msgDb);
        this.messages = new ArrayList<>();
        this.messageIds = new ArrayList<>();
        this.myMsg = new ArrayList<>();
    }

    private String getCurrentDate(){
        long yourmilliseconds = System.currentTimeMillis();
        // Day, month, full year and 24-hour time; Locale.US keeps the digits ASCII whatever the
        // device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.y HH:mm", Locale.US);
        Date resultdate = new Date(yourmilliseconds);
        return sdf.format(resultdate);
    }

    private void sendMessage(String message){
        if(isValidMsg(message)){
            // push() creates a child under a newly generated key, so sent messages never overwrite
            // each other.
            firebasedbRef.push().setValue(new ChatMessage(this.username,
                    this.userlink,filteredMsg(message),getCurrentDate(),false,false));
        }else {edtxMsg.setText("");}
    }

    private void ShowLinks(String msg){
        LayoutInflater li = (LayoutInflater) chatFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog linksDialog = new Dialog(chatFragment.getActivity());
        linksDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Reuses the number-picker layout: its input and button are hidden and only its list is
        // shown.
        linksDialog.setContentView(li.inflate(R.layout.layout_numberpicker,null));
        EditText edtxSetPage = (EditText) linksDialog.findViewById(R.id.edtxSetPage);
        Button btnSetPage = (Button) linksDialog.findViewById(R.id.btnSetPage);
        edtxSetPage.setVisibility(View.GONE);
        btnSetPage.setVisibility(View.GONE);
        final ListView linksList = (ListView)linksDialog.findViewById(R.id.lstTmpPicker);
        linksList.setVisibility(View.VISIBLE);
        ArrayList<String> linkItems = new ArrayList<>();

        JSHandler jsHandler = new JSHandler();
        // Matches come from JSHandler's link pattern. Each distinct match is listed once, in
        // first-seen order.
        Pattern urlPattern = Pattern.compile(jsHandler.getLinkRegexExt(),Pattern.MULTILINE);
        Matcher matcher = urlPattern.matcher(msg);

        while(matcher.find())
        {
            String strMth = matcher.group();
            if(!linkItems.contains(strMth)){
                linkItems.add(strMth);
            }
        }
        ArrayAdapter<String> urlsAdapter = new ArrayAdapter<String>(chatFragment.getActivity(),
                android.R.layout.simple_list_item_1,linkItems){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                // Forces white text on each row of the stock list item layout.
                text.setTextColor(Color.parseColor("#FFFFFF"));
                return view;
            }
        };
        linksList.setAdapter(urlsAdapter);

        linksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final String[] options = new String[]{"Kopyala","Linki A\u00E7"};
                AlertDialog.Builder builder = new AlertDialog.Builder(chatFragment.getActivity(),android.R.style.Theme_DeviceDefault_Dialog);
                builder.setTitle("Yap\u0131lacak \u0130\u015flemi Se\u00E7iniz");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the chosen label and the link string at the tapped row.
                        LinkOptionHandler(options[which],linksList.getItemAtPosition(position).toString());
                    }
                });
                builder.show();
            }
        });
        linksDialog.show();
    }

    private void LinkOptionHandler(String option,String item){
        // Dispatches by label substring: one branch copies the link to the clipboard, the other
        // opens it with ACTION_VIEW.
        if(option.contains("Kopyala")){
            try {
                ClipboardManager clipboard = (ClipboardManager)chatFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("THT Mobil", item);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,"Kopyaland\u0131.",Toast.LENGTH_SHORT).show();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else if(option.contains("Linki A\u00E7")){
            try {
                Uri uri = Uri.parse(item);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Failures such as no activity handling the link are caught and only printed.
                chatFragment.getActivity().startActivity(intent);
            }catch (Exception ex){ex.printStackTrace();}
        }
    }
}
