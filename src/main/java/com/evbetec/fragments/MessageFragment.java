/*
 * Shows the private messages of a forum-style site, twenty per page, and lets the user page,
 * switch folders, read, reply to and delete them. LoadMsgBox resets the screen and requests a
 * folder page; MsgBoxLister parses the HTML with Jsoup and JSHandler into privateMessageList plus
 * parallel fields (pmids, msgIds, userLinks, folder lists) that the click handlers index by list
 * position. Tapping a row copies its details into fields and calls ShowConversation, which builds
 * a full-screen reply dialog whose send button goes through SendPM and reloads the list. The
 * multi-choice action mode deletes checked messages with managepm posts. MsgBoxLister must have
 * filled those parallel fields before any handler reads them.
 */
package com.evbetec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tht.mobil.R;
import com.evbetec.adapters.ConversationAdapter;
import com.evbetec.adapters.MessageListAdapter;
import com.evbetec.handlers.SmileyHandler;
import com.evbetec.handlers.StylesHandler;
import com.evbetec.mobil.JSHandler;
import com.evbetec.mobil.PrivateMessage;
import com.evbetec.mobil.XWebReq;

import dmax.dialog.SpotsDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MessageFragment extends Fragment
{
    private OnFragmentInteractionListener mListener;
    private ProgressBar pgbPm;
    private ListView lstMsg;
    /**
     * Folder id sent as "folderid" in list and delete requests; starts at "0" and changes when the
     * user picks another folder in the spinner.
     */
    private String FOLDER_ID = "0";
    private ImageButton btnGeri, btnIleri;
    private TextView txvSayfa;
    /**
     * One-based page number put in the list URL; the back button never takes it below 1, and the
     * page picker only accepts 1 to 249.
     */
    private int sayfaNum = 1;
    /**
     * Profile URLs in table order, read with lstPos when the sender name in a conversation is
     * tapped.
     */
    private ArrayList<String> userLinks;
    /**
     * Details of the last tapped row, copied in by the row click so ShowConversation's dialog can
     * fill its header and pass the sender to JSHandler.getConv.
     */
    private String sender = "";
    private String title = "";
    private String hour = "";
    private String date = "";
    /**
     * Checkbox field names such as "pm[123]" in table order; a list position indexes the same
     * message here as in pmids.
     */
    private ArrayList<String> msgIds;
    /**
     * Message page URLs from JSHandler.getPmIds, indexed by list position by both the row click
     * and the delete action.
     */
    private String[] pmids;
    private AlertDialog pgbDialog;
    private ConversationAdapter Cadapter;
    private SwipeRefreshLayout swp;
    private String fulldate;
    /**
     * Set only at the end of MsgBoxLister, whether it succeeded or failed, and cleared by
     * LoadMsgBox; the page picker opens only while it is true.
     */
    private Boolean isLoaded = false;
    private int lstPos = 0;
    private MessageListAdapter MLadapater;
    private Spinner spnMsgFolder;
    /**
     * Flips between 0 and 1 on each touch of the reply box, so StylesHandler.stylerShow runs on
     * every other touch.
     */
    private int styleSwitch = 0;
    /**
     * Parallel lists of folder names and ids from the page's folder select, with the currently
     * selected folder moved to index 0.
     */
    private ArrayList<String> foldersNames, foldersIds;
    private ArrayAdapter<String> spinnerArrayAdapter;
    private Document smilieDoc;
    private int currentSpnSelection = 0;
    private List<PrivateMessage> privateMessageList = new ArrayList<>();
    /**
     * Security token from the most recently parsed page, sent with delete requests and updated by
     * MsgBoxLister and by each delete's page fetch.
     */
    private String currentSecToken = "";
    /**
     * Cleared by every LoadMsgBox so the spinner's first selection callback after a new adapter is
     * swallowed instead of starting another load.
     */
    private Boolean spnFirstSelection = false;
    /**
     * Result flag of the most recent delete response, written inside each delete callback.
     */
    private Boolean arePmDeleted;

    private TabLayout tabLayout;

    /**
     * Looks up the fragment's views and creates the folder lists, which LoadMsgBox clears before
     * each load and so must exist first.
     */
    private void init(View vg)
    {
        pgbPm = (ProgressBar) vg.findViewById(R.id.pgbPm);
        lstMsg = (ListView) vg.findViewById(R.id.lstMsg);
        btnGeri = (ImageButton) vg.findViewById(R.id.btnOnceki);
        btnIleri = (ImageButton) vg.findViewById(R.id.btnSonraki);
        txvSayfa = (TextView) vg.findViewById(R.id.txvSayfaNum);
        swp = (SwipeRefreshLayout) vg.findViewById(R.id.swiperefreshMsg);
        spnMsgFolder = (Spinner) vg.findViewById(R.id.spnMsgFolder);
        foldersIds = new ArrayList<String>();
        foldersNames = new ArrayList<String>();

        // The tab bar belongs to the hosting activity; if the lookup fails tabLayout stays null
        // and MsgBoxLister's tab-title update is caught there.
        try {
            tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both parameters are ignored; the factory only returns a new fragment with no arguments.
     */
    public static MessageFragment newInstance(String param1, String param2)
    {
        MessageFragment fragment = new MessageFragment();
        return fragment;
    }

    public static MessageFragment getInstance()
    {
        MessageFragment msgFragment = new MessageFragment();
        return msgFragment;
    }

    public MessageFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Order matters here: views are bound and userLinks and msgIds created before LoadMsgBox
        // runs, because LoadMsgBox calls clear on all of them.
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        init(view);
        userLinks = new ArrayList<>();
        msgIds = new ArrayList<>();

        // First load uses FOLDER_ID "0" and page 1.
        LoadMsgBox(FOLDER_ID);
        lstMsg.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l)
            {
                // Tap feedback: the row fades from 30% to full opacity over 500 ms.
                Animation anim = new AlphaAnimation(0.3f, 1.0f);
                anim.setDuration(500);
                view.startAnimation(anim);

                ImageView imgMsg = (ImageView) view.findViewById(R.id.imgMsg);
                // A row whose icon tag contains "new" gets the read icon immediately, before the
                // message page is fetched.
                if(String.valueOf(imgMsg.getTag()).contains("new")) imgMsg.setImageResource(R.drawable.msg_def7);

                // The tapped row's fields are copied out here because ShowConversation's callback
                // reads them later from the fragment rather than from its arguments.
                sender = privateMessageList.get(position).getSender();
                title = privateMessageList.get(position).getTitle();
                date = privateMessageList.get(position).getDay();
                hour = privateMessageList.get(position).getHour();
                fulldate = privateMessageList.get(position).getTime();
                lstPos = position;

                // The loading dialog is dismissed in ShowConversation's result callback, once the
                // message page arrives.
                pgbDialog = new SpotsDialog(getActivity(), R.style.AppPgbLoadingMsg);
                pgbDialog.show();
                // pmids is indexed by the same position as privateMessageList, so row 3 opens the
                // URL at pmids[3].
                ShowConversation(pmids[position]);
            }
        });
        lstMsg.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Top pixel offset of the first visible child, or 0 when the list has no children.
                int pos = (lstMsg == null || lstMsg.getChildCount() == 0) ? 0 : lstMsg.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only at the very top: for example firstVisibleItem 0
                // with a top of -12 disables it, so a partly scrolled first row scrolls the list
                // instead of refreshing.
                swp.setEnabled(firstVisibleItem == 0 && pos >= 0);// nothing visible, or we are on top
            }
        });

        lstMsg.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, final int position, long id, boolean checked)
            {
                // Update the title in the CAB and toggle the selection
                final int checkedCount = lstMsg.getCheckedItemCount();
                mode.setTitle(checkedCount+" Seçildi");
                // Keeps the adapter's own selection set in step with the list's checked state,
                // keyed by the message's id.
                MLadapater.toggleSelection(MLadapater.getItem(position).getId());
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId())
                {
                    case R.id.delete:
                        // Keys in this array are used as list positions to index both pmids and
                        // msgIds for each checked message.
                        final SparseBooleanArray selectedIds = MLadapater.getSelectedIds();
                        for(int i=selectedIds.size()-1; i>=0; i--)
                        {
                            // Entries whose value is false were unchecked and are skipped.
                            if(selectedIds.valueAt(i)){
                                // Fetches the message page of each checked row; its callback
                                // refreshes currentSecToken from that page.
                                new XWebReq.FetchPageTask(getActivity(), pmids[selectedIds.keyAt(i)], true, new XWebReq.PageFetcherEvent() {
                                    @Override
                                    public void onResult(String page) {
                                        // Refreshes currentSecToken from the fetched message page
                                        // when that request returns; a page without one keeps it.
                                        try
                                        {
                                            currentSecToken = Jsoup.parse(page).select("input[name=securitytoken]").get(0).val();
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).execute();

                                // Form body that marks one message for deletion: the field name
                                // from msgIds, e.g. "pm[4711]=true", plus the token, the action
                                // and the current folder.
                                String params = msgIds.get(selectedIds.keyAt(i))+"=true" +
                                        "&s=" +
                                        "&securitytoken="+currentSecToken+"" +
                                        "&do=managepm" +
                                        "&dowhat=delete" +
                                        "&folderid="+FOLDER_ID;

                                arePmDeleted = false;

                                // The pmid in the URL is the field name with "pm[" and "]"
                                // removed, e.g. "pm[4711]" becomes "4711".
                                new XWebReq.SendDataTask(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.site_addr)+"/private.php?do=managepm&dowhat=delete&pmid="+msgIds.get(selectedIds.keyAt(i)).replace("pm[", "").replace("]", ""), params, false, new XWebReq.DataSenderEvent() {
                                    @Override
                                    public void onResult(String page) {
                                        try
                                        {
                                            // Success is judged from the third element with class
                                            // "tcat": its text must contain "Mesajlar"; a missing
                                            // element or any parse error counts as a failed delete
                                            // and shows an error toast.
                                            String title = Jsoup.parse(page).getElementsByClass("tcat").get(2).text();

                                            if(title.contains("Mesajlar"))
                                                arePmDeleted = true;
                                            else
                                                arePmDeleted = false;
                                        }
                                        catch (Exception ex)
                                        {
                                            arePmDeleted = false;
                                            ex.printStackTrace();
                                        }

                                        if(!arePmDeleted)
                                            Toast.makeText(getActivity(), "Mesaj silinirken hata oluştu.", Toast.LENGTH_SHORT).show();
                                    }
                                }).execute();
                            }
                        }

                        // Finishing the mode also clears the adapter selection through
                        // onDestroyActionMode; the current folder page is then reloaded.
                        mode.finish();
                        LoadMsgBox(FOLDER_ID);
                        return true;
                    case R.id.selectall:
                        // Selection is cleared first so the loop below selects every row instead
                        // of flipping rows that were already checked.
                        MLadapater.removeSelection();

                        for(int i = 0; i < lstMsg.getCount(); i++)
                        {
                            // The title is set to the total row count on each pass, so it ends as
                            // e.g. "20 Seçildi" for a full page.
                            mode.setTitle(String.valueOf(lstMsg.getCount()) +" Seçildi");
                            MLadapater.toggleSelection(MLadapater.getItem(i).getId());
                        }

                        return true;
                    default:
                        // Any other item is hidden and reported as not handled.
                        item.setVisible(false);
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Inflate the menu for the CAB

                MenuInflater inflater = mode.getMenuInflater();
                // The main menu is reused for the action bar; only its first two items stay
                // visible, and the calls below need it to hold at least eight items or getItem
                // throws.
                inflater.inflate(R.menu.main, menu);
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
                menu.getItem(2).setVisible(false);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setVisible(false);
                menu.getItem(5).setVisible(false);
                menu.getItem(6).setVisible(false);
                menu.getItem(7).setVisible(false);

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Clear the selection when the CAB is removed
                MLadapater.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });

        spnMsgFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Setting a new adapter in MsgBoxLister makes the spinner report its initial
                // selection; that first call only arms the flag, so loading does not trigger
                // itself again, and later picks load the chosen folder.
                if(spnFirstSelection)
                {
                    // The page number is kept, so switching folders while on page 3 loads page 3
                    // of the new folder.
                    FOLDER_ID = String.valueOf(foldersIds.get(i));
                    currentSpnSelection = i;
                    LoadMsgBox(foldersIds.get(i));
                }
                else
                {
                    spnFirstSelection = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        btnGeri.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Page 1 is the lower bound; a tap there does nothing.
                if (sayfaNum > 1)
                {
                    // Both buttons are disabled before the load; LoadMsgBox then sets them again,
                    // keeping back disabled on page 1.
                    btnGeri.setEnabled(false);
                    btnIleri.setEnabled(false);
                    sayfaNum--;
                    LoadMsgBox(FOLDER_ID);
                }
            }
        });

        btnIleri.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                btnGeri.setEnabled(false);
                btnIleri.setEnabled(false);
                // No upper bound is checked here; the page number is passed to the server as is.
                sayfaNum++;
                LoadMsgBox(FOLDER_ID);
            }
        });
        txvSayfa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens only after a load has finished, so isLoaded prevents it during
                // loading.
                if (isLoaded)
                {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    final Dialog numPickerDialog = new Dialog(getActivity());
                    numPickerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    numPickerDialog.setContentView(inflater.inflate(R.layout.layout_numberpicker, null));
                    final EditText np = (EditText) numPickerDialog.findViewById(R.id.edtxSetPage);
                    Button btnSetPage = (Button) numPickerDialog.findViewById(R.id.btnSetPage);
                    btnSetPage.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            int page;
                            try
                            {
                                // Any text that is not an integer becomes 0, which the range check
                                // below rejects.
                                page = Integer.valueOf(np.getText().toString());
                            }
                            catch (NumberFormatException ex)
                            {
                                page = 0;
                            }

                            // Accepts pages 1 through 249: "12" closes the dialog and loads page
                            // 12, while "0", "250" or "abc" show the warning toast and keep the
                            // dialog open.
                            if (page > 0 && page < 250)
                            {
                                numPickerDialog.cancel();
                                btnGeri.setEnabled(false);
                                btnIleri.setEnabled(false);
                                sayfaNum = page;
                                LoadMsgBox(FOLDER_ID);
                            }
                            else
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "Lütfen geçerli bir sayfa numarası giriniz.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        }
                    });
                    numPickerDialog.show();
                }
            }
        });

        swp.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a one-second delay the refresh spinner is hidden and the current folder
                // reloaded.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swp.setRefreshing(false);
                        LoadMsgBox(FOLDER_ID);
                    }
                }, 1000);
            }
        });

        return view;
    }

    /**
     * Resets every list and page control, shows the progress bar, and requests the folder page;
     * MsgBoxLister parses the result and makes the list visible again.
     */
    public void LoadMsgBox(final String folderID)
    {
        // Re-arms the skip so the spinner callback caused by MsgBoxLister's new adapter is
        // ignored.
        spnFirstSelection = false;
        // Parsing appends to these lists, so they are emptied first to avoid mixing rows from two
        // pages.
        privateMessageList.clear();
        userLinks.clear();
        msgIds.clear();
        isLoaded = false;
        pgbPm.setVisibility(View.VISIBLE);
        lstMsg.setVisibility(View.GONE);
        spnMsgFolder.setVisibility(View.GONE);
        txvSayfa.setText(String.valueOf(sayfaNum) + ".sayfa yükleniyor...");
        // Buttons are re-enabled here, with back then disabled on page 1 below.
        btnGeri.setEnabled(true);
        btnIleri.setEnabled(true);
        foldersIds.clear();
        foldersNames.clear();

        if (sayfaNum == 1)
        {
            btnGeri.setEnabled(false);
        }
        else
        {
            btnGeri.setEnabled(true);
        }

        try
        {
            // Example URL: site address + "private.php?folderid=0&pp=20&sort=date&page=3" for page
            // 3 of folder 0, twenty messages per page sorted by date.
            new XWebReq.FetchPageTask(getActivity(), getString(R.string.site_addr) + "private.php?folderid=" + folderID + "&pp=20&sort=date&page=" + String.valueOf(sayfaNum), true, new XWebReq.PageFetcherEvent()
            {
                @Override
                public void onResult(String pageSrc)
                {
                    MsgBoxLister(Jsoup.parse(pageSrc));
                }
            }).execute();
        }
        catch (Exception ex)
        {
            // Catches only errors raised while creating or starting the request; problems in the
            // returned page are handled in MsgBoxLister.
            Toast.makeText(getActivity(), "Hata: Mesaj kutusu yüklenemedi.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses one message-box page into all the parallel fields and adapters; on any exception it
     * still shows the list and marks the page loaded.
     */
    private void MsgBoxLister(Document document)
    {
        try
        {
            JSHandler scripts = new JSHandler();

            // Token from the first securitytoken input; a page without one throws into the catch
            // at the end.
            currentSecToken = document.select("input[name=securitytoken]").get(0).val();
            String rawIds = "";
            // The last "tborder" element inside the "pmform" element holds the message table; each
            // anchor's href is made absolute and the results joined with "|", e.g. "SITEa|SITEb|",
            // for JSHandler.getPmIds.
            Elements els = document.getElementById("pmform").getElementsByClass("tborder").get(document.getElementById("pmform").getElementsByClass("tborder").size() - 1).select("a");
            String site_addr = getActivity().getResources().getString(R.string.site_addr);
            for (int i = 0; i < els.size(); i++)
            {
                rawIds += site_addr + els.get(i).attr("href") + "|";
            }

            pmids = scripts.getPmIds(rawIds);
            // getPms returns five parallel lists, read below by index: title, sender, time, hour
            // and day.
            ArrayList arraylist = scripts.getPms(getActivity(), document);

            ArrayList msgTitle = (ArrayList) arraylist.get(0);
            ArrayList sender = (ArrayList) arraylist.get(1);
            ArrayList time = (ArrayList) arraylist.get(2);
            ArrayList hour = (ArrayList) arraylist.get(3);
            ArrayList day = (ArrayList) arraylist.get(4);

            // The same table as HTML source, used for the read states and the two regex scans
            // below.
            String tableSrc = document.getElementById("pmform").getElementsByClass("tborder").get(document.getElementById("pmform").getElementsByClass("tborder").size() - 1).outerHtml();
            ArrayList isRead = scripts.getReadState(tableSrc);

            // The count follows msgTitle; if any other list is shorter, get throws and the catch
            // leaves only the rows added so far.
            for (int i = 0; i < msgTitle.size(); i++) {
                PrivateMessage privateMessage = new PrivateMessage(i, msgTitle.get(i).toString(), sender.get(i).toString(),
                        time.get(i).toString(), hour.get(i).toString(), day.get(i).toString(), isRead.get(i).toString());
                privateMessageList.add(privateMessage);
            }

            // Collects profile links from "window.location='members/NAME.html" snippets; removing
            // the prefix and prepending the site address turns "window.location='members/abc.html"
            // into site address + "members/abc.html".
            Pattern pattern = Pattern.compile("window.location='members/(.+?).html");
            Matcher matcher = pattern.matcher(tableSrc);
            while (matcher.find())
                if (matcher.group().length() > 1)
                    userLinks.add(getString(R.string.site_addr) + matcher.group().replace("window.location='", ""));

            // A match such as <input type="checkbox" name="pm[123]" is reduced to "pm[123]" by
            // removing the prefix and the quotes.
            Pattern checkboxPattern = Pattern.compile("<input type=\"checkbox\" name=\"pm\\[(.+?)\\]\"");
            Matcher checkboxMatcher = checkboxPattern.matcher(tableSrc);
            while (checkboxMatcher.find())
            {
                if (checkboxMatcher.group().length() > 1)
                {
                    msgIds.add(checkboxMatcher.group().replace("<input type=\"checkbox\" name=\"", "").replace("\"", ""));
                }
            }

            // Options of the first folder select on the page give both names and ids.
            Elements folderAttr = document.select("select[name=folderid]").first().select("option");
            for (int b = 0; b < folderAttr.size(); b++)
            {
                // An option whose HTML contains "selected" is inserted at index 0, every other
                // option is appended at its own index; after b passes each list holds b items, so
                // the add at index b is an append. With options A, B, C and B selected the result
                // is B, A, C.
                boolean firstAdded = false;
                try
                {
                    if (document.select("select[name=folderid]").first().getElementsByTag("option").get(b).outerHtml().contains("selected"))
                    {
                        foldersNames.add(0, folderAttr.get(b).text());
                        foldersIds.add(0, folderAttr.get(b).val());
                        firstAdded = true;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                if (firstAdded == false)
                {
                    foldersNames.add(b, folderAttr.get(b).text());
                    foldersIds.add(b, folderAttr.get(b).val());
                }
            }

            // Setting this adapter makes the spinner fire its initial selection, which the
            // spnFirstSelection flag swallows.
            spinnerArrayAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.layout_spinner_item, foldersNames);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.layout_spinner_item);
            spnMsgFolder.setAdapter(spinnerArrayAdapter);

            // A new list adapter over the freshly filled privateMessageList.
            MLadapater = new MessageListAdapter(getActivity().getApplicationContext(), R.layout.list_message, privateMessageList);
            pgbPm.setVisibility(View.GONE);

            try
            {
                // Resets the first tab's title to the first entry of the categories array; a null
                // tabLayout or a missing tab is caught and ignored.
                String[] categories = getResources().getStringArray(R.array.categories);
                tabLayout.getTabAt(0).setText(categories[0]);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            txvSayfa.setText(String.valueOf(sayfaNum));
            lstMsg.setVisibility(View.VISIBLE);
            spnMsgFolder.setVisibility(View.VISIBLE);
            lstMsg.setAdapter(MLadapater);
            isLoaded = true;

            // Fetches the site's smiley list; smilieDoc stays null until this result arrives, and
            // is then used by ConversationAdapter and by the send button's smiley replacement.
            new XWebReq.FetchPageTask(getActivity().getApplicationContext(), getActivity().getString(R.string.site_addr) + "misc.php?do=getsmilies&editorid=vB_Editor_001", false, new XWebReq.PageFetcherEvent() {
                @Override
                public void onResult(String page) {
                    smilieDoc = Jsoup.parse(page);
                }
            }).execute();
        }
        catch (Exception ex)
        {
            // On any parse failure the list is still shown and marked loaded, with the adapter
            // from the last successful load or none on the first.
            ex.printStackTrace();
            txvSayfa.setText(String.valueOf(sayfaNum));
            lstMsg.setVisibility(View.VISIBLE);
            spnMsgFolder.setVisibility(View.VISIBLE);
            lstMsg.setAdapter(MLadapater);
            isLoaded = true;
            pgbPm.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one message page and builds the conversation dialog: header from the row fields,
     * conversation list, reply box, smiley picker, profile link and the send button wired to
     * SendPM.
     */
    private void ShowConversation(final String url)
    {
        new XWebReq.FetchPageTask(getActivity().getApplicationContext(), url, true, new XWebReq.PageFetcherEvent()
        {
            @Override
            public void onResult(String pageSrc)
            {
                try {
                    try {
                        // Dismisses the loading dialog opened by the row click; a failure here is
                        // caught so the message still opens.
                        if (pgbDialog.isShowing())
                            pgbDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Document document = Jsoup.parse(pageSrc);
                    String rawMsg;

                    try {
                        // The message text comes from the first textarea with line-break tags
                        // removed; if there is none, the element with id "post_message_" is used
                        // instead.
                        rawMsg = document.getElementsByTag("textarea").get(0).text().replace("<br/>", "").replace("<br />", "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        rawMsg = document.getElementById("post_message_").text().replace("<br/>", "").replace("<br />", "");
                    }

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    // Full-screen dialog with a black theme and no title bar.
                    final Dialog msgDialog = new Dialog(getActivity(), android.R.style.Theme_Black);
                    msgDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    msgDialog.setContentView(inflater.inflate(R.layout.layout_conversation, null));
                    final ListView lstConv = (ListView) msgDialog.findViewById(R.id.lstConv);
                    ((TextView) msgDialog.findViewById(R.id.txvMsgSnd)).setText(" " + sender);
                    ((TextView) msgDialog.findViewById(R.id.txvMsgTtl)).setText(" " + title);
                    ((TextView) msgDialog.findViewById(R.id.txvMsgDt)).setText(fulldate + " ");
                    ((TextView) msgDialog.findViewById(R.id.txvMsgHr)).setText(date + " " + hour + " ");

                    final EditText edtxMsg = (EditText) msgDialog.findViewById(R.id.edtxMsg);
                    edtxMsg.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent)
                        {
                            StylesHandler sh = new StylesHandler();

                            // The first touch shows the style bar and sets the switch, the next
                            // only resets it; returning false lets the EditText still handle the
                            // touch itself.
                            if(styleSwitch != 1)
                            {
                                styleSwitch = 1;
                                sh.stylerShow(edtxMsg, getActivity());
                            }
                            else
                                styleSwitch = 0;

                            return false;
                        }
                    });

                    // Defaults to 1; it becomes 0 when the first folder name, the selected folder
                    // placed at index 0 by MsgBoxLister, contains "Giden".
                    int isInbox = 1;

                    try
                    {
                        if(foldersNames.get(0).contains("Giden"))
                            isInbox = 0;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    JSHandler jsHandler = new JSHandler();
                    // getConv returns the conversation entries at index 0 and a parallel array at
                    // index 1 that is handed to the adapter and later read per row as the link
                    // source.
                    ArrayList<String[]> convList = jsHandler.getConv(rawMsg, sender, getActivity().getTitle().toString(), "", getActivity().getApplication(), isInbox);
                    String[] msgSalt = convList.get(1);

                    Cadapter = new ConversationAdapter(getActivity(), convList.get(0), sender, msgSalt, smilieDoc);
                    lstConv.setAdapter(Cadapter);

                    // Final copy of the raw message so the listeners below can read it.
                    final String finrmsg = rawMsg;
                    lstConv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l)
                        {
                            final String[] options = {"Mesajı Kopyala", "Mesajdaki Linkleri Göster"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                            builder.setTitle("Yapılacak İşlemi Seçiniz");
                            builder.setItems(options, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    // Passes the chosen option, the dialog, that row's message and
                                    // salt, and the whole raw message.
                                    MsgOptionsHandler(options[i], msgDialog, Cadapter.getMsg(position), finrmsg, Cadapter.getSalt(position));
                                }
                            });
                            builder.show();
                        }
                    });

                    ImageButton btnSendMsg = (ImageButton) msgDialog.findViewById(R.id.btnSendMsg);
                    btnSendMsg.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Animation anim = new AlphaAnimation(0.3f, 1.0f);
                            anim.setDuration(500);
                            view.startAnimation(anim);
                            String newmessage = finrmsg;
                            // Only text longer than one character is sent; a single "a" shows the
                            // warning toast instead.
                            if (edtxMsg.getText().toString().length() > 1)
                            {
                                // The conversation is rebuilt with the typed text passed to
                                // getConv and the inbox flag fixed at 1, so the new reply shows in
                                // the dialog before it is posted.
                                lstConv.setAdapter(null);

                                JSHandler jsHandler = new JSHandler();
                                ArrayList<String[]> convList = jsHandler.getConv(finrmsg, sender, getActivity().getTitle().toString(), edtxMsg.getText().toString(), getActivity(), 1);
                                String[] msgSalt = convList.get(1);
                                Cadapter = new ConversationAdapter(getActivity(), convList.get(0), sender, msgSalt, smilieDoc);
                                lstConv.setAdapter(Cadapter);

                                String signature = new JSHandler().getAPPSig();

                                // In a message with smileys each inline smiley image is replaced
                                // by the alt text of the element "smilie_" + its id in smilieDoc,
                                // so a tag with smilieid="12" becomes the alt of smilie_12; an
                                // exception, such as smilieDoc still null, stops the replacements.
                                if (finrmsg.contains("smilieid"))
                                {
                                    String smilieId;
                                    try {
                                        Pattern pattern = Pattern.compile("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"[0-9]+\" class=\"inlineimg\" />");
                                        Matcher matcher = pattern.matcher(newmessage);
                                        while (matcher.find()) {
                                            smilieId = matcher.group().replaceAll("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"", "").replace("\" class=\"inlineimg\" />", "").trim();
                                            newmessage = newmessage.replace(matcher.group(), smilieDoc.getElementById("smilie_" + smilieId).attr("alt"));
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // Any smiley tag left after the replacement loop is removed
                                    // from the quoted text.
                                    newmessage = newmessage.replaceAll("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"[0-9]+\" class=\"inlineimg\" />", ""); // Removes other smiley tags.
                                }
                                else
                                {
                                    newmessage = newmessage.replaceAll("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"[0-9]+\" class=\"inlineimg\" />", ""); // Removes other smiley tags.
                                }

                                // The body is the converted quoted message, then the typed text,
                                // then the signature, passed through htmlspecialcharsReverse; the
                                // fetched document supplies the title, token and recipient.
                                SendPM(url, document, new JSHandler().htmlspecialcharsReverse(newmessage + edtxMsg.getText().toString() + signature));
                                edtxMsg.setText("");

                                // The dialog closes 100 ms after the send starts.
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        msgDialog.dismiss();
                                    }
                                }, 100);
                            }
                            else
                            {
                                try
                                {
                                    Toast.makeText(getActivity(), "Lütfen geçerli bir mesaj giriniz.", Toast.LENGTH_SHORT).show();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });

                    ((TextView) msgDialog.findViewById(R.id.txvMsgSnd)).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            msgDialog.dismiss();
                            // The profile link is looked up by the tapped row's position, relying
                            // on userLinks being in the same order as the list rows.
                            showProfile(userLinks.get(lstPos), sender);
                        }
                    });

                    final ImageButton imgBack = (ImageButton) msgDialog.findViewById(R.id.btnConvBack);
                    imgBack.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            msgDialog.dismiss();
                        }
                    });

                    final ImageButton btnSelectSmiley = (ImageButton) msgDialog.findViewById(R.id.btnSmiley);
                    btnSelectSmiley.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            SmileyHandler smileyHandler = new SmileyHandler();
                            smileyHandler.show(getActivity().getApplicationContext(), getActivity(), edtxMsg);
                        }
                    });

                    msgDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure while building the dialog is logged and reported with a toast,
                    // and no dialog is shown.
                    Toast.makeText(getActivity(), "Hata: Mesaj yüklenemedi.", Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    /**
     * Posts a reply to the message whose page is url, using values scraped from that page, and
     * reloads the list when the response arrives.
     */
    private void SendPM(String url, Document document, String msg)
    {
        String site_addr = getActivity().getResources().getString(R.string.site_addr);

        // Keeps the last "showpm&pmid=<digits>" in the URL: "...do=showpm&pmid=4711" gives "4711",
        // and a URL without one leaves it empty.
        String pmId = "";
        Pattern pattern = Pattern.compile("showpm&pmid=[0-9]+");
        Matcher matcher = pattern.matcher(url);
        while (matcher.find())
        {
            pmId = matcher.group().replace("showpm&pmid=", "");
        }


        // Title from the first "smallfont" inside "td_post_", recipient from the first
        // "bigusername", token from the securitytoken input; a page missing any of these throws
        // here.
        String msgTitle = document.getElementById("td_post_").getElementsByClass("smallfont").get(0).text();
        String userID = new XWebReq().getIDFromUserLink(document);
        String replyUser = document.getElementsByClass("bigusername").get(0).text();
        String securityToken = document.select("input[name=securitytoken]").get(0).val();

        // The message and title are form-encoded in ISO-8859-9, the charset XWebReq writes the
        // body in; the recipient is escaped and followed by "+%3B+", a form-encoded " ; ".
        try
        {
            msg = URLEncoder.encode(msg, "ISO-8859-9");
            msgTitle = URLEncoder.encode(msgTitle, "ISO-8859-9");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        // Form body for "insertpm", including the pmid being replied to, the logged-in user id,
        // the encoded title and the escaped recipient.
        String params = "message=" + msg +
                "&wysiwyg=0" +
                "&styleid=0" +
                "&fromquickreply=1" +
                "&s=" +
                "&securitytoken=" + securityToken +
                "&do=insertpm" +
                "&pmid=" + pmId +
                "&loggedinuser=" + userID +
                "&parseurl=1" +
                "&signature=1" +
                "&title=" + msgTitle +
                "&recipients=" + new XWebReq().escapeHTMLnURL(replyUser) + "+%3B+" +
                "&forward=0" +
                "&savecopy=1" +
                "&sbutton=G%F6nder";


        // The pmid is repeated in the query string as well as in the form body.
        new XWebReq.SendDataTask(getActivity().getApplicationContext(), site_addr + "private.php?do=insertpm&pmid=" + pmId, params, false, new XWebReq.DataSenderEvent()
        {
            @Override
            public void onResult(String pageSrc)
            {
                Document resultPage = Jsoup.parse(pageSrc);

                try
                {
                    // The second "tcat" text decides the toast: containing "hata" means the send
                    // failed; a page without that element is reported as sent.
                    String msgSrc = resultPage.getElementsByClass("tcat").get(1).text();

                    if (msgSrc.contains("hata") == false)
                        Toast.makeText(getActivity(), "Özel mesajınız gönderildi.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), "Mesaj gönderilirken hata oluştu.", Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "Özel mesajınız gönderildi.", Toast.LENGTH_SHORT).show();
                }

                // The list is reloaded after either outcome.
                LoadMsgBox(FOLDER_ID);
            }
        }).execute();
    }

    /**
     * Handles one option from a conversation row: copy the row as plain text, or list the links
     * found in that row's salt in a dialog.
     */
    private void MsgOptionsHandler(String option, Dialog dialog, String item, String msg, String salt)
    {
        if (option.contains("Mesajı Kopyala"))
        {
            try
            {
                // The item is parsed as HTML and its text copied; if parsing fails the raw item is
                // copied.
                copyToClipBoard(Jsoup.parse(item).text());
            }
            catch (Exception ex)
            {
                copyToClipBoard(item);
            }
        }
        else if (option.contains("Mesajdaki Linkleri Göster"))
        {
            // Reuses the page-picker layout, hiding its input and button and showing its list
            // instead.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final Dialog numPickerDialog = new Dialog(getActivity());
            numPickerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            numPickerDialog.setContentView(inflater.inflate(R.layout.layout_numberpicker, null));
            final EditText np = (EditText) numPickerDialog.findViewById(R.id.edtxSetPage);
            Button btnSetPage = (Button) numPickerDialog.findViewById(R.id.btnSetPage);
            np.setVisibility(View.GONE);
            btnSetPage.setVisibility(View.GONE);
            final ListView tmpLst = (ListView) numPickerDialog.findViewById(R.id.lstTmpPicker);
            tmpLst.setVisibility(View.VISIBLE);
            ArrayList<String> tmpArr = new ArrayList<String>();

            JSHandler scripts = new JSHandler();
            // Scans the salt with JSHandler's link pattern; each match has quotes and some fixed
            // fragments stripped, and ".pngp" and ".jpgp" are cut back to ".png" and ".jpg".
            Pattern pat = Pattern.compile(scripts.getLinkRegex());
            Matcher matcher = pat.matcher(salt);
            String link;
            while (matcher.find())
            {
                // Each match is normalised; a link already in the list is skipped, so duplicates
                // appear once.
                link = matcher.group().replaceAll("\"", "").replace("p','500');", "").replace(".pngp", ".png").replace(".jpgp", ".jpg").replace("<a href", ".");
                if (!tmpArr.contains(link))
                {
                    tmpArr.add(link);
                }
            }

            pat = Pattern.compile("\\[url=https://www(.+?)]");
            matcher = pat.matcher(salt);

            while (matcher.find())
            {
                link = matcher.group().replace("[url=", "").replace("]", "");
                tmpArr.add(link);
            }

            // The stock list row is reused with its text colour forced to white.
            ArrayAdapter<String> urlsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, tmpArr)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);
                    TextView text = (TextView) view.findViewById(android.R.id.text1);

                    text.setTextColor(Color.parseColor("#FFFFFF"));

                    return view;
                }
            };
            tmpLst.setAdapter(urlsAdapter);
            tmpLst.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l)
                {
                    final String[] options = {"Kopyala", "Linki Aç"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    builder.setTitle("Yapılacak İşlemi Seçiniz");
                    builder.setItems(options, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // The tapped row's link text is passed on with the chosen option.
                            LinkOptionHandler(options[i], tmpLst.getItemAtPosition(position).toString());
                        }
                    });
                    builder.show();
                }
            });
            numPickerDialog.show();
        }
    }

    /**
     * Opens ProfileFragment for the given profile URL and user name, replacing the drawer layout's
     * content and adding to the back stack so back returns here.
     */
    private void showProfile(String url, String currentUserName)
    {
        ProfileFragment nextFrag = ProfileFragment.getInstance();
        Bundle bundle = new Bundle();
        // The URL goes in under both "data" and "userlink"; "who" is always "nobody".
        bundle.putString("data", url);
        bundle.putString("who", "nobody");
        bundle.putString("username", currentUserName);
        bundle.putString("userlink", url);
        nextFrag.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.drawer_layout, nextFrag, "").addToBackStack(null).commit();
    }

    /**
     * Puts the text on the system clipboard as plain text and confirms with a toast; any failure
     * is only logged.
     */
    private void copyToClipBoard(String data)
    {
        try
        {
            ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData clip = android.content.ClipData.newPlainText("THT Mobil", data);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity().getApplicationContext(), "Kopyalandı.", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * "Kopyala" is tested first and "Linki Aç" does not contain it, so each option reaches exactly
     * one branch; any other text does nothing.
     */
    private void LinkOptionHandler(String option, String item)
    {
        if (option.contains("Kopyala"))
        {
            copyToClipBoard(item);
        }
        else if (option.contains("Linki Aç"))
        {
            openInBrowser(item);
        }
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW for it; a failure, such as no app to
     * handle the URI, is only logged.
     */
    private void openInBrowser(String url)
    {
        try
        {
            Uri uri = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(launchBrowser);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards the URI to the interaction listener when one is set; with none it does nothing.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback for passing a URI from this fragment to its host.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
}
