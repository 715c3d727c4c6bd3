/*
 * Logs in to a forum website and reads, posts or uploads its pages over HttpURLConnection, keeping
 * the session cookie string in a one-row SQLite table. LoginTask either replays stored cookies
 * through LoadLoginPage, or posts credentials through SendLoginData, which saves the Set-Cookie
 * headers in mCookieManager before the page is loaded again with them. checkLogin parses each
 * response with Jsoup and fills the user fields, which the task reads back once the requests
 * finish. FetchPageTask, SendDataTask and UploadDataTask load the stored cookies with
 * getCookiesFromDB, make one GET or form POST, and pass the page HTML to a callback on the UI
 * thread. Each task creates its own XWebReq, so the instance fields act as scratch state for that
 * one request sequence.
 */
package com.evbetec.mobil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evbetec.handlers.SqlDbHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class XWebReq {

    /**
     * Sent as the User-Agent header on every request.
     */
    private static String user_agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.13) Gecko/20080311 Firefox/2.0.0.13";
    /**
     * Sent as the Host header on every request.
     */
    private static String _host = "www.evbetec.org";
    private static String accept_language = "en-US,en;q=0.5";
    /**
     * Despite the name, this holds a charset name. It is sent as the Accept-Encoding value and
     * also used as the charset for reading every response and writing every request body.
     */
    private static String accept_encoding = "ISO-8859-9";
    /**
     * Connection and reader fields are reassigned by each request method rather than passed
     * between them.
     */
    private HttpURLConnection httpURLConnection;
    private InputStream in;
    /**
     * Filled only by checkLogin on a logged-in page. They start empty, so LoginTask reports "" for
     * any of them when parsing fails.
     */
    private String userName = "", userLink = "", lastSeen = "", userNotification = "", pageHtml = "", userExtras = "";
    private BufferedReader reader;
    private StringBuilder source;
    /**
     * Set only by SendLoginData from the login response's Set-Cookie headers. It stays null on the
     * cookie-replay path, where getCookiesFromManager then yields "".
     */
    private CookieManager mCookieManager;

    /**
     * With type true, the post-login response is judged by its first strong element or a redirect
     * marker. With type false, a logged-in page is recognised by the "Son Ziyaret" marker in the
     * first alt2 element, and the user fields are filled from it. A missing element makes first()
     * return null or get(0) throw; either is caught below and gives false. username is read only
     * in the type-true branch, so LoadLoginPage can pass null.
     */
    private Boolean checkLogin(Document reponse, Boolean type, String username) {
        Boolean status;
        try {
            if (type) {
                // Case-insensitive match. For example, a first strong text of "Welcome back,
                // Demo." matches username "demo".
                if (reponse.getElementsByTag("strong").first().text().toLowerCase().contains(username.toLowerCase())) {
                    return true;
                } else if (reponse.text().contains("<<<-- Yönlendiriliyorsunuz -->>>")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                Elements userEl = reponse.getElementsByClass("alt2");
                if (userEl.first().text().contains("Son Ziyaret")) {
                    // Takes the text after the first comma in the first strong element. For
                    // example, " Hoş geldiniz, demo." splits to " demo.", and the trailing dot is
                    // dropped below, leaving " demo" with its leading space. Text with no comma
                    // throws here and ends in false.
                    userName = reponse.getElementsByClass("alt2").get(0).getElementsByTag("strong").get(0).text().split("[,]")[1];
                    if (userName.endsWith(".")) {
                        userName = userName.substring(0, userName.length() - 1);
                    }

                    // The abs: prefix asks Jsoup to resolve the href against the document's base
                    // URI. attr on Elements returns the value from the first matching element that
                    // has it.
                    userLink = reponse.getElementsByClass("alt2").get(0).getElementsByTag("strong").select("a").attr("abs:href");

                    // Pattern.quote makes the link and name literal, so dots or question marks in
                    // a URL are not read as regex syntax. trim() removes the leading space left by
                    // the comma split.
                    Pattern regex = Pattern.compile("<a href=\"" + Pattern.quote(userLink) + "\"><b><span style=\"color: (.+?);\"(.+?)" + Pattern.quote(userName.trim()) + "(.+?)</span></b>");
                    // Newlines, carriage returns and tabs are stripped because .+? does not cross
                    // line terminators without DOTALL. Without this, markup spread over several
                    // lines would never match.
                    Matcher regexMatcher = regex.matcher(reponse.select("table[class=tborder").last().outerHtml().replace("\n", "").replace("\r", "").replace("\t", ""));

                    // If there are several matches, the last one is kept; userExtras stays "" if
                    // there are none.
                    while (regexMatcher.find()) {
                        userExtras = regexMatcher.group();
                    }

                    Log.d(">>>>>>", reponse.select("table[class=tborder").last().outerHtml().replace("\n", "").replace("\r", "").replace("\t", ""));
                    Log.d(">?>>>>>>>>", regex.pattern());
                    Log.d(">>>>>>>>>>>>>>>>>>>", userExtras);

                    // lastSeen holds the alt2 text that follows the "Son Ziyaret" marker. The
                    // notification count below is searched for within it.
                    lastSeen = (reponse.getElementsByClass("alt2").first().text().split("Son Ziyaret")[1]).split("[:]", 1)[0];

                    userNotification = "";

                    try {
                        // Integer.valueOf normalises the count. For example, " 03 " is trimmed to
                        // "03" and becomes "3". A missing marker or non-numeric text falls to "0".
                        userNotification = Integer.valueOf(lastSeen.split("Bildirimleriniz:")[1].trim()).toString();
                    } catch (Exception e1) {
                        userNotification = "0";
                    }

                    return true;

                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;

    }

    /**
     * Makes a GET request with the given cookies and reads the whole body with its lines joined
     * without separators. It then runs checkLogin in page mode, which fills the user fields.
     * Network errors propagate as IOException to LoginTask, while parse failures give false.
     */
    private Boolean LoadLoginPage(URL url, CookieManager cm) throws IOException {

        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Host", _host);
        httpURLConnection.setRequestProperty("User-Agent", user_agent);
        httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpURLConnection.setRequestProperty("Accept-Language", accept_language);
        httpURLConnection.setRequestProperty("Accept-Encoding", accept_encoding);

        // Installs a fresh, empty process-wide cookie handler, so it holds nothing from earlier
        // requests. The session reaches the server only through the explicit Cookie header below.
        CookieHandler.setDefault(new CookieManager());

        if (cm != null) {
            // The header is sent only when the store is non-empty. TextUtils.join uses each
            // HttpCookie's toString, giving for example "a=1;b=2".
            if (cm.getCookieStore().getCookies().size() > 0) {
                httpURLConnection.setRequestProperty("Cookie", TextUtils.join(";", cm.getCookieStore().getCookies()));
            }
        }

        httpURLConnection.setRequestProperty("Connection", "keep-alive");

        in = httpURLConnection.getInputStream();
        // Responses are decoded with the charset in accept_encoding. Lines are concatenated
        // directly, which checkLogin's regex relies on less since it strips whitespace itself.
        reader = new BufferedReader(new InputStreamReader(in, accept_encoding));
        source = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            source.append(line);
        }

        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        try {
            Boolean status;
            String src = source.toString();

            status = checkLogin(Jsoup.parse(src), false, null);

            return status;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Posts the login form and keeps the reply's Set-Cookie headers as the new session in
     * mCookieManager, whatever the outcome. It then judges success with checkLogin in post-login
     * mode. rem is parsed with Boolean.parseBoolean, so only "true" in any letter case adds
     * cookieuser=1.
     */
    private Boolean SendLoginData(URL url, String uname, String pass, String rem) throws IOException {

        String urlParameters = "", rememberMe = "";
        Boolean remember = Boolean.parseBoolean(rem);

        if (remember) {
            rememberMe = "&cookieuser=1";
        }


        // The username is entity-escaped and URL-encoded by escapeHTMLnURL. The password is sent
        // both that way and as an MD5 hex digest. URLDecoder.decode leaves the digest unchanged,
        // because lowercase hex contains no % or + characters.
        urlParameters =
                "vb_login_hash=d20d9a4b84a2be01&vb_login_captcha=5&vb_login_username=" + escapeHTMLnURL(uname) + rememberMe + "&vb_login_password=" + escapeHTMLnURL(pass) + "&s=&securitytoken=guest&do=login&vb_login_md5password=" + md5(pass) + "&vb_login_md5password_utf=" + URLDecoder.decode(md5(pass), "UTF-8");


        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Host", _host);
        httpURLConnection.setRequestProperty("User-Agent", user_agent);
        httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpURLConnection.setRequestProperty("Accept-Language", accept_language);
        httpURLConnection.setRequestProperty("Connection", "keep-alive");
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Character count equals byte count here because every part of the body is ASCII:
        // URL-encoded fields, hex digests and literals.
        httpURLConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));

        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);

        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(wr, accept_encoding));

        bw.write(urlParameters);
        // Closing the writer flushes the body onto the connection. This must happen before
        // getResponseCode, which sends the request.
        bw.close();
        wr.close();

        // Forces the request and reads the status line and headers; the code itself is not
        // checked. For error statuses, getInputStream below throws an IOException to the caller.
        httpURLConnection.getResponseCode();


        BufferedReader in = new BufferedReader(
                new InputStreamReader(httpURLConnection.getInputStream(), accept_encoding));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        CookieManager man = new CookieManager();

        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");

        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                // HttpCookie.parse can return several cookies for one header line, but only the
                // first is stored. The null URI means each cookie is stored without host
                // association.
                man.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));

            }
        }

        // Replaced even when the login fails. LoginTask reads this after the call, and the second
        // LoadLoginPage uses it.
        mCookieManager = man;


        Boolean status;

        try {
            String src = response.toString();
            Document reponse = Jsoup.parse(src);
            status = checkLogin(reponse, true, uname);

            return status;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Makes a GET request without cookies and collects the reply's Set-Cookie headers into a new
     * manager. The body is read into source, which drains the stream before disconnect, but the
     * body is not returned.
     */
    private CookieManager GetCookiesFromPage(URL url) throws IOException {

        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Host", _host);
        httpURLConnection.setRequestProperty("User-Agent", user_agent);
        httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpURLConnection.setRequestProperty("Accept-Language", accept_language);
        httpURLConnection.setRequestProperty("Accept-Encoding", accept_encoding);
        httpURLConnection.setRequestProperty("Connection", "keep-alive");

        in = httpURLConnection.getInputStream();
        reader = new BufferedReader(new InputStreamReader(in, accept_encoding));
        source = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            source.append(line);
            source.append("\n");
        }

        CookieManager man = new CookieManager();

        List<String> cookieList = httpURLConnection.getHeaderFields().get("Set-Cookie");
        if (cookieList != null) {
            for (String cookieTemp : cookieList) {
                man.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
            }
        }

        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        return man;
    }

    /**
     * Makes a GET request with the given cookies and returns null when cm is null; the tasks turn
     * null into "". With login true, the page is returned only if its first alt2 element contains
     * "Son Ziyaret:", otherwise "". This means a logged-out page, or one without that element,
     * gives "". With login false, the raw page is returned with its line breaks kept.
     */
    private String FetchPage(URL url, CookieManager cm, Boolean login) throws IOException {


        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestProperty("Host", _host);
        httpURLConnection.setRequestProperty("User-Agent", user_agent);
        httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpURLConnection.setRequestProperty("Accept-Language", accept_language);
        httpURLConnection.setRequestProperty("Accept-Encoding", accept_encoding);

        CookieHandler.setDefault(new CookieManager());

        if (cm != null) {

            if (cm.getCookieStore().getCookies().size() > 0) {
                httpURLConnection.setRequestProperty("Cookie", TextUtils.join(";", cm.getCookieStore().getCookies()));
            }
        } else {
            return null;
        }

        httpURLConnection.setRequestProperty("Connection", "keep-alive");

        in = httpURLConnection.getInputStream();
        reader = new BufferedReader(new InputStreamReader(in, accept_encoding));
        source = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            source.append(line);
            source.append("\n");
        }

        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        if (login) {
            try {
                String error = "";
                String src = source.toString();
                // A page without an alt2 element makes first() return null. The resulting
                // exception is caught, so the method returns "".
                error = Jsoup.parse(src).getElementsByClass("alt2").first().text().contains("Son Ziyaret:") ? source.toString() : "";
                return error;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        } else {
            return source.toString();
        }
    }

    /**
     * Same flow as FetchPage, but the request is a POST of params as a form body. params must
     * already be URL-encoded with name=value pairs joined by &, since it is written unchanged. In
     * login mode, a parse failure returns "" without a stack trace.
     */
    private String Send2Page(URL url, String params, CookieManager cm, Boolean login) throws IOException {

        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Host", _host);
        httpURLConnection.setRequestProperty("User-Agent", user_agent);
        httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpURLConnection.setRequestProperty("Accept-Language", accept_language);
        httpURLConnection.setRequestProperty("Accept-Encoding", accept_encoding);

        CookieHandler.setDefault(new CookieManager());

        if (cm != null) {
            if (cm.getCookieStore().getCookies().size() > 0) {
                httpURLConnection.setRequestProperty("Cookie", TextUtils.join(";", cm.getCookieStore().getCookies()));
            }
        } else {
            return null;
        }

        httpURLConnection.setRequestProperty("Connection", "keep-alive");
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-9");
        // ISO-8859-9 is a single-byte charset, so each char of params becomes one byte and
        // params.length() gives the body size.
        httpURLConnection.setRequestProperty("Content-Length", Integer.toString(params.length()));
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);

        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(wr, accept_encoding));


        bw.write(params);
        bw.close();
        wr.close();

        httpURLConnection.getResponseCode();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(httpURLConnection.getInputStream(), accept_encoding));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }

        String src = response.toString();
        in.close();
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        if (login) {
            try {
                String error = "";
                Document reponse = Jsoup.parse(src);
                error = reponse.getElementsByClass("alt2").first().text().contains("Son Ziyaret:") ? src : "";
                return error;
            } catch (Exception e) {
                return "";
            }
        } else {
            return src;
        }

    }

    /**
     * Same as Send2Page apart from broader Accept and Accept-Language header values. The return
     * rules are the same: null when there are no cookies, "" when the login check fails, otherwise
     * the page.
     */
    private String Upload2Page(URL url, String params, CookieManager cm, Boolean login) throws IOException {

        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Host", _host);
        httpURLConnection.setRequestProperty("User-Agent", user_agent);
        httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
        httpURLConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        httpURLConnection.setRequestProperty("Accept-Encoding", accept_encoding);

        CookieHandler.setDefault(new CookieManager());

        if (cm != null) {
            if (cm.getCookieStore().getCookies().size() > 0) {
                httpURLConnection.setRequestProperty("Cookie", TextUtils.join(";", cm.getCookieStore().getCookies()));
            }
        } else {
            return null;
        }

        httpURLConnection.setRequestProperty("Connection", "keep-alive");
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-9");
        httpURLConnection.setRequestProperty("Content-Length", Integer.toString(params.length()));
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);

        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(wr, accept_encoding));


        bw.write(params);
        bw.close();
        wr.close();

        httpURLConnection.getResponseCode();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(httpURLConnection.getInputStream(), accept_encoding));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }

        String src = response.toString();
        in.close();
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        if (login) {
            try {
                String error = "";
                Document reponse = Jsoup.parse(src);
                error = reponse.getElementsByClass("alt2").first().text().contains("Son Ziyaret:") ? src : "";
                return error;
            } catch (Exception e) {
                return "";
            }
        } else {
            return src;
        }

    }

    /**
     * Returns the digest as 32 lowercase hex characters, or "" when MD5 is unavailable. getBytes
     * uses the platform default charset.
     */
    public static String md5(String plain) {

        String hash;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(plain.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit bytes, so 0x0A, which toHexString gives as "a", becomes "0a"
                // and the output keeps a fixed length.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = "";
        }

        return hash;

    }

    /**
     * Reads the cookies column of every row and keeps the last one. Gives "" when the table is
     * empty or any database error occurs; the cursor and database are closed in every case.
     */
    public String getDBTable(Context context) {

        SQLiteDatabase db = null;
        Cursor cursor = null;

        String cookies = "";

        try {
            db = new SqlDbHandler(context).getWritableDatabase();
            String table = "thttable";

            String[] columns = {
                    "cookies"
            };

            cursor = db.query(table, columns, null, null, null, null, null);

            while (cursor.moveToNext()) {
                cookies = cursor.getString(cursor.getColumnIndex("cookies"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        return cookies;
    }

    /**
     * Deletes every row before inserting, so the table keeps a single row and getDBTable's
     * last-row read returns it. Any failure is printed and swallowed.
     */
    public void updateDBTable(Context context, String cookie) {

        SQLiteDatabase db;

        try {

            db = new SqlDbHandler(context).getWritableDatabase();
            db.execSQL("DELETE FROM thttable");
            ContentValues cv1 = new ContentValues();

            cv1.put("cookies", cookie);
            db.insertOrThrow("thttable", null, cv1);

            db.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the cookies with ";", which is the format getCookiesFromDB splits on when reading the
     * stored string back.
     */
    public String getCookiesFromManager(CookieManager manTemp) {
        return (manTemp != null) ?
                TextUtils.join(";", manTemp.getCookieStore().getCookies()) : "";
    }

    /**
     * Always returns a manager, possibly empty. For example, the stored string "a=1;b=2" yields
     * two cookies. An empty stored string splits to [""], which HttpCookie.parse rejects, so the
     * manager stays empty. A malformed piece stops the loop, but the cookies added before it are
     * kept.
     */
    public CookieManager getCookiesFromDB(Context context) {

        CookieManager manTemp = new CookieManager();

        try {

            String dbCookies = getDBTable(context);
            String[] cookieList = dbCookies.split("[;]");

            for (String cookieTemp : cookieList) {
                manTemp.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return manTemp;

    }

    /**
     * Expects at least one alt2 element, because get(0) throws otherwise and nothing here catches
     * it. For example, an href containing "members/123.html" gives "123". The last match wins, and
     * "" is returned when there is none.
     */
    public String getIDFromUserLink(Document reponse) {

        String uLink = reponse.getElementsByClass("alt2").get(0).getElementsByTag("strong").select("a").attr("href");
        Log.d("ul", uLink);
        Pattern regex = Pattern.compile("members\\/[0-9]+.html");
        Matcher regexMatcher = regex.matcher(uLink);

        String u_id = "";

        while (regexMatcher.find()) {
            u_id = regexMatcher.group().replace("/", "").replace("members", "").replace(".html", "");
        }

        return u_id;

    }

    private String getUserName() {
        return this.userName;
    }

    private String getUserLink() {
        return this.userLink;
    }

    private String getLastSeen() {
        return this.lastSeen;
    }

    private String getUserNotification() {
        return this.userNotification;
    }

    private String getPageHtml() {
        return this.pageHtml;
    }

    /**
     * Null unless SendLoginData has run on this instance.
     */
    private CookieManager getmCookieManager() {
        return this.mCookieManager;
    }

    private String getUserExtras() {
        return this.userExtras;
    }

    /**
     * Replaces chars above 127 and the characters " < > & with decimal numeric entities, then
     * URL-encodes the result as UTF-8. For example, "ş" (351) becomes "&#351;" and then
     * "%26%23351%3B". Null input throws inside the try and yields "".
     */
    public String escapeHTMLnURL(String s) {

        String out;

        try {

            StringBuilder sb = new StringBuilder(Math.max(16, s.length()));
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
                    sb.append("&#");
                    sb.append((int) c);
                    sb.append(';');
                } else {
                    sb.append(c);
                }
            }

            out = URLEncoder.encode(sb.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            out = "";
        }

        return out;
    }

    /**
     * Decodes five named or numeric entities. &amp; is decoded last, so "&amp;lt;" becomes "&lt;"
     * rather than "<".
     */
    public String HTMLSpecialChars(String html) {

        return html.replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");


    }

    /**
     * Parameter order matches the order in which LoginTask.doInBackground fills its result list.
     */
    public interface LoginTaskInterface {

        void onResult(Boolean user, String uname, String ulink, String lastseen, String usernotification, String pagehtml, String thtcookies, String userextras);

    }

    /**
     * Receives the fetched HTML, or "" when the URL was malformed, there were no cookies, the
     * request failed, or the login check rejected the page.
     */
    public interface PageFetcherEvent {

        void onResult(String html);

    }

    /**
     * Receives the POST reply, or "" under the same failure cases as PageFetcherEvent.
     */
    public interface DataSenderEvent {

        void onResult(String html);

    }

    /**
     * Receives the reply from Upload2Page, or "" on any of its failure paths.
     */
    public interface DataUploadEvent {

        void onResult(String html);

    }

    /**
     * The raw ArrayList carries the login status Boolean followed by seven strings, read back by
     * position in onPostExecute.
     */
    public static class LoginTask extends AsyncTask<Void, Void, ArrayList> {

        private LoginTaskInterface delegate = null;
        private Context context;
        private Boolean isValid = true;
        private ArrayList res = new ArrayList();
        private String conparams;
        private URL url;

        /**
         * A null loginparams means the stored cookies are replayed. Otherwise it must be
         * "username\npassword\nremember" with at least three lines, or indexing the split array
         * throws.
         */
        public LoginTask(Context _context, String userurl, String loginparams, LoginTaskInterface taskInterface) {

            delegate = taskInterface;
            this.conparams = loginparams;
            this.context = _context;

            try {
                this.url = new URL(userurl);
            } catch (MalformedURLException e) {
                // A bad URL is only recorded here. doInBackground then returns null, and the
                // callback receives false with all strings empty.
                isValid = false;
            }


            // Clears the process-wide cookie handler before the task runs, matching what each
            // request method also does.
            CookieHandler.setDefault(new CookieManager());

        }

        @Override
        protected ArrayList doInBackground(Void... params) {


            if (!isValid) {
                return null;
            }

            Boolean status = false;

            XWebReq xWebReq = new XWebReq();

            try {
                if (this.conparams == null) {
                    // On this path mCookieManager stays null, so the cookie string reported at
                    // index 6 is "".
                    status = xWebReq.LoadLoginPage(this.url, xWebReq.getCookiesFromDB(this.context));
                } else {
                    // conparams holds username, password and remember flag joined by line breaks, which the one-line fields cannot hold
                    if (xWebReq.SendLoginData(this.url, this.conparams.split("\n")[0], this.conparams.split("\n")[1], this.conparams.split("\n")[2])) {
                        // The second request loads the same URL with the freshly received cookies,
                        // so checkLogin can fill the user fields from the logged-in page.
                        status = xWebReq.LoadLoginPage(this.url, xWebReq.mCookieManager);
                        } else {
                        status = false;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // An IOException leaves status false, but the list is still built from whatever fields
            // were filled before the failure.
            res.add(status);
            res.add(xWebReq.getUserName());
            res.add(xWebReq.getUserLink());
            res.add(xWebReq.getLastSeen());
            res.add(xWebReq.getUserNotification());
            res.add(xWebReq.getPageHtml());
            res.add(xWebReq.getCookiesFromManager(xWebReq.getmCookieManager()));
            res.add(xWebReq.getUserExtras());

            return res;
        }

        @Override
        protected void onPostExecute(ArrayList _status) {

            if (_status == null) {
                delegate.onResult(false, "", "", "", "", "", "", "");
                return;
            }

            // Each entry is converted by toString. The status is turned back into a Boolean
            // through its "true" or "false" text.
            delegate.onResult(Boolean.valueOf(_status.get(0).toString()), _status.get(1).toString(), _status.get(2).toString(), _status.get(3).toString(), _status.get(4).toString(), _status.get(5).toString(), _status.get(6).toString(), _status.get(7).toString());
        }
    }

    /**
     * Fetches one page with the stored cookies. With _checklogin true, a page that does not look
     * logged in comes back as "".
     */
    public static class FetchPageTask extends AsyncTask<Void, Void, String> {

        private PageFetcherEvent delegate = null;
        private Context context;
        private Boolean isValid = true, checkLogin = true;
        private URL url;

        public FetchPageTask(Context _context, String userurl, Boolean _checklogin, PageFetcherEvent fetcherEvent) {

            delegate = fetcherEvent;
            this.context = _context;
            this.checkLogin = _checklogin;
            try {
                this.url = new URL(userurl);
            } catch (MalformedURLException e) {
                isValid = false;
            }


        }

        @Override
        protected String doInBackground(Void... params) {

            String pageServed = null;
            XWebReq xWebReq = new XWebReq();

            try {

                // The validity check sits inside the try; returning null from here leads
                // onPostExecute to deliver "".
                if (!isValid) {
                    return null;
                }

                pageServed = xWebReq.FetchPage(this.url, xWebReq.getCookiesFromDB(this.context), this.checkLogin);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return pageServed;
        }

        @Override
        protected void onPostExecute(String _status) {
            if (_status == null) {
                delegate.onResult("");
            } else {
                delegate.onResult(_status);
            }

        }
    }

    /**
     * Posts urlparams to the URL with the stored cookies through Send2Page. A null result from an
     * invalid URL or missing cookies reaches the callback as "".
     */
    public static class SendDataTask extends AsyncTask<Void, Void, String> {

        private DataSenderEvent delegate = null;
        private Context context;
        private Boolean isValid = true, checkLogin = true;
        private String urlparams;
        private URL url;

        public SendDataTask(Context _context, String userurl, String _urlparams, Boolean _checklogin, DataSenderEvent dataSenderEvent) {

            delegate = dataSenderEvent;
            this.context = _context;
            this.urlparams = _urlparams;
            this.checkLogin = _checklogin;
            try {
                this.url = new URL(userurl);
            } catch (MalformedURLException e) {
                isValid = false;
            }


        }

        @Override
        protected String doInBackground(Void... params) {

            String pageServed = null;
            XWebReq xWebReq = new XWebReq();

            try {

                if (!isValid) {
                    return null;
                }

                pageServed = xWebReq.Send2Page(this.url, this.urlparams, xWebReq.getCookiesFromDB(this.context), this.checkLogin);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return pageServed;
        }

        @Override
        protected void onPostExecute(String _status) {

            if (_status == null) {
                delegate.onResult("");
            } else {
                delegate.onResult(_status);
            }

        }
    }

    /**
     * Same as SendDataTask but goes through Upload2Page; urlparams is sent as a URL-encoded form
     * body.
     */
    public static class UploadDataTask extends AsyncTask<Void, Void, String> {

        private DataUploadEvent delegate = null;
        private Context context;
        private Boolean isValid = true, checkLogin = true;
        private String urlparams;
        private URL url;

        public UploadDataTask(Context _context, String userurl, String _urlparams, Boolean _checklogin, DataUploadEvent dataUploadEvent) {

            delegate = dataUploadEvent;
            this.context = _context;
            this.urlparams = _urlparams;
            this.checkLogin = _checklogin;
            try {
                this.url = new URL(userurl);
            } catch (MalformedURLException e) {
                isValid = false;
            }


        }

        @Override
        protected String doInBackground(Void... params) {

            String pageServed = null;
            XWebReq xWebReq = new XWebReq();

            try {

                if (!isValid) {
                    return null;
                }

                // getCookiesFromDB never returns null, so Upload2Page's null-cookie branch is not
                // reached from here.
                pageServed = xWebReq.Upload2Page(this.url, this.urlparams, xWebReq.getCookiesFromDB(this.context), this.checkLogin);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return pageServed;
        }

        @Override
        protected void onPostExecute(String _status) {

            if (_status == null) {
                delegate.onResult("");
            } else {
                delegate.onResult(_status);
            }

        }
    }


}
