/*
 * Polls the forum for notification counts and a separate announcements page each time the service
 * is started, and turns what it finds into system notifications. The forum page arrives through
 * the onResult callback of XWebReq.FetchPageTask. HandleSource reads the total after the
 * "Bildirimleriniz:" label and four per-category counts from the notifications_menu table, then
 * NotifyUser posts one notification (id 0) that opens MainActivity; if the label is missing, the
 * service stops itself. In parallel, GetPageSource downloads the announcements page and
 * HandleAnnounces posts one notification per post (ids from 1) that opens AnnouncementActivity. A
 * single "date|count" row in anntable, read by getDbInfo and written by updateDbInfo, decides
 * whether announcements are posted again.
 */
package com.evbetec.mobil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.evbetec.handlers.SqlAnnDbHandler;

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

public class AppService extends Service {

    /**
     * Returning null means clients cannot bind, so the service runs only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Both fetches are launched again on every start request and finish in no fixed order relative
     * to each other. Failures in either one are only printed, and START_STICKY asks the system to
     * recreate the service if its process is killed.
     */
    @Override
    public int onStartCommand(Intent arg0, int flags, int startId) {
        try {
            new XWebReq.FetchPageTask(getApplicationContext(), getResources().getString(R.string.site_addr), false, new XWebReq.PageFetcherEvent() {
                @Override
                public void onResult(String cnt) {
                    try {
                        // The document's text is searched for the label and total, while the
                        // Document itself is used to walk the menu table.
                        Document doc=Jsoup.parse(cnt);
                        HandleSource(doc.text(), doc);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }).execute();
            // Its onPostExecute calls HandleAnnounces on the main thread once the download
            // finishes.
            new GetPageSource().execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Expects pageSource to be the text of doc, so the label search and the table walk read the
     * same page.
     */
    public void HandleSource(String pageSource, Document doc){
        try {
            if (pageSource.contains("Bildirimleriniz:")) {
                // Reads the whole number after the label, e.g. 106 from "Bildirimleriniz: 106", up
                // to the first character that is not a digit. A non-numeric value throws and posts
                // nothing.
                String notifications = String.valueOf(Integer.parseInt(pageSource.substring(pageSource.indexOf("Bildirimleriniz:") + 16).trim().split("[^0-9]")[0]));
                // A count stays 0 when its row is absent or unreadable, and NotifyUser then leaves
                // that category out of the expanded text.
                int msg = 0;
                int vm = 0;
                int fr = 0;
                int mn = 0;
                try {
                    // Each row whose text holds a category label takes its count from the second
                    // cell. The inner catch skips a row that has fewer than two cells or a
                    // non-numeric count, and the loop keeps going. If no element has id
                    // notifications_menu, getElementById returns null and the outer catch swallows
                    // the exception, so the notification is still posted with all four counts at
                    // 0.
                    for (int i = 0; i < doc.getElementById("notifications_menu").getElementsByTag("tr").size(); i++) {
                            try {
                                if (doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).text().contains("Okunmamış Özel Mesaj")) {
                                    msg = Integer.valueOf(doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).getElementsByTag("td").get(1).text());
                                } else if (doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).text().contains("Okunmamış Ziyaretçi Mesajları")) {
                                    vm = Integer.valueOf(doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).getElementsByTag("td").get(1).text());
                                } else if (doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).text().contains("Arkadaşlık İstekleri")) {
                                    fr = Integer.valueOf(doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).getElementsByTag("td").get(1).text());
                                } else if (doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).text().contains("Sizden Bahsedenler")) {
                                    mn = Integer.valueOf(doc.getElementById("notifications_menu").getElementsByTag("tr").get(i).getElementsByTag("td").get(1).text());
                                }
                            }catch (Exception f){
                                f.printStackTrace();
                            }
                        }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Posted whenever the label is found, even when all four counts are 0; the
                // collapsed text then carries only the total.
                NotifyUser(notifications, msg, vm, fr, mn);
            } else {
                // Stopping through an intent for this same class ends the service when the page
                // has no notification label.
                Intent i = new Intent(this, AppService.class);
                stopService(i);
            }
            } catch (Exception e) {
                    e.printStackTrace();
                }
    }

    /**
     * Adds one line to the expanded text for each nonzero count, in the fixed order private
     * messages, visitor messages, friend requests, mentions. For example, pm=2, vm=0, fr=1, mn=0
     * gives "Özel Mesajlar: 2 \nArkadaşlık İstekleri: 1 \n", and content "5" gives the collapsed
     * text "5 yeni bildirimiz var.".
     */
    public void NotifyUser(String content, int pm, int vm, int fr, int mn){
        String subText="";
        if(pm!=0){
            subText+="Özel Mesajlar: "+String.valueOf(pm)+" \n";
        }
        if(vm!=0){
            subText+="Ziyaretçi Mesajları: "+String.valueOf(vm)+" \n";
        }
        if(fr!=0){
            subText+="Arkadaşlık İstekleri: "+String.valueOf(fr)+" \n";
        }
        if(mn!=0){
            subText+="Sizden Bahsedenler: "+String.valueOf(mn)+" \n";
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.tht)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.tht))
                        .setContentTitle("Forum Mobil")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(subText))
                        .setContentText(content+" yeni bildirimiz var.");
        // Tapping opens MainActivity with extra "extra" set to "notification", placed on top of
        // its declared parent stack so that Back leads to the parent.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("extra", "notification");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT lets a later call with request code 0 refresh the stored intent's
        // extras instead of keeping the old ones.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0, PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new count replace the previous notification; HandleAnnounces
        // uses ids from 1, so the two kinds do not collide.
        mNotificationManager.notify(0, mBuilder.build());
    }


    /**
     * Extracts the title, timestamp, snippet text, snippet HTML and jump-link href of each element
     * with class post-outer into five lists of equal length. Every value of a post is read before
     * any is added, so a post missing its heading, timestamp, snippet or jump link throws and is
     * skipped whole, which keeps the lists aligned.
     */
    private void HandleAnnounces(String pageSource){
        try{
            Document doc=Jsoup.parse(pageSource);
            ArrayList annsTitle=new ArrayList();
            ArrayList annsTime=new ArrayList();
            ArrayList annsMsg=new ArrayList();
            ArrayList annsHtml=new ArrayList();
            ArrayList annsMsgLink=new ArrayList();
            Elements anns=doc.getElementsByClass("post-outer");
            for(int i=0;i<anns.size();i++){
                try{
                    String title=anns.get(i).getElementsByTag("h3").get(0).text();
                    String time=anns.get(i).getElementsByClass("timestamp-link").get(0).text();
                    String msg=anns.get(i).getElementsByClass("post-snippet").get(0).text();
                    String msghtml=anns.get(i).getElementsByClass("post-snippet").get(0).html();
                    String msglink="";
                    String REGEX = "href=\"(.+?)\"";
                    Pattern p = Pattern.compile(REGEX);
                    Matcher m = p.matcher(anns.get(i).getElementsByClass("jump-link").get(0).html());
                    // Keeps the last href in the jump link: its value, so href="/p/x" becomes
                    // /p/x.
                    while( m.find() ){
                        msglink= m.group(1).replace("\"","");
                    }
                    annsTitle.add(title);
                    annsTime.add(time);
                    annsMsg.add(msg);
                    annsHtml.add(msghtml);
                    annsMsgLink.add(msglink);
                }catch (Exception f){
                    f.printStackTrace();
                }
            }
            // This one pending intent, which opens AnnouncementActivity, is shared by all
            // announcement notifications posted in this call.
            Intent resultIntent = new Intent(this, AnnouncementActivity.class);
            resultIntent.putExtra("extra", "notification");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(AnnouncementActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0, PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Builder mBuilder;
           try{
               // Stored info is "date|count", the date as year.dayOfYear. The default " | " splits
               // into " " and " ", which never equal a date, so on first run every post is notified.
               String d[]=getDbInfo().split("[|]");
               // On a new date all posts are notified. On the same date they are notified only if
               // the post count has changed.
               if(!(Calendar.getInstance().get(Calendar.YEAR)+"."+Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).equals(d[0])){
                   for(int a=0;a<annsTitle.size();a++) {
                           mBuilder = new NotificationCompat.Builder(this)
                                   .setSmallIcon(R.mipmap.tht)
                                   .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                           R.mipmap.tht))
                                   .setContentTitle(annsTitle.get(a).toString())
                                   .setSubText(annsTime.get(a).toString())
                                   .setStyle(new NotificationCompat.BigTextStyle().bigText(annsMsg.get(a).toString()))
                                   .setContentText(annsMsg.get(a).toString());
                           mBuilder.setContentIntent(resultPendingIntent);
                           NotificationManager mNotificationManager =
                                   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                           // Ids follow post order, so re-posting replaces earlier notifications
                           // at the same index. If the page now has fewer posts, notifications
                           // with higher ids from an earlier run stay up.
                           mNotificationManager.notify(a + 1, mBuilder.build());

                   }
               }else{
                   // Compares the post count as text, so 7 posts against a stored "...|7" posts
                   // nothing.
                   if(!String.valueOf(annsTitle.size()).equals(d[1])) {
                           for(int a=0;a<annsTitle.size();a++) {
                                   mBuilder = new NotificationCompat.Builder(this)
                                           .setSmallIcon(R.mipmap.tht)
                                           .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                                   R.mipmap.tht))
                                           .setContentTitle(annsTitle.get(a).toString())
                                           .setSubText(annsTime.get(a).toString())
                                           .setStyle(new NotificationCompat.BigTextStyle().bigText(annsMsg.get(a).toString()))
                                           .setContentText(annsMsg.get(a).toString());
                                   mBuilder.setContentIntent(resultPendingIntent);
                                   NotificationManager mNotificationManager =
                                           (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                   mNotificationManager.notify(a + 1, mBuilder.build());

                           }
                   }
               }
               // Written after posting, as YEAR.DAY_OF_YEAR|count, so a later run on the same day
               // with the same count posts nothing. It is skipped when anything above throws.
               updateDbInfo(Calendar.getInstance().get(Calendar.YEAR)+"."+Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+"|"+String.valueOf(annsTitle.size()));
           }catch (Exception e){
               e.printStackTrace();
           }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the info column of the last row the query yields, or the default " | " when the
     * table is empty or the read fails; the exception is dropped silently. The finally block
     * closes the cursor and the database whether or not the read succeeded.
     */
    public String getDbInfo(){
        String info=" | ";
        SQLiteDatabase db = null;
        Cursor read = null;
        try{
            SqlAnnDbHandler anntable=new SqlAnnDbHandler(getApplicationContext());
            db = anntable.getWritableDatabase();
            String[] column = {"info"};
            read = db.query("anntable", column, null, null, null, null, null);
            while (read.moveToNext()){
                info=read.getString(read.getColumnIndex("info"));
            }
        }catch (Exception e){
        }finally {
            if(read != null) read.close();
            if(db != null) db.close();
        }
        return info;
    }

    /**
     * Deletes all rows and then inserts one, leaving only the new row. Failures are ignored: if
     * the delete succeeds and the insert fails, the table is left empty, getDbInfo falls back to
     * its default, and the next run posts again.
     */
    public void updateDbInfo(String newInfo){
        try{
            SqlAnnDbHandler anntable=new SqlAnnDbHandler(getApplicationContext());
            SQLiteDatabase db = anntable.getWritableDatabase();
            db.execSQL("DELETE FROM anntable");
            ContentValues cv=new ContentValues();
            cv.put("info", newInfo);
            db.insertOrThrow("anntable", null, cv);
            db.close();
        }catch (Exception e){
        }
    }

    /**
     * Downloads the announcements page off the main thread and hands the text to HandleAnnounces
     * when done.
     */
    public class GetPageSource extends AsyncTask<Void,Void,Void> {

        /**
         * Stays "" if the download fails; HandleAnnounces then finds no posts, posts nothing, and
         * stores a count of 0.
         */
        private String pageSource="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            BufferedReader bf = null;
            try{
                // The current year fills the updated-max parameter, and at most 100 results are
                // requested.
                URL url = new URL("https://announcements.example/search?updated-max="+Calendar.getInstance().get(Calendar.YEAR)+"&max-results=100");
                URLConnection conn = url.openConnection();
                bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String allText="";
                String line="";
                // Lines are read with the platform default charset and joined, each ending in a
                // newline.
                while ((line = bf.readLine()) != null) {
                    allText = allText+line+"\n";
                }
                pageSource = allText;

            }catch (Exception e){ e.printStackTrace(); }
            finally { try { if(bf != null) bf.close(); }catch (Exception e){ e.printStackTrace(); } }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, so the parsing and database work in HandleAnnounces happen
            // there as well.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
