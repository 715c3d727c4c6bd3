package com.evbetec.mobil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetec.adapters.AnnouncementAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AnnouncementActivity extends AppCompatActivity {
    private ProgressBar pgb;
    private ListView lstAnn;
    private SwipeRefreshLayout swp;
    private AnnouncementAdapter adapter;

    private void init(){
        pgb = (ProgressBar)findViewById(R.id.pgbAnn);
        lstAnn = (ListView)findViewById(R.id.lstAnn);
        swp = (SwipeRefreshLayout)findViewById(R.id.swiperefreshAnn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        init();

        try{ //Bildirimleri kapatır.
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            try
            {
                // This clears every notification this app has posted once the announcements screen
                // opens.
                mNotificationManager.cancelAll();
            }catch(Exception ee){
                ee.printStackTrace();
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        Loaded(false);

        try {
            //Geri tuşunu ekler.
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        } catch (Exception e) {
            e.printStackTrace();
        }

        swp.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator stays for one second, then Loaded(false) hides the list and starts
                // a fresh download.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swp.setRefreshing(false);
                        Loaded(false);
                    }
                }, 1000); //1 sn.
            }
        });

        //Aşşağıdaki kodlar List'Görünümünün üstündeyken swipe yapılmasını sağlıyor.
        lstAnn.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list counts as top position 0, so swiping stays enabled when there are
                // no rows.
                int topRowVerticalPosition =
                        (lstAnn == null || lstAnn.getChildCount() == 0) ?
                                0 : lstAnn.getChildAt(0).getTop();
                // Refresh is allowed only while the first row sits fully at the top. Otherwise a
                // pull-down scrolls the list instead.
                swp.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        lstAnn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row fades it from 30% to full opacity over 500 ms, replaces the
                // snippet with adapter.getItem(i) rendered as HTML and hides the "more" marker.
                Animation animation1 = new AlphaAnimation(0.3f, 1.0f); //Animasyon için gösterge oluşturuldu.
                animation1.setDuration(500); //Animasyonun süresi belirlendi.
                view.startAnimation(animation1); //Mesaj'ın başlarken görüntüsü belirlendi.

                TextView msg = (TextView)view.findViewById(R.id.txvAnnText);
                msg.setText(Html.fromHtml(adapter.getItem(i).toString())); //Mesaj yazısının tamamının görünmesi için.

                TextView more = (TextView)view.findViewById(R.id.txvAnnMore);
                more.setVisibility(View.GONE); //Devamı göstergesi gizlendi.
            }
        });

        lstAnn.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // OptionHandle matches by the label text, so these labels must keep the words it
                // tests for.
                final String[] options = {"Linkleri Göster", "Kopyala"};
                AlertDialog.Builder b = new AlertDialog.Builder(AnnouncementActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                b.setTitle("Yapılacak İşlemi Seçiniz");
                b.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Seçeneklerle ilgili işlemlere yönlendiriliyor.
                        OptionHandle(options[which], i, adapter.getHtml(i));
                    }
                });
                b.show();
                return true; //Uzun basma tüketildi: bırakınca satır tıklaması çalışmaz.
            }
        });
    }

    //Geri tuşuna basılınca çalışır.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only home, closes the screen.
        this.onBackPressed(); //Sayfayı kapatır.
        return true;
    }

    private void Loaded(Boolean state){ //state: Sayfanın yüklenip yüklenmediğini gösterir.
        if(state){ //Sayfa yüklendiyse
            lstAnn.setVisibility(View.VISIBLE);
            pgb.setVisibility(View.GONE);
        } else {
            lstAnn.setVisibility(View.GONE);
            pgb.setVisibility(View.VISIBLE);
            // Each call starts a new download. The list stays hidden until HandleAnnounces calls
            // Loaded(true).
            new GetPageSource().execute(); //Sayfa kaynağı alma işlemini başlatır.
        }
    }

    private void HandleAnnounces(String src){
        try{
            //Listeyi dolduracak datalar için diziler tanımlandı.
            Document parser = Jsoup.parse(src);
            ArrayList<String> annTitle = new ArrayList<>();
            ArrayList<String> annTime = new ArrayList<>();
            ArrayList<String> annMsg = new ArrayList<>();
            ArrayList<String> annHtml = new ArrayList<>();
            ArrayList<String> annMsgLink = new ArrayList<>();

            //Duyuru elemanları class adına göre ayrıştırılıyor.
            Elements outers = parser.getElementsByClass("post-outer");

            //outers elementi for döngüsü ile tararak her ayrışım başka bir dizide Listeye eklenecek değerleri tutuyor.
            for(int i=0; i<outers.size(); i++){
                // A post missing any of h3, timestamp-link, post-snippet or jump-link throws on
                // get(0) and is skipped whole, so the five lists always keep the same length and
                // stay aligned by index.
                try{
                    String title = outers.get(i).getElementsByTag("h3").get(0).text(); //Başlık.
                    String time = outers.get(i).getElementsByClass("timestamp-link").get(0).text(); //Paylaşım zamanı.
                    String msg = outers.get(i).getElementsByClass("post-snippet").get(0).html(); //Mesaj içeriği.
                    String nchtml = outers.get(i).getElementsByClass("post-snippet").get(0).html(); //Bu değer html kodlarına ihtiyaç duyulması durumunda kullanılacak.
                    // Only the last href inside jump-link is kept, as its value: href="x" becomes x.
                    // With no href the value stays empty.
                    String msglink = ""; //Paylaşım linki.

                    //Bir sonraki adımda kullanılıyor: Mesaj linki bulacak regex.
                    Pattern pattern = Pattern.compile("href=\"(.+?)\"");

                    //Duyuryu mesaj linki elementi alınıyor.
                    Elements tmpelm = outers.get(i).getElementsByClass("jump-link");

                    //Element içinde regex pattern 'i aranarak ifade "href" bir daha aranıyor.
                    Matcher matcher = pattern.matcher(tmpelm.get(0).html());

                    //Bulunan şey atanıyor.
                    while(matcher.find()) msglink = matcher.group(1).replace("\"", "");

                    //Listeye eklenecek her eleman dizilere veriliyor.
                    annTitle.add(title);
                    annTime.add(time);
                    annMsg.add(msg);
                    annHtml.add(nchtml);
                    annMsgLink.add(msglink);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            //Tüm bilgiler listeye eklenmeye hazır. Adapter' a veriliyor.
            adapter = new AnnouncementAdapter(getApplicationContext(),
                    annTitle.toArray(new String[0]),
                    annTime.toArray(new String[0]),
                    annMsg.toArray(new String[0]),
                    annHtml.toArray(new String[0]),
                    annMsgLink.toArray(new String[0])
                    );

            // onPostExecute already runs on the main thread, so this runnable runs at once. The
            // adapter is attached before the list is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lstAnn.setAdapter(adapter);
                    Loaded(true);
                }
            });
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void OptionHandle(String title, int position, String nchtml){
        //Seçeneğin başlığına göre oluşturulacak diyalog penceresine karar vermek için kullanılıyor.
        if(title.contains("Linkleri Göster")){ //Açılacak pencere başlığı bu ise
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog pd = new Dialog(this);
            // requestFeature must come before setContentView, or Android throws.
            pd.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            pd.setContentView(inflater.inflate(R.layout.layout_numberpicker,null)); //Oluşturduğumuz xml sayfası dialoga ekleniliyor.
            EditText edxPage = (EditText)pd.findViewById(R.id.edtxSetPage);
            edxPage.setVisibility(View.GONE); //Sayfa ayarlama seçeneği gizlendi.
            Button btnPage = (Button)pd.findViewById(R.id.btnSetPage);
            btnPage.setVisibility(View.GONE); //Sayfa ayarlama onay seçeneği gizlendi.
            final ListView tmpLst = (ListView)pd.findViewById(R.id.lstTmpPicker); //Linklerin listeleneceği liste görünümü.
            tmpLst.setVisibility(View.VISIBLE); //Listeyi açıkta bıraktık.

            //Aşşağıdaki dizi sonradan listeye verilecek.
            ArrayList<String> tmpArr = new ArrayList<>();
            JSHandler scripts = new JSHandler();

            //Gelen mesaj sayfa kaynağı içinden link arayacak regex pattern
            Pattern p = Pattern.compile(scripts.getLinkRegex());
            //Mesaj içinde link aranıyor.
            Matcher m = p.matcher(nchtml);

            //Bul bitene kadar döngü.
            while(m.find()){
                //Link filtrelenmeden önce link'ten gereksiz kısımları temizliyoruz.
                String link = m.group().replaceAll("\"", "");
                link = link.replace("p','500');", "");
                link = link.replace(".pngp", ".png");
                link = link.replace(".jpgp", ".jpg");
                link = link.replace("<a href", ".");

                //Eğer link' te yoksa filtreden geçsin.
                if(!tmpArr.contains(link) && linkFilter(link)){
                    tmpArr.add(link); //Dizide tutulacak.
                }
            }

            ArrayAdapter<String> urlsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tmpArr) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text = (TextView)view.findViewById(android.R.id.text1);
                    // Row text is set to white for every link.
                    text.setTextColor(Color.parseColor("#FFFFFF"));
                    return view;
                }
            };

            tmpLst.setAdapter(urlsAdapter);

            tmpLst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // LinkOptionHandler matches by the label text, so these labels must keep the
                    // words it tests for.
                    final String[] options = {"Kopyala", "Linki Aç"};
                    AlertDialog.Builder b = new AlertDialog.Builder(AnnouncementActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                    b.setTitle("Yapılacak İşlemi Seçiniz");
                    b.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Seçeneklerle ilgili işlemlere yönlendiriliyor.
                            LinkOptionHandler(options[which], tmpLst.getItemAtPosition(i).toString());
                        }
                    });
                    b.show();
                }
            });

            pd.show(); //Dialog açılıyor.
        } else if(title.contains("Kopyala")){ //Açılacak pencere başlığı bu ise
            // Copies the long-pressed row's text; adapter.getItem holds its HTML, so the tags are
            // stripped.
            copyToClipBoard(Jsoup.parse(adapter.getItem(position).toString()).text());
        }
    }

    private void LinkOptionHandler(String title, String url){ //Linkler seçildiğinde yapılacak işlemler.
        if(title.contains("Kopyala")) copyToClipBoard(url);
        else if(title.contains("Linki Aç")) openInBrowser(url);
    }

    private void copyToClipBoard(String msg) { //Kopyalama işlemi için.
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("THT Mobil", msg);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "Kopyalandı.", Toast.LENGTH_SHORT).show();
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //Duyuru sitesinin kendi linkleri listeye alınmaz.
    private Boolean linkFilter(String link){
        if(link.contains("news.example")) return false;
        else return true;
    }

    //Linkleri tarayıcıda açmak için.
    private void openInBrowser(String url){
        try{
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // Exceptions, such as no app being able to handle the URI, are only logged.
            startActivity(intent);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * This is an inner class, so its callbacks reach the activity's fields. doInBackground runs
     * off the main thread, and onPostExecute runs on it.
     */
    public class GetPageSource extends AsyncTask<Void,Void,Void> {
        private String pageSource="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BufferedReader reader = null;
            try{
                // updated-max gets only the current year as a number, and at most 100 posts are
                // asked for.
                URL url = new URL("https://news.example/search?updated-max="+(Calendar.getInstance().get(Calendar.YEAR))+"&max-results=100");

                // read text returned by server
                URLConnection conn = url.openConnection();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String str="", line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so each line gets "\n" back.
                    str+=line+"\n";
                }
                pageSource = str;
            } catch(Exception ex)
            {
                // On any failure pageSource stays empty. onPostExecute then says so, and
                // HandleAnnounces finds no posts and shows an empty list.
                ex.printStackTrace();
            } finally {
                try { if(reader != null) reader.close(); } catch(Exception e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(pageSource.isEmpty()) Toast.makeText(getApplicationContext(), "Duyurular yüklenemedi.", Toast.LENGTH_SHORT).show();
            HandleAnnounces(pageSource);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }
}
