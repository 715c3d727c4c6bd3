/* Stands in for the forum: a small test server on 127.0.0.1, not the real site. It also answers for
 * the image proxy and the two announcement feeds. Its pages hold only what the app's code reads. */
package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

public final class ForumServer {
    public static final String SITE = "https://www.evbetec.org/";
    public static final Charset CS = Charset.forName("ISO-8859-9");
    public static final String COOKIE = "fsession";
    /** Members: a moderator (colour in RealTimeChat's list) and two ordinary members. */
    public static final String MOD_NAME = "Kaptan", MOD_PASS = "kaptan123", MOD_COLOUR = "#B40404";
    public static final String MEMBER_NAME = "Deniz", MEMBER_PASS = "deniz123", MEMBER_COLOUR = "#000000";
    public static final String MEMBER2_NAME = "Ege", MEMBER2_PASS = "ege12345", MEMBER2_COLOUR = "green";
    public static final int MOD_ID = 101, MEMBER_ID = 102, MEMBER2_ID = 103, PAGE_SIZE = 20;

    public static final class Member {
        public final int id; public final String name, password, colour, title; public final boolean moderator;
        public int visitorMessages, friendRequests, mentions;
        Member(int id, String n, String p, String c, String t, boolean m) { this.id = id; name = n; password = p; colour = c; title = t; moderator = m; }
        public String link() { return SITE + "members/" + id + ".html"; }
    }
    /** One member's copy of a message: folder 0 Gelen Kutusu, -1 Giden Kutusu; text is BBCode. */
    public static final class Pm {
        public final int id; public final String owner, from, to; public final int folder;
        public String title, text; public LocalDateTime time; public boolean read, replied;
        Pm(int id, String o, int f, String fr, String t, String ti, String tx, LocalDateTime tm) { this.id = id; owner = o; folder = f; from = fr; to = t; title = ti; text = tx; time = tm; }
    }
    public static final class Post {
        public String title, time, snippetHtml, link;
        public Post(String t, String tm, String html, String l) { title = t; time = tm; snippetHtml = html; link = l; }
    }

    public final Map<Integer, Member> members = new LinkedHashMap<>();
    public final Map<Integer, Pm> pms = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();        // cookie value -> member id
    public final Set<Integer> bans = new LinkedHashSet<>();
    public final List<Map<String, String>> infractions = new CopyOnWriteArrayList<>();
    public final List<Post> news = new CopyOnWriteArrayList<>();          // https://news.example/search
    public final List<Post> announcements = new CopyOnWriteArrayList<>(); // https://announcements.example/search
    public final List<String> log = new CopyOnWriteArrayList<>();         // "METHOD uri" of each request
    private final Random random = new java.security.SecureRandom();
    private final LocalDateTime started = LocalDateTime.now().withSecond(0).withNano(0);
    private int nextPmId = 1;
    private HttpServer http;

    /** Starts a fresh stand-in on a free port of 127.0.0.1 (its threads are daemons). */
    public static ForumServer start() {
        ForumServer s = new ForumServer();
        IOException[] err = new IOException[1];
        Thread t = new Thread(() -> { // the server's dispatcher thread inherits this daemon flag
            try {
                // Serves plain HTTP on the loopback address at a port the system picks, where the
                // real site is reached over HTTPS at its own host.
                s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.http.createContext("/", s::handle);
                s.http.start();
            } catch (IOException e) { err[0] = e; }
        });
        t.setDaemon(true); t.start();
        try { t.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        if (err[0] != null) throw new IllegalStateException(err[0]);
        return s;
    }
    /** Starts a stand-in and points the app's hosts at it. */
    public static ForumServer startRouted() { ForumServer s = start(); HostRouting.install(s.port()); return s; }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    private ForumServer() {
        for (Member m : new Member[]{new Member(MOD_ID, MOD_NAME, MOD_PASS, MOD_COLOUR, "Moderatör", true),
                new Member(MEMBER_ID, MEMBER_NAME, MEMBER_PASS, MEMBER_COLOUR, "Üye", false), new Member(MEMBER2_ID, MEMBER2_NAME, MEMBER2_PASS, MEMBER2_COLOUR, "Üye", false)})
            members.put(m.id, m);
        // These notification counts are fixed at start. No request handled here ever changes them,
        // so they move only when a test sets the public fields, unlike a real forum, where
        // activity drives them.
        members.get(MOD_ID).friendRequests = 1;
        members.get(MEMBER_ID).visitorMessages = 1;
        members.get(MEMBER_ID).mentions = 2;
        String smiley = "<img src=\"images/smilies/wink.gif\" border=\"0\" alt=\"\" title=\"Wink\" smilieid=\"1\" class=\"inlineimg\" />";
        send(MEMBER2_NAME, MEMBER_NAME, "Yılbaşı", "Yeni yılın kutlu olsun!", started.minusYears(1).withDayOfYear(1)).read = true;
        send(MEMBER_NAME, MEMBER2_NAME, "Proje hakkında", "Projeye katılmak ister misin?", ago(2 * 1440)).read = true;
        Pm p = send(MEMBER2_NAME, MEMBER_NAME, "Proje hakkında", "[QUOTE=Deniz]Projeye katılmak ister misin?[/QUOTE]\nTabii, ayrıntıları gönderir misin? " + smiley, ago(1440));
        p.read = true; p.replied = true;
        send(MOD_NAME, MEMBER_NAME, "Hoş geldin", "Foruma hoş geldin Deniz! Kurallara göz at: https://www.evbetec.org/kurallar.html", ago(60));
        send(MEMBER_NAME, MOD_NAME, "Soru", "Merhaba, imza kuralları nerede yazıyor?", ago(120));
        send(MEMBER2_NAME, MOD_NAME, "Teşekkürler", "Yardımın için teşekkürler :)", ago(5 * 1440)).read = true;
        String ts = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(started), n = "https://news.example/p/", bakim = "Sunucular pazar gecesi kısa bir süre bakımda olacak.";
        news.add(new Post("Forum kuralları güncellendi", ts, "Yeni <a href=\"" + SITE + "kurallar.html\">kurallar</a>, <a href=\"" + n + "k.html\">ayrıntılar</a>.", n + "k.html"));
        news.add(new Post("Yaz etkinliği", ts, "Bu yaz düzenlenecek etkinlikte üyelerimiz bir araya gelecek, atölyeler ve yarışmalar olacak. "
                + "Katılım için forumdaki başvuru konusuna yazmanız yeterli; kontenjan sınırlıdır, erken başvuranlar önceliklidir. "
                + "Ayrıntılar: <a href=\"https://www.example.org/etkinlik/yaz\">etkinlik sayfası</a>.", n + "yaz.html"));
        news.add(new Post("Bakım çalışması", ts, bakim, n + "bakim.html"));
        announcements.add(new Post("Mobil uygulama güncellendi", ts, "Yeni sürüm: <a href=\"https://www.example.org/indir\">indir</a>.", "https://announcements.example/p/s.html"));
        announcements.add(new Post("Bakım çalışması", ts, bakim, "https://announcements.example/p/bakim.html"));
    }

    // ---- state accessors (the tests read these) ----
    public synchronized void addMember(Member m) { members.put(m.id, m); }
    public synchronized Member member(String name) {
        for (Member m : members.values()) if (m.name.equalsIgnoreCase(name.trim())) return m;
        return null;
    }
    public synchronized Member member(int id) { return members.get(id); }
    public synchronized boolean isBanned(int memberId) { return bans.contains(memberId); }
    public Map<String, String> lastInfraction() { return infractions.isEmpty() ? null : infractions.get(infractions.size() - 1); }
    public synchronized Pm pm(int id) { return pms.get(id); }
    /** A member's messages in a folder, newest first. */
    public synchronized List<Pm> messages(String owner, int folder) {
        List<Pm> l = new ArrayList<>();
        for (Pm p : pms.values()) if (p.owner.equalsIgnoreCase(owner) && p.folder == folder) l.add(p);
        l.sort((a, b) -> b.time.compareTo(a.time) != 0 ? b.time.compareTo(a.time) : b.id - a.id);
        return l;
    }
    public synchronized int unread(String owner) { int n = 0; for (Pm p : messages(owner, 0)) if (!p.read) n++; return n; }
    public synchronized int notifications(Member m) { return unread(m.name) + m.visitorMessages + m.friendRequests + m.mentions; }
    /** Sends a message: the sender's copy in Giden Kutusu, the recipient's (unread) in Gelen Kutusu, which is returned. */
    public synchronized Pm send(String from, String to, String title, String text) { return send(from, to, title, text, LocalDateTime.now()); }
    public synchronized Pm send(String from, String to, String title, String text, LocalDateTime time) {
        Pm out = new Pm(nextPmId++, from, -1, from, to, title, text, time), in = new Pm(nextPmId++, to, 0, from, to, title, text, time);
        out.read = true;
        pms.put(out.id, out);
        pms.put(in.id, in);
        return in;
    }
    /** A signed-in session without the login form: the cookie as the app stores it ("fsession=..."). */
    public synchronized String newSession(String name) {
        String sid = new java.math.BigInteger(96, random).toString(16);
        sessions.put(sid, member(name).id);
        return COOKIE + "=" + sid;
    }
    private LocalDateTime ago(int minutes) { return started.minusMinutes(minutes); }

    // ---- HTTP ----
    private static final class Reply {
        String type = "text/html; charset=ISO-8859-9"; byte[] body; String cookie;
        Reply(String html) { body = html.getBytes(CS); }
        Reply(byte[] b, String t) { body = b; type = t; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            String host = u.getHost();
            if (host == null) host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(u.getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), CS), params);
            List<String> sids = new ArrayList<>(); // the app's own Cookie header, and maybe the JDK cookie handler's
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split("[;,]")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) sids.add(kv[1].replace("\"", ""));
                }
            Reply r;
            synchronized (this) {
                String sid = null;
                for (String s : sids) if (sessions.containsKey(s)) sid = s;
                log.add(ex.getRequestMethod() + " " + u);
                r = route(host.toLowerCase(Locale.ROOT), ex.getRequestMethod(), u.getPath() == null ? "" : u.getPath(), params, sid);
            }
            if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie);
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip") && r.body.length > 0) { // compressed when asked, as web servers do
                java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
                try (java.util.zip.GZIPOutputStream g = new java.util.zip.GZIPOutputStream(z)) { g.write(r.body); }
                r.body = z.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(200, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
    }
    static String dec(String s) {
        try { return URLDecoder.decode(s, CS.name()); } catch (Exception e) { return s.replace('+', ' '); }
    }
    /** Undoes XWebReq.escapeHTMLnURL's "&#NNN;" escapes. */
    static String unent(String s) {
        Matcher m = Pattern.compile("&#(\\d+);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        return m.appendTail(b).toString();
    }

    private Reply route(String host, String method, String path, Map<String, String> q, String sid) {
        // Any path ending in .gif, .png, .jpg or .jpeg, on any host, gets the same single embedded
        // image, whatever file was asked for, where a real server returns that file.
        if (host.equals("203.0.113.5") || path.toLowerCase(Locale.ROOT).matches(".*\\.(gif|png|jpe?g)$"))
            // not image/png: the JDK's getContent() would turn that into an AWT image, where Android gives a stream
            return new Reply(Base64.getDecoder().decode(PNG), "application/octet-stream");
        if (host.equals("news.example")) return feed(news);
        if (host.equals("announcements.example")) return feed(announcements);
        String p = path.replaceFirst("^/+", ""), act = q.getOrDefault("do", "");
        boolean post = method.equals("POST");
        if (p.equals("login.php") && post) return login(q);
        if (p.equals("misc.php") && act.equals("getsmilies")) return new Reply(smilies());
        Member me = sid == null ? null : members.get(sessions.get(sid));
        if (me == null) return new Reply(GUEST);
        String token = "st" + sid.substring(0, Math.min(16, sid.length()));
        boolean ok = token.equals(q.get("securitytoken"));
        Matcher mm = Pattern.compile("members/(\\d+)\\.html").matcher(p);
        String body = mm.matches() ? memberPage(members.get(Integer.parseInt(mm.group(1))))
                : p.equals("private.php") && act.equals("showpm") ? showPm(me, q)
                : p.equals("private.php") && act.equals("insertpm") && post ? insertPm(me, q, ok)
                : p.equals("private.php") && act.equals("managepm") && post ? deletePms(me, q, ok)
                : p.equals("private.php") ? folder(me, q)
                : p.equals("infraction.php") && post ? infraction(me, q, ok)
                : p.isEmpty() || p.equals("index.php") ? home(me) : "<div class=\"alt1\">Forum ana sayfası</div>";
        return new Reply(page(me, token, body));
    }

    private Reply login(Map<String, String> q) {
        Member m = member(unent(q.getOrDefault("vb_login_username", "")));
        if (m == null || !m.password.equals(unent(q.getOrDefault("vb_login_password", ""))))
            return new Reply("<html><body><div class=\"alt1\">Hatalı kullanıcı adı veya şifre girdiniz. Lütfen tekrar deneyin.</div></body></html>");
        String cookie = newSession(m.name);
        Reply r = new Reply("<html><body><table class=\"tborder\"><tr><td class=\"tcat\">Giriş</td></tr><tr><td class=\"alt1\"><strong>Giriş yaptığınız için teşekkürler, "
                + esc(m.name) + ".</strong><br />Yönlendiriliyorsunuz...</td></tr></table></body></html>");
        r.cookie = cookie + "; path=/"; // no HttpOnly and no Max-Age: the app parses it with HttpCookie and joins toString()
        return r;
    }

    // ---- pages ----
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy"), HOUR = DateTimeFormatter.ofPattern("HH:mm");
    private static final String GUEST = "<html><body><table class=\"tborder\"><tr><td class=\"alt2\"><form action=\"" + SITE
            + "login.php?do=login\" method=\"post\">Kullanıcı Adı <input type=\"text\" name=\"vb_login_username\" /> Şifre <input type=\"password\" name=\"vb_login_password\" />"
            + "<input type=\"hidden\" name=\"securitytoken\" value=\"guest\" /></form></td></tr></table><div class=\"alt1\">Bu sayfayı görmek için giriş yapmalısınız.</div></body></html>";

    /** Every signed-in page: the welcome block (first .alt2), the token, the body, and last the table with the member's coloured name. */
    private String page(Member me, String token, String body) {
        return "<html><head><title>Forum</title></head><body><table class=\"tborder\" width=\"100%\"><tr><td class=\"alt2\"><div class=\"smallfont\"><strong>Hoş geldiniz, <a href=\""
                + me.link() + "\">" + esc(me.name) + "</a>.</strong><br />Son Ziyaret: " + started.minusDays(1).format(DAY) + " " + started.format(HOUR)
                + "<br />Bildirimleriniz: " + notifications(me) + "</div></td></tr></table>\n<input type=\"hidden\" name=\"securitytoken\" value=\"" + token + "\" />\n"
                + body + "\n<table class=\"tborder\"><tr><td class=\"thead\">Çevrimiçi Üyeler</td></tr><tr><td class=\"alt1\"><a href=\"" + me.link()
                + "\"><b><span style=\"color: " + me.colour + ";\"><strong>" + esc(me.name) + "</strong></span></b></a></td></tr></table></body></html>";
    }

    private String home(Member me) {
        String[][] rows = {{"Okunmamış Özel Mesaj", "" + unread(me.name)}, {"Okunmamış Ziyaretçi Mesajları", "" + me.visitorMessages},
                {"Arkadaşlık İstekleri", "" + me.friendRequests}, {"Sizden Bahsedenler", "" + me.mentions}};
        StringBuilder b = new StringBuilder("<div id=\"notifications_menu\"><table>");
        for (String[] r : rows) b.append("<tr><td class=\"alt1\">").append(r[0]).append("</td><td class=\"alt1\">").append(r[1]).append("</td></tr>");
        return b.append("</table></div>").toString();
    }

    private static String group(LocalDate d, LocalDate today) {
        long n = ChronoUnit.DAYS.between(d, today);
        if (n <= 0) return "Bugün";
        if (n == 1) return "Dün";
        if (n < 7) return new String[]{"Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar"}[d.getDayOfWeek().getValue() - 1];
        return n < 14 ? "son Hafta" : n < 21 ? "2 Hafta önce" : n < 28 ? "3 Hafta önce" : n < 60 ? "son Ay" : "Daha yaşlı";
    }

    private String folder(Member me, Map<String, String> q) {
        int folder = "-1".equals(q.get("folderid")) ? -1 : 0, page;
        try { page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))); } catch (NumberFormatException e) { page = 1; }
        List<Pm> all = messages(me.name, folder);
        List<Pm> shown = all.subList(Math.min((page - 1) * PAGE_SIZE, all.size()), Math.min(page * PAGE_SIZE, all.size()));
        StringBuilder b = new StringBuilder("<form action=\"" + SITE + "private.php\" method=\"get\"><select name=\"folderid\"><option value=\"0\""
                + (folder == 0 ? " selected=\"selected\"" : "") + ">Gelen Kutusu</option><option value=\"-1\"" + (folder == -1 ? " selected=\"selected\"" : "")
                + ">Giden Kutusu</option></select></form>\n<form action=\"" + SITE + "private.php?do=managepm\" method=\"post\" id=\"pmform\" name=\"pmform\">"
                + "<table class=\"tborder\"><tr><td class=\"tcat\" colspan=\"3\">Özel Mesajlar " + esc(me.name) + " / " + (folder == 0 ? "Gelen" : "Giden") + " Kutusu</td></tr>\n");
        LocalDate today = LocalDate.now();
        String last = null;
        for (Pm p : shown) {
            String g = group(p.time.toLocalDate(), today);
            if (!g.equals(last)) {
                int n = 0;
                for (Pm o : shown) if (group(o.time.toLocalDate(), today).equals(g)) n++;
                b.append("<tr><td class=\"thead\" colspan=\"3\">").append(g).append(" Mesajlar: ").append(n).append("</td></tr>\n");
                last = g;
            }
            Member other = member(folder == 0 ? p.from : p.to);
            b.append("<tr><td class=\"alt1\"><img src=\"images/statusicon/pm_").append(p.replied ? "replied" : p.read ? "old" : "new")
                    .append(".gif\" alt=\"\" /></td><td class=\"alt1\" width=\"100%\"><div><span class=\"smallfont\">").append(p.time.format(DAY))
                    .append("</span> <span class=\"time\">").append(p.time.format(HOUR)).append("</span> <a href=\"private.php?do=showpm&amp;pmid=")
                    .append(p.id).append("\">").append(esc(p.title)).append("</a></div><div><div class=\"smallfont\"><span>")
                    .append(folder == 0 ? "Gönderen:" : "Alıcı:").append("</span> <span style=\"cursor:pointer\" onclick=\"window.location='members/")
                    .append(other == null ? 0 : other.id).append(".html'\">").append(esc(folder == 0 ? p.from : p.to))
                    .append("</span></div></div></td><td class=\"alt1\"><input type=\"checkbox\" name=\"pm[").append(p.id).append("]\" value=\"yes\" /></td></tr>\n");
        }
        return b.append("</table></form>").toString();
    }

    private String showPm(Member me, Map<String, String> q) {
        Pm p = pms.get(parseId(q.get("pmid")));
        if (p == null || !p.owner.equalsIgnoreCase(me.name)) return "<div class=\"alt1\">Geçersiz Özel Mesaj belirtildi.</div>";
        if (p.folder == 0) p.read = true;
        Member from = member(p.from);
        return "<table class=\"tborder\"><tr><td class=\"tcat\">Özel Mesaj</td></tr><tr><td class=\"alt1\" id=\"td_post_\"><div class=\"smallfont\"><strong>" + esc(p.title)
                + "</strong></div><div><a class=\"bigusername\" href=\"" + (from == null ? SITE : from.link()) + "\">" + esc(p.from) + "</a> " + p.time.format(DAY) + " "
                + p.time.format(HOUR) + "</div><div id=\"post_message_\">" + esc(p.text).replace("\n", "<br />") + "</div></td></tr></table>\n<form action=\"" + SITE
                + "private.php?do=insertpm&amp;pmid=" + p.id + "\" method=\"post\"><textarea name=\"message\" rows=\"10\" cols=\"60\">[QUOTE=" + esc(p.from) + "]"
                + esc(p.text) + "[/QUOTE]\n</textarea></form>";
    }

    private static String result(String... tcats) {
        StringBuilder b = new StringBuilder("<table class=\"tborder\">");
        for (String t : tcats) b.append("<tr><td class=\"tcat\">").append(t).append("</td></tr>");
        return b.append("</table>").toString();
    }
    private static int parseId(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }

    /** Reply: the writer's Giden Kutusu and each recipient's Gelen Kutusu get it, the original becomes replied. */
    private String insertPm(Member me, Map<String, String> q, boolean tokenOk) {
        String text = q.getOrDefault("message", ""), title = q.getOrDefault("title", "").trim();
        List<Member> to = new ArrayList<>();
        for (String r : q.getOrDefault("recipients", "").split(";")) {
            if (r.trim().isEmpty()) continue;
            Member m = member(unent(r));
            if (m == null) return result("Özel Mesajlar", "Alıcı bulunamadı: bir hata oluştu.");
            to.add(m);
        }
        if (!tokenOk) return result("Özel Mesajlar", "Güvenlik anahtarı geçersiz: bir hata oluştu.");
        if (to.isEmpty() || text.trim().length() < 2) return result("Özel Mesajlar", "Alıcı ya da mesaj eksik: bir hata oluştu.");
        for (Member m : to) send(me.name, m.name, title.isEmpty() ? "(Başlıksız)" : title, text);
        Pm orig = pms.get(parseId(q.get("pmid")));
        if (orig != null && orig.owner.equalsIgnoreCase(me.name)) { orig.replied = true; orig.read = true; }
        return result("Özel Mesajlar", "Özel mesajınız gönderildi.");
    }

    /** Deletes the member's messages posted as pm[N]. */
    private String deletePms(Member me, Map<String, String> q, boolean tokenOk) {
        if (!tokenOk) return result("Özel Mesajlar", "İşlem", "Güvenlik anahtarı geçersiz: bir hata oluştu.");
        int n = 0;
        for (Map.Entry<String, String> e : q.entrySet()) {
            Matcher m = Pattern.compile("pm\\[(\\d+)\\]").matcher(e.getKey());
            if (!m.matches() || e.getValue().isEmpty()) continue;
            Pm p = pms.get(Integer.parseInt(m.group(1)));
            if (p != null && p.owner.equalsIgnoreCase(me.name)) { pms.remove(p.id); n++; }
        }
        return n == 0 ? result("Özel Mesajlar", "İşlem", "Silinecek mesaj bulunamadı.") : result("Özel Mesajlar", "İşlem", "Mesajlar silindi: " + n);
    }

    private String memberPage(Member m) {
        if (m == null) return "<div class=\"alt1\">Geçersiz üye belirtildi.</div>";
        return "<table class=\"tborder\"><tr><td class=\"alt1\" id=\"profile\"><span class=\"bigusername\">" + esc(m.name) + "</span><br /><span class=\"usertitle\">"
                + (bans.contains(m.id) ? "Uzaklaştırılmış Üye" : m.title) + "</span><br />Üye No: " + m.id + "</td></tr></table>";
    }

    /** Records every posted infraction; a moderator's with the right token bans member u. */
    private String infraction(Member me, Map<String, String> q, boolean tokenOk) {
        Map<String, String> rec = new LinkedHashMap<>(q);
        rec.put("by", me.name);
        infractions.add(rec);
        Member t = members.get(parseId(q.getOrDefault("u", "")));
        if (!tokenOk || !me.moderator || t == null) return result("Ceza Ver", "Bu işlem yapılamadı: bir hata oluştu.");
        bans.add(t.id);
        return result("Ceza Ver", "Üye uzaklaştırıldı: " + esc(t.name));
    }

    private static String smilies() {
        // The smilie list is a fixed set of five entries and is the same for every request.
        String[][] s = {{"1", ";)", "wink"}, {"2", ":D", "biggrin"}, {"3", ":(", "frown"}, {"4", ":cool:", "cool"}, {"5", ":mad:", "mad"}};
        StringBuilder b = new StringBuilder("<html><body><table class=\"tborder\"><tr><td class=\"alt1\">");
        for (String[] x : s) b.append("<img id=\"smilie_").append(x[0]).append("\" src=\"").append(SITE).append("images/smilies/").append(x[2])
                .append(".gif\" alt=\"").append(esc(x[1])).append("\" title=\"").append(x[2]).append("\" /> ");
        return b.append("</td></tr></table></body></html>").toString();
    }

    /** The feeds are read with the platform charset (UTF-8), so they are sent as UTF-8. */
    private static Reply feed(List<Post> posts) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Duyurular</title></head><body>\n");
        for (Post p : posts)
            b.append("<div class=\"post-outer\"><h3 class=\"post-title\"><a href=\"").append(p.link).append("\">").append(esc(p.title))
                    .append("</a></h3><a class=\"timestamp-link\" href=\"").append(p.link).append("\">").append(esc(p.time))
                    .append("</a><div class=\"post-snippet\">").append(p.snippetHtml).append("</div><div class=\"jump-link\"><a href=\"")
                    .append(p.link).append("\">Devamını oku</a></div></div>\n");
        return new Reply(b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
}
