/*
 * Turns the HTML of a forum topic page into per-post display data and binds it to a ListView.
 * loadTopicMsgs parses the page with Jsoup, walks each post block and calls the private helpers,
 * each of which appends to the lists held in fields; those lists are recreated at the start of
 * every call. After the post loop, send dates are read separately from the header cells. The lists
 * are then converted to arrays and given to a TopicMsgsAdapter, which is set on the list and
 * returned. colorMatcher turns forum color names into hex codes, and EmojiMatcher turns smiley
 * images into text codes.
 */
package com.evbetec.handlers;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.tht.mobil.R;
import com.evbetec.adapters.TopicMsgsAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//Bu sınıf konu içindeki Postları handle etmek ve Listview a bastırmak için oluşturulmuştur.
//Jsoup ile almış olduğumuz topic HTML datasını parçalar,gerekli olan datalarımızı almamıza yarar.

public class TopicPopupHandler {
    private Context context;

    /**
     * One list per column of post data. The helpers fill them post by post, and loadTopicMsgs
     * hands them to the adapter as parallel arrays.
     */
    private ArrayList<String> username;
    private ArrayList<String> onlinestate;
    private ArrayList<String> rank;
    private ArrayList<String> regdate;
    private ArrayList<String> msgcount;
    private ArrayList<String> topiccount;
    private ArrayList<String> thnk1;
    private ArrayList<String> thnk2;
    private ArrayList<String> signature;
    private ArrayList<String> topicmain;
    private ArrayList<String> userpic;
    private ArrayList<String> thankers;
    private ArrayList<String> thankid;
    private ArrayList<String> replylink;
    private ArrayList<String> senddate;
    private ArrayList<String> topicsalt;
    private ArrayList<String> sigsalt;
    private ArrayList<String> userlink;
    private ArrayList<String> reporturl;
    private ArrayList<String> editurl;

    /**
     * Values for the post currently being read; each loop pass overwrites them.
     */
    private String topic = "";
    private String user = "";
    private String imageSrc = "";

    /**
     * Only params[1] is read here, as the page HTML. The given context is kept in a field, and the
     * built adapter is both set on the list and returned.
     */
    public TopicMsgsAdapter loadTopicMsgs(Context context, Activity act, final String[] params, ListView list) {
        this.context = context;

        // New lists on every call, so loading a page again does not append to entries left over
        // from the previous one.
        username = new ArrayList<>();
        onlinestate = new ArrayList<>();
        rank = new ArrayList<>();
        regdate = new ArrayList<>();
        msgcount = new ArrayList<>();
        topiccount = new ArrayList<>();
        thnk1 = new ArrayList<>();
        thnk2 = new ArrayList<>();
        signature = new ArrayList<>();
        topicmain = new ArrayList<>();
        userpic = new ArrayList<>();
        thankers = new ArrayList<>();
        thankid = new ArrayList<>();
        replylink = new ArrayList<>();
        senddate = new ArrayList<>();
        topicsalt = new ArrayList<>();
        sigsalt = new ArrayList<>();
        userlink = new ArrayList<>();
        reporturl = new ArrayList<>();
        editurl = new ArrayList<>();

        Document doc = Jsoup.parse(params[1]);

        Elements topicmsgs = doc.select("div[class=page");

        // When the page selector finds nothing, every tbody element is treated as a candidate post
        // block.
        if (topicmsgs.size() == 0) {
            topicmsgs = doc.select("tbody");
        }

        // An exception in this loop body that is not caught inside is caught at the bottom, and
        // the loop moves on to the next block.
        for (int i = 0; i < topicmsgs.size(); i++) {
            try {
                // The first alt1 block holds the post body with its signature. The text of the
                // first alt2 block holds the user labels that UserSepHandle reads.
                topic = topicmsgs.get(i).getElementsByClass("alt1").get(0).html();
                user = topicmsgs.get(i).getElementsByClass("alt2").get(0).text();

                try {
                    // The username HTML is passed for the strike check, the first alt2 block for
                    // the user title, and the last alt2 block for the online text.
                    UserSepHandle(user, topicmsgs.get(i).getElementsByClass("alt2").get(0).getElementsByClass("bigusername").get(0).html(), topicmsgs.get(i).getElementsByClass("alt2").get(0), topicmsgs.get(i).getElementsByClass("alt2").last());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                String linkhandle = "";
                try {
                    // This is the absolute href of the first link inside the username. It stays
                    // empty when that link is missing.
                    linkhandle = topicmsgs.get(i).getElementsByClass("alt2").get(0).getElementsByClass("bigusername").get(0).select("a").get(0).attr("abs:href");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                userlink.add(linkhandle);

                //Report handleı'da regex'le gerçekleşecek
                try {
                    String reporthandle = "";
                    // The first quoted URL containing report.php in the second alt2 block is
                    // added, with its quotes removed, or an empty entry when there is none. With
                    // fewer than two alt2 blocks, the catch adds an empty entry.
                    String reportpattern = "\"https([^\"]+?)report.php?([^\"]+?)\"";
                    Pattern pat = Pattern.compile(reportpattern);
                    Matcher matcher = pat.matcher(topicmsgs.get(i).getElementsByClass("alt2").get(1).html());
                    if (matcher.find()) {
                        reporthandle = matcher.group();
                        reporthandle = reporthandle.replace("\"", "");
                    }
                    reporturl.add(reporthandle);
                } catch (Exception e) {
                    e.printStackTrace();
                    reporturl.add("");
                }
                // The body and signature are read twice: once as HTML with smileys converted, and
                // once as plain text for the salt lists.
                TopicSepHandle(topic);
                UsernameHandle(topicmsgs.get(i).getElementsByClass("alt2").get(0).getElementsByClass("bigusername").get(0).html(), topicmsgs.get(i).getElementsByClass("alt2").get(0).getElementsByClass("bigusername").get(0).text());
                SaltTSHandle(topicmsgs.get(i).getElementsByClass("alt1").get(0).text());

                //User imageların handle'ı
                Elements tempUserPic = topicmsgs.get(i).getElementsByClass("alt2").get(0).select("img");
                String avatar = "";
                // Each matching image overwrites avatar, so when several images match, the last
                // one is kept.
                for (int p = 0; p < tempUserPic.size(); p++) {
                    try {
                        // Only images whose absolute src contains "avatar" are kept. Each post adds
                        // one entry to userpic, empty when it has no avatar, so rows keep their own.
                        if (tempUserPic.get(p).absUrl("src").contains("avatar")) {
                            avatar = tempUserPic.get(p).absUrl("src");
                        }
                    } catch (Exception e) {
                        // If reading an image's URL throws, the site's default avatar path is used
                        // instead.
                        avatar = context.getString(R.string.site_addr) + "images/avatars/j326C.png";
                    }
                }
                userpic.add(avatar);

                try {
                    // The third alt1 block holds the thanker names. The thank-button link openings
                    // and button images are stripped, for both http and https, so only the
                    // comma-separated names reach ThankersHandle.
                    ThankersHandle(topicmsgs.get(i).getElementsByClass("alt1").get(2).html().replaceAll("<a rel=\"nofollow\" href=\"http://www.evbetec.(.+?)>", "").replaceAll("<img src=\"http://www.evbetec.(.+?)/images/buttons/post_thanks(.+?)>", "").replaceAll("<a rel=\"nofollow\" href=\"https://www.evbetec.(.+?)>", "").replaceAll("<img src=\"https://www.evbetec.(.+?)/images/buttons/post_thanks(.+?)>", ""));
                    thankid.add(topicmsgs.get(i).getElementsByClass("alt1").get(1).select("div[id").first().id());
                } catch (Exception e) {
                    e.printStackTrace();
                    // "-" is the placeholder when the thanks block or its id cannot be read; names
                    // already read stay when only the id lookup failed.
                    thankid.add("-");
                    // For example, with only two alt1 blocks, get(2) throws before either list is
                    // appended, so thankers is one entry behind and both lists get "-".
                    if (thankers.size() < thankid.size()) thankers.add("-");
                }


                String replyurlhandle;

                Elements tempreply = topicmsgs.get(i).getElementsByClass("alt1").get(1).select("a");

                // A first link pointing to newreply means there is no edit link, so editurl gets
                // an empty entry. Otherwise the first link is the edit link and the second is the
                // reply link; a missing link gets an empty entry.
                if (!tempreply.isEmpty() && tempreply.get(0).attr("abs:href").contains("newreply")) {
                    replylink.add(tempreply.get(0).attr("abs:href"));
                    editurl.add("");
                } else {
                    try {
                        editurl.add(tempreply.get(0).attr("abs:href"));
                        replyurlhandle = tempreply.get(1).attr("abs:href");
                        replylink.add(replyurlhandle);
                    } catch (Exception e) {
                        replylink.add("");
                        // If there are no links, get(0) throws before editurl is appended, so both
                        // lists get an empty entry. If there is one non-reply link, editurl
                        // already holds it and only replylink gets "".
                        if (editurl.size() < replylink.size()) editurl.add("");
                    }
                }


            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        }

        // Send dates come from the thead cells rather than from the post blocks, so their count
        // follows the header cells and not the number of posts read.
        Elements headerCells = doc.select("td[class=thead");
        // The date is normally every third cell. A cell containing "Mesajı göster" sets i back by
        // 2, so the next cell read is i+1. For example, if cell 0 matches, i becomes -2, then -2+3
        // = 1.
        for (int i = 0; i < headerCells.size(); i = i + 3) {
            senddate.add(headerCells.get(i).text().replace("Mesajı göster", ""));
            if (headerCells.get(i).text().contains("Mesajı göster")) {
                i = i - 2;
            }
        }


        // The application context is passed to the adapter instead of the caller's context.
        TopicMsgsAdapter tAdapter = new TopicMsgsAdapter(context.getApplicationContext(), act, username.toArray(new String[0]), onlinestate.toArray(new String[0]), rank.toArray(new String[0]), regdate.toArray(new String[0]), msgcount.toArray(new String[0]), topiccount.toArray(new String[0]), thnk1.toArray(new String[0]), thnk2.toArray(new String[0]), signature.toArray(new String[0]), topicmain.toArray(new String[0]), userpic.toArray(new String[0]), thankers.toArray(new String[0]), thankid.toArray(new String[0]), replylink.toArray(new String[0]), senddate.toArray(new String[0]), topicsalt.toArray(new String[0]), sigsalt.toArray(new String[0]), userlink.toArray(new String[0]), reporturl.toArray(new String[0]), editurl.toArray(new String[0]));
        list.setAdapter(tAdapter);
        return tAdapter;
    }

    /**
     * The body is the text before the first underscore separator. The signature is the separator,
     * two newlines and the text up to the next separator. For example, "a__b__c", with __ standing
     * for the separator, gives body "a" and signature separator+"\n\n"+"b".
     */
    private void TopicSepHandle(String topic) {
        if (topic.contains("__________________")) {
            topicmain.add(EmojiMatcher(topic.split("__________________")[0]));

            // The -1 limit keeps an empty piece after a trailing separator, so index 1 exists and
            // the signature is just the separator.
            signature.add(EmojiMatcher("__________________\n\n" + topic.split("__________________", -1)[1]));
        } else {
            topicmain.add(EmojiMatcher(topic));
            signature.add("");
        }

    }

    /**
     * This is the plain-text twin of TopicSepHandle, with no smiley conversion.
     */
    private void SaltTSHandle(String topic) {
        if (topic.contains("__________________")) {
            try {
                topicsalt.add(topic.split("__________________")[0]);
                sigsalt.add("__________________\n\n" + topic.split("__________________")[1]);
            } catch (Exception e) {
                // Without a limit, split drops the empty piece after a trailing separator, so
                // index 1 throws and the signature entry is left empty.
                topicsalt.add(topic.split("__________________")[0]);
                sigsalt.add("");
            }


        } else {
            topicsalt.add(topic);
            sigsalt.add("");
        }
    }

    private void UserSepHandle(String uinfo, String uname, Element footerrank, Element online) {
        // The user block text must contain each label followed by a value. The value is the first
        // word after the label. A missing label throws before any list gets an entry, and the
        // caller then skips the whole post.
        String reg = uinfo.split("yelik tarihi ")[1].split(" ")[0];
        // For example, "... Mesajlar 1.234 Konular 56 ..." gives msgs "1.234" and topics "56".
        String msgs = uinfo.split("Mesajlar ")[1].split(" ", 2)[0];
        String topics = uinfo.split("Konular ")[1].split(" ", 2)[0];

        // A struck-through username gets a fixed suspended label instead of the usertitle span
        // text.
        if (!uname.contains("<strike>")) {
            rank.add(footerrank.select("span[class=usertitle]").text());
        } else {
            rank.add("Forumdan Uzaklaştırıldı");
        }

        // "Online" is searched in the text of the last alt2 block. The padded strings are what the
        // adapter receives.
        if (online.text().contains("Online")) {
            onlinestate.add("  Online  ");
        } else {
            onlinestate.add("  Offline  ");
        }


        regdate.add(reg);
        msgcount.add(msgs);
        topiccount.add(topics);

        try {
            // When the label is missing, the split yields one piece, index 1 throws, and the label
            // is added with an empty count.
            thnk1.add("Teşekkür (Etti): " + uinfo.split("\\(Etti\\): ")[1].split(" ", 2)[0]);
        } catch (Exception e) {
            thnk1.add("Teşekkür (Etti): ");
        }

        try {
            // The pattern accepts any characters between "Ald" and "): ", so the Turkish "Aldı"
            // label matches.
            thnk2.add("Teşekkür (Aldı): " + uinfo.split("\\(Ald(.+?)\\): ")[1].split(" ", 2)[0]);
        } catch (Exception e) {
            thnk2.add("Teşekkür (Aldı): ");
        }

    }

    /**
     * The color is taken from the last "color:...;" in the username HTML, with spaces removed. It
     * stays #87CEEB when there is none. For example, "color: darkred;" gives "darkred", which maps
     * to #8B0000.
     */
    private void UsernameHandle(String userdata, String uname) {
        String colorhandle = "";
        String colorpattern = "color:(.+?);";
        Pattern pat = Pattern.compile(colorpattern);
        Matcher matcher = pat.matcher(userdata);
        colorhandle = "#87CEEB";

        while (matcher.find()) {
            colorhandle = matcher.group();
            colorhandle = colorhandle.replace(";", "");
            colorhandle = colorhandle.replace("color:", "");
            colorhandle = colorhandle.replace(" ", "");
        }

        if (userdata.contains("<strike>")) {
            username.add("<font color=\"" + colorMatcher("banned") + "\">" + uname + "</font>");
        } else {
            username.add("<font color=\"" + colorMatcher(colorhandle) + "\">" + uname + "</font>");
        }
    }

    /**
     * Each comma-separated piece is colored on its own, and the pieces are joined back with ", ".
     * An empty input gives one empty piece, so one empty string is added. Exactly one entry is
     * added to thankers per call.
     */
    public void ThankersHandle(String myrank) {
        String[] tarr;
        String cthnk, allthnk = "";
        tarr = myrank.split(",");
        for (int i = 0; i < tarr.length; i++) {
            String colorhandle = "";
            String colorpattern = "color:(.+?);";
            Pattern pat = Pattern.compile(colorpattern);
            Matcher matcher = pat.matcher(tarr[i]);
            colorhandle = "#87CEEB";

            // Unlike UsernameHandle, inner spaces are not removed. Only "color: " and "color:" are
            // cut away.
            while (matcher.find()) {
                colorhandle = matcher.group();
                colorhandle = colorhandle.replace(";", "");
                colorhandle = colorhandle.replace("color: ", "");
                colorhandle = colorhandle.replace("color:", "");
            }

            if (tarr[i].contains("<strike>")) {
                colorhandle = "banned";
            }

            // Every span opening in the piece gets the same color, the last one found in it. The
            // lazy pattern ends each replacement at the first ">".
            cthnk = tarr[i].replaceAll("<span style=\"color:(.+?)>", "<font color=\"" + colorMatcher(colorhandle) + "\">");
            // Only the last piece gets no trailing ", ".
            if (i != tarr.length - 1) {
                cthnk = cthnk.replaceAll("</span>", "</font>") + ", ";
            } else {
                cthnk = cthnk.replaceAll("</span>", "</font>");
            }

            allthnk += cthnk;
        }

        thankers.add(allthnk);

    }

    /**
     * Matching uses case-sensitive substrings, tested in order, so longer names that contain
     * shorter ones must be checked first. For example, "yellowgreen" hits #9ACD32 before "yellow"
     * or "green" is tested. Input that matches nothing, such as a hex code, is returned unchanged.
     */
    public String colorMatcher(String col) {
        if (col.contains("black")) {
            col = "#000000";
        } else if (col.contains("darkred")) {
            col = "#8B0000";
        } else if (col.contains("red")) {
            col = "#FF0000";
        } else if (col.contains("magenta")) {
            col = "#FF00FF";
        } else if (col.contains("pink")) {
            col = "#FFC0CB";
        } else if (col.contains("sienna")) {
            col = "#A0522D";
        } else if (col.contains("sandybrown")) {
            col = "#F4A460";
        } else if (col.contains("orange")) {
            col = "#FFA500";
        } else if (col.contains("wheat")) {
            col = "#F5DEB3";
        } else if (col.contains("seagreen")) {
            col = "#2E8B57";
        } else if (col.contains("darkolivegreen")) {
            col = "#556B2F";
        } else if (col.contains("yellowgreen")) {
            col = "#9ACD32";
        } else if (col.contains("yellow")) {
            col = "#FFFF00";
        } else if (col.contains("lemonchiffon")) {
            col = "#FFFACD";
        } else if (col.contains("darkgreen")) {
            col = "#006400";
        } else if (col.contains("green")) {
            col = "#008000";
        } else if (col.contains("lime")) {
            col = "#00FF00";
        } else if (col.contains("darkslateblue")) {
            col = "#483D8B";
        } else if (col.contains("teal")) {
            col = "#008080";
        } else if (col.contains("mediumturquoise")) {
            col = "#48D1CC";
        } else if (col.contains("paleturquoise")) {
            col = "#AFEEEE";
        } else if (col.contains("cyan")) {
            col = "#00FFFF";
        } else if (col.contains("navy")) {
            col = "#000080";
        } else if (col.contains("royalblue")) {
            col = "#4169E1";
        } else if (col.contains("deepskyblue")) {
            col = "#00BFFF";
        } else if (col.contains("lightblue")) {
            col = "#ADD8E6";
        } else if (col.contains("blue")) {
            col = "#0000FF";
        } else if (col.contains("indigo")) {
            col = "#4B0082";
        } else if (col.contains("purple")) {
            col = "#800080";
        } else if (col.contains("darkorchid")) {
            col = "#9932CC";
        } else if (col.contains("plum")) {
            col = "#DDA0DD";
        } else if (col.contains("darkslategray")) {
            col = "#2F4F4F";
        } else if (col.contains("slategray")) {
            col = "#708090";
        } else if (col.contains("dimgray")) {
            col = "#696969";
        } else if (col.contains("gray")) {
            col = "#808080";
        } else if (col.contains("silver")) {
            col = "#C0C0C0";
        } else if (col.contains("white")) {
            col = "#FFFFFF";
        } else if (col.contains("banned")) {
            col = "#505050";
        }

        return col;
    }

    /**
     * The two arrays are paired by index, so the i-th smiley name becomes the i-th text code, and
     * both arrays must keep the same length.
     */
    public String EmojiMatcher(String topic) {
        String[] emojies = {"smile","troll","biggrin","frown","wink"};
        String[] newemojies = {":)",":trl",":D",":(",";)"};
        String regex;
        for(int i = 0; i< emojies.length; i++){
            // The pattern matches an inlineimg image whose src has /smilies/ followed by the name,
            // with any characters after the name.
            regex = "<img src=\"([^\"]+?)/smilies/" +emojies[i]+"([^>]*?)class=\"inlineimg\"([^>]*?)>";
            Pattern pat = Pattern.compile(regex);
            Matcher matcher = pat.matcher(topic);
            while (matcher.find()) {
                // replaceAll rewrites every match in one pass.
                topic = topic.replaceAll(regex,newemojies[i]);
            }
        }

        // Any smiley image not in the table is removed entirely.
        topic = topic.replaceAll("<img src=\"([^\"]+?)/smilies/([^>]*?)class=\"inlineimg\"([^>]*?)>","");


        return topic;
    }




}
