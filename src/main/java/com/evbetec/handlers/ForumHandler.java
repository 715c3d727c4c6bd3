/*
 * Scrapes a forum topic listing: getForum parses the HTML with Jsoup, walks each row of the page's
 * last tbody and reads title, topic link, sender and sender link, time, last poster and link,
 * answer and view counts, a status image path and bold prefix markup from fixed cell positions. A
 * row's values are added to all eleven lists only after every one was read, so a row that throws
 * is skipped whole and index i names the same topic in each list. The lists become arrays for a
 * ForumAdapter, or null is returned when the page cannot be walked.
 */
package com.evbetec.handlers;

import android.content.Context;

import com.tht.mobil.R;
import com.evbetec.adapters.ForumAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ForumHandler {
    /**
     * Parallel per-topic columns, recreated on each getForum call so nothing carries over from a
     * previous page.
     */
    private ArrayList<String> tpctitle;
    private ArrayList<String> tpcsender;
    private ArrayList<String> tpctime;
    private ArrayList<String> tpclastsender;
    private ArrayList<String> tpcanswers;
    private ArrayList<String> tpcview;
    private ArrayList<String> tpclink;
    private ArrayList<String> tpclastsenderlink;
    private ArrayList<String> tpcsenderlink;
    private ArrayList<String> tpcstate;
    private ArrayList<String> tpci;


    public ForumAdapter getForum(String htmlTxt,String htmlTptTxt,Context context){
        tpctitle=new ArrayList<String>();
        tpcsender=new ArrayList<String>();
        tpctime=new ArrayList<String>();
        tpclastsender=new ArrayList<String>();
        tpcanswers=new ArrayList<String>();
        tpcview=new ArrayList<String>();
        tpclink=new ArrayList<String>();
        tpcsenderlink=new ArrayList<String>();
        tpclastsenderlink=new ArrayList<String>();
        tpcstate=new ArrayList<String>();
        tpci=new ArrayList<String>();

        try {
            Document doc= Jsoup.parse(htmlTxt);
            // last() gives null when there is no tbody, so the call on it throws into the outer
            // catch and getForum returns null.
            Elements tpcs=doc.getElementsByTag("tbody").last().getElementsByTag("tr");
            for(int i=0; i<tpcs.size(); i++){
                // Cells relied on: alt1 index 0 (status image), 1 (first div title and link,
                // second div sender), 2 (answers); alt2 index 1 (time and last poster), 2 (views).
                // A row lacking any of them throws and is skipped.
                try {
                    //Başlık Al
                    String topicName=tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").first().text();
                    //Topic Link
                    String topicLink = tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").first().select("a").get(0).attr("abs:href");

                    //TPC İnfo : Ön UCU
                    String tpci1;
                    try {
                        // Inner HTML of every b tag in the title div, empty when there is none; a
                        // failure here blanks only this field rather than dropping the row.
                        tpci1 = tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").first().getElementsByTag("b").html();
                    }catch (Exception ex){
                        tpci1 = "";
                    }

                    // With no base URI, abs:href is empty for relative links, so the link is
                    // rebuilt from the raw anchor markup, the last match winning; e.g. href
                    // t/5.html becomes site_addr + "t/5.html#".
                    if(topicLink.length() < 2){
                        String dc=tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").first().html();
                        Pattern dcpat=Pattern.compile("<a href=\"(.+?)\" id=\"thread_title");
                        Matcher match1=dcpat.matcher(dc);
                        while(match1.find())
                        {
                            topicLink=context.getString(R.string.site_addr)+match1.group().replace("<a href=\"", "").replace("\" id=\"thread_title", "")+ "#";
                        }
                    }

                    if(topicLink.length() < 2){
                        // Last resort: the raw href, prefixed with site_addr unless it already
                        // contains it.
                        topicLink=tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").first().select("a").get(0).attr("href");
                        if(!topicLink.contains(context.getString(R.string.site_addr))){
                            topicLink=context.getString(R.string.site_addr)+topicLink;
                        }
                    }

                    //Gönderici Al
                    String sender=tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").get(1).text();

                    //Gönderici Link Al
                    String senderLink="";
                    // Keeps the last https…html run found in the sender div's markup; if there is
                    // none, the pattern below builds a site_addr link from a quoted members/ path.
                    Pattern pat=Pattern.compile("https(.+?).html");

                    Matcher matcher = pat.matcher(tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").get(1).html());

                    // Find all matches
                    while (matcher.find()) {
                        // Get the matching string
                        senderLink = matcher.group();
                    }
                    
                    if(senderLink.length() < 2){
                        String dc=tpcs.get(i).getElementsByClass("alt1").get(1).getElementsByTag("div").get(1).html();
                        Pattern dcpat=Pattern.compile("'members/(.+?).html");
                        Matcher match1=dcpat.matcher(dc);
                        while(match1.find())
                        {
                            senderLink=context.getString(R.string.site_addr)+match1.group().replace("'", "");
                        }
                    }

                    //Cavap Sayısı Al
                    String answers=tpcs.get(i).getElementsByClass("alt1").get(2).text();

                    //Konu Durumu Al
                    // The plain src, since with no base URI absUrl gives "" for a relative path.
                    String state=tpcs.get(i).getElementsByClass("alt1").get(0).select("img").first().attr("src");

                    //Son Cavap Atan Al
                    String time=tpcs.get(i).getElementsByClass("alt2").get(1).text().split("yazan")[0];
                    // Splits the cell text on yazan: "12:30 yazan X" gives time "12:30 " and
                    // lastsender "yazan X". Text without yazan makes index 1 throw, skipping the
                    // row.
                    String lastsender="yazan"+tpcs.get(i).getElementsByClass("alt2").get(1).text().split("yazan")[1];
                    //Son Cavap Atan Link
                    String lastsenderlink=tpcs.get(i).getElementsByClass("alt2").get(1).select("a").get(0).attr("abs:href");
                    // get(0) above already throws when the cell has no anchor, so this fallback
                    // runs only when abs:href could not resolve the link, prefixing site_addr to
                    // the last members/…html match.
                    if(lastsenderlink.length() < 2){
                        String dc=tpcs.get(i).getElementsByClass("alt2").get(1).html();
                        Pattern dcpat=Pattern.compile("members/(.+?).html");
                        Matcher match1=dcpat.matcher(dc);
                        while(match1.find())
                        {
                            lastsenderlink=context.getString(R.string.site_addr)+match1.group();
                        }
                    }

                    //Görüntülenme Sayısı Al
                    String views=tpcs.get(i).getElementsByClass("alt2").get(2).text();

                    //stirngleri dizilere aktar
                    tpctitle.add(topicName);
                    tpcsender.add(sender);
                    tpctime.add(time);
                    tpclastsender.add(lastsender);
                    tpcanswers.add(answers);
                    tpcview.add(views);
                    tpclink.add(topicLink);
                    tpcsenderlink.add(senderLink);
                    tpclastsenderlink.add(lastsenderlink);
                    tpcstate.add(state);
                    tpci.add(tpci1);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            // Argument order must match the ForumAdapter constructor.
            ForumAdapter adapter=new ForumAdapter(context.getApplicationContext(), tpctitle.toArray(new String[0]), tpcsender.toArray(new String[0]), tpctime.toArray(new String[0]),tpclastsender.toArray(new String[0]),tpcanswers.toArray(new String[0]),tpcview.toArray(new String[0]),tpclink.toArray(new String[0]), tpcsenderlink.toArray(new String[0]), tpclastsenderlink.toArray(new String[0]), tpcstate.toArray(new String[0]), tpci.toArray(new String[0]));
            return adapter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the outer catch; callers must handle null instead of an empty
        // adapter.
        return null;
    }

    /**
     * True only when the whole string parses as an int; null, empty, decimal or out-of-range text
     * such as "2147483648" gives false.
     */
    private static boolean isInteger(String s) {
        boolean isValidInteger = false;
        try {
            Integer.parseInt(s);
            // s is a valid integer
            isValidInteger = true;
        }
        catch (NumberFormatException | NullPointerException ex) {
            // s is not an integer
        }
        return isValidInteger;
    }

}
