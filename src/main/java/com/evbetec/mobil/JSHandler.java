/*
 * Pulls private-message data out of forum pages using Jsoup selectors, string splits and regular
 * expressions, and keeps no state between calls. A message list page yields parallel lists of
 * titles, senders, dates, times and day headings, plus the owner's nick, and status icons yield a
 * read state per message. A quoted conversation text is split at [/QUOTE] markers into messages
 * tagged by who wrote them, returned both with tags stripped and raw. Small helpers supply link
 * patterns, signature strings and entity decoding.
 */
package com.evbetec.mobil;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class JSHandler {

    /*
    Return RegEx to match all links!
     */
    public String getLinkRegex(){
        // A match needs a '/' after the host and runs to the first following double quote, which
        // it includes, so it suits URLs inside quoted attribute values.
        return "http(s)?://([\\w-]+\\.)+[\\w-]+(/[/?%&=]*)+(.+?)\"";
    }

    /*
    Return Extensive Regex RegEx to match all links!
     */
    public String getLinkRegexExt(){
        return "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
    }

    /*
    Return signature text stripped from message lines (currently empty).
     */
    public String getAPPSig(){
        // With an empty value, the replace calls in getConv leave each line unchanged.
        return "";
    }

    /*
    Return signature text stripped from the last message line (currently empty).
     */
    public String getAPPSigText(){
        return "";
    }

    /*
    Get List of pmids from Current PageSource.
     */
    public String[] getPmIds(String pageSource){
        // Keeps each '|'-separated piece that contains the showpm link fragment, whole rather than
        // just the id. For example, "a|private.php?do=showpm&pmid=5|b" gives the single entry
        // "private.php?do=showpm&pmid=5", and empty input gives an empty array.
        ArrayList<String> arraylist=new ArrayList();
        String[] pmsarr=pageSource.split("[|]");
        for(int a=0;a<pmsarr.length;a++){
            if(pmsarr[a].contains("private.php?do=showpm&pmid=")){
                arraylist.add(pmsarr[a]);
            }
        }
        String[] pmids=arraylist.toArray(new String[0]);
        return pmids;
    }

    /*
    Get Pms Informations From Current Document
     */
    public ArrayList getPms(Context c,Document doc){
        // Returns six items in a fixed order: titles, senders, dates, hours and days as lists of
        // equal length with one entry per message row, then the owner nick string. Nothing is
        // caught here, so a page without pmform or a tborder table, or a message row lacking the
        // expected div, smallfont and span nesting, throws out to the caller.
        ArrayList PMS=new ArrayList();
        String userNick="";
        ArrayList<String> days= new ArrayList<>();
        ArrayList<String> senders= new ArrayList<>();
        ArrayList<String> titles= new ArrayList<>();
        ArrayList<String> dates= new ArrayList<>();
        ArrayList<String> hours= new ArrayList<>();
        String SelectedDay="";
            // Only the rows of the last tborder table inside pmform are read.
            Elements tables =doc.getElementById("pmform").getElementsByClass("tborder").get(doc.getElementById("pmform").getElementsByClass("tborder").size()-1).getElementsByTag("tr");
            for (int a = 0; a < tables.size(); a++) {
                String line = tables.get(a).text();
                if(a==0){
                    // The nick is the first row's text before any '/', with "Özel Mesajlar"
                    // removed and the result trimmed, so "Özel Mesajlar abc / x" gives "abc".
                    userNick=line.split("[/]")[0].replace("Özel Mesajlar","").trim();
                }
                // A heading row sets the day label for the message rows that follow it, until the
                // next heading; rows before any heading get "".
                if(line.contains("Mesajlar: ")){
                    SelectedDay=findDay(line);
                }else{
                    // Rows of five characters or fewer are skipped.
                    if(line.length()>5){
                        // A row counts as a message only if it contains ':' and a dd-MM-yyyy date,
                        // whatever its year.
                        if(line.matches("(?s).*\\d{2}-\\d{2}-\\d{4}.*") && line.contains(":")){
                            // The date is the first smallfont inside the first div, and the title
                            // is the text of that div's links, joined with spaces when there are
                            // several.
                            String date=tables.get(a).getElementsByTag("div").get(0).getElementsByClass("smallfont").get(0).text();
                            String title=tables.get(a).getElementsByTag("div").get(0).select("a").text();
                            dates.add(date);
                            titles.add(title);
                            days.add(SelectedDay);
                            String hour=tables.get(a).getElementsByClass("time").text();
                            // The sender is the second span in the first smallfont of the row's
                            // second div.
                            String sender=tables.get(a).getElementsByTag("div").get(1).getElementsByClass("smallfont").get(0).getElementsByTag("span").get(1).text();
                            hours.add(hour);
                            senders.add(sender);
                        }
                    }
                }
            }
            PMS.add(titles);
            PMS.add(senders);
            PMS.add(dates);
            PMS.add(hours);
            PMS.add(days);
            PMS.add(userNick);
        return PMS;
    }

    /*
    Check Message Read State. Return "old","new","replied" from given html code.
     */
    public ArrayList getReadState(String html){
        ArrayList states=new ArrayList();
        // Adds one state per status icon, in document order: pm_new.gif gives "new",
        // pm_replied.gif gives "replied", and any other pm_ icon gives "old". The pattern needs
        // the exact text img src="images/statusicon/pm_, so a tag with another attribute before
        // src is not counted.
        Pattern p=Pattern.compile("img src=\"images/statusicon/pm_(.+?)\"");
        Matcher m=p.matcher(html);
        while (m.find()){
            if(m.group().contains("images/statusicon/pm_new.gif")){
                states.add("new");
            }else if(m.group().contains("images/statusicon/pm_replied.gif")){
                states.add("replied");
            }else{
                states.add("old");
            }
        }
        return states;
    }

    /*
    Find Day From Given '=Pazartesi Mesajlar = ' text. It will return "Pazartesi".
     */
    private String findDay(String text){
        // Pazartesi is tested before Pazar, and Cumartesi before Cuma, as each longer name contains the shorter.
        if(text.contains("Pazartesi")){
            return "Pazartesi";
        }else if(text.contains("Salı")){
            return "Salı";
        }else if(text.contains("Çarşamba")){
            return "Çarşamba";
        }else if(text.contains("Perşembe")){
            return "Perşembe";
        }else if(text.contains("Cumartesi")){
            return "Cumartesi";
        }else if(text.contains("Cuma")){
            return "Cuma";
        }else if(text.contains("Pazar")){
            return "Pazar";
        }else if(text.contains("Bugün")){
            return "Bugün";
        }else if(text.contains("Dün")){
            return "Dün";
        }else if(text.contains("son Hafta")){
            return "Son Hafta";
        }else if(text.contains("2 Hafta önce")){
            return "2 Hafta Önce";
        }else if(text.contains("3 Hafta önce")){
            return "3 Hafta Önce";
        }else if(text.contains("son Ay")){
            return "Son Ay";
        }else if(text.contains("Old Messages")){
            // Both this English label and "Daha yaşlı" map to the same "Eski" result.
            return "Eski";
        }else if(text.contains("Daha yaşlı")){
            return "Eski";
        }
        // Matching is case-sensitive, and text that matches none of the labels gives "-".
        return "-";
    }

    /**
     * Splits the text at each [/QUOTE], removes the [QUOTE=owner] and [QUOTE=you] openers, and
     * drops lines made only of the listed whitespace strings. It returns two String arrays: index
     * 0 for display, with every bracketed tag removed, and index 1 keeping the tags.
     */
    public ArrayList getConv(String html, String owner, String you, String youraw, Context c, int isInbox){
        ArrayList<String> converse=new ArrayList<>();
        ArrayList<String> replams=new ArrayList<>();
        String[] convArray=html.split("\\[/QUOTE\\]");
        Boolean Owner = false;
        Boolean You =true;
        for(int a=0;a<convArray.length;a++){
            // Pieces of one character or less, such as a lone newline after the last [/QUOTE], are
            // skipped.
            if(convArray[a].length()>1){
                String c1=convArray[a];
                if(c1.contains("[QUOTE=")){
                    // Only openers naming owner or you exactly are removed; any other [QUOTE=...]
                    // opener stays in the raw copy and is stripped only by the tag removal below.
                    c1=c1.replace("[QUOTE="+owner+"]","");
                    c1=c1.replace("[QUOTE="+you+"]","");
                }
                String finalMsg="";
                String arr[]=c1.split("\n");
                for(int b=0;b<arr.length;b++){
                    if(!(arr[b].equals("") || arr[b].equals(" ") || arr[b].equals("  ")|| arr[b].equals("   ")|| arr[b].equals("     ") || arr[b].equals("     ") || arr[b].equals("      ") || arr[b].equals("       ") || arr[b].equals("        ") || arr[b].equals("         ") || arr[b].equals("\n")|| arr[b].equals("\r")|| arr[b].equals("\n\r")|| arr[b].equals("\n\n"))){
                        // The last kept line gets no trailing newline, while each earlier kept
                        // line ends in one.
                        if(b==arr.length-1){
                            finalMsg+=arr[b].replace(getAPPSigText(),"");
                        }else{
                            finalMsg+=arr[b].replace(getAPPSig(),"")+"\n";
                        }
                    }
                }
                // The non-greedy pattern removes each bracketed tag, so "[B]hi[/B]" becomes "hi";
                // the raw copy added to replams keeps the tags.
                converse.add(finalMsg.replaceAll("\\[(.*?)\\]",""));
                replams.add(finalMsg);
            }
        }
        // Exactly one of You and Owner is true at a time, so the tags alternate from the newest
        // message backward. In the inbox the last message stays plain and the one before gets
        // "Sender:"; otherwise the last one gets "Sender:". For example, with messages m0, m1, m2
        // and isInbox 1, the result is m0, "Sender:m1", m2.
        if(isInbox==1) {
            for (int a = converse.size() - 1; a >= 0; a--) {
                if (You) {
                    converse.set(a,converse.get(a));
                    replams.set(a,replams.get(a));
                    Owner = true;
                    You = false;
                } else if (Owner) {
                    converse.set(a,"Sender:" +converse.get(a));
                    replams.set(a,"Sender:" +replams.get(a));
                    Owner = false;
                    You = true;
                }
            }
        }else{
            for (int a = converse.size() - 1; a >= 0; a--) {
                if (You) {
                    converse.set(a,"Sender:" +converse.get(a));
                    replams.set(a,"Sender:" +replams.get(a));
                    Owner = true;
                    You = false;
                } else if (Owner) {
                    converse.set(a,converse.get(a));
                    replams.set(a,replams.get(a));
                    Owner = false;
                    You = true;
                }
            }
        }
        // A non-empty youraw is appended only to the display list, which can therefore be one
        // entry longer than the raw list.
        if(!youraw.equals("")){
            converse.add("Sender:"+youraw);
        }
        ArrayList convList=new ArrayList();
        convList.add(converse.toArray(new String[0]));
        convList.add(replams.toArray(new String[0]));
        return convList;
    }

    /**
     * Decodes only these five entities. "&amp;" is decoded last, so "&amp;lt;" ends up as "&lt;".
     */
    public String htmlspecialcharsReverse(String encoded){
        encoded=encoded.replace("&quot;","\"");
        encoded=encoded.replace("&#039;","'");
        encoded=encoded.replace("&lt;","<");
        encoded=encoded.replace("&gt;",">");
        encoded=encoded.replace("&amp;","&");
        return encoded;
    }
}
