// Stand-in for the dating app's own backend server, which cannot be had.
// It is run as its own process by the tests and by the start command:
//     java stubs/server/StubServer.java <keystore.p12> <password>
// It serves http on 127.0.0.1:80 and https on 127.0.0.1:443 (same handler, same state)
// and keeps all state in memory: every answer is computed from what earlier calls stored.

import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class StubServer {

    /** The server's catalogue of charms; a charm's id is its position, starting at 1. */
    static final String[] CHARMS = {"Tu as un sourire magnifique", "J'adore ton style",
        "Tes yeux sont captivants", "Tu as l'air vraiment adorable", "Ton profil m'a fait craquer"};
    static final Set<String> ENDPOINTS = Set.of(
        "userregister", "userauth", "usermatches", "useradmirers", "sendmessage",
        "userconversations", "requestdate", "confirmdate", "rejectdate", "userdates",
        "sendcharm", "userprofile", "profileupdate", "user_addphoto");
    static final Pattern ROUTE = Pattern.compile("^(?:.*/)?index\\.php/api/([^/]+)/?$");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        int id;
        String displayname, password, email, gender, installationId, datetype, objective;
        String firstname, lastname, title, aboutMe, town, hobbies, locale, avatar;
        final String[] photos = new String[6];
        int soldeMsg = 5, soldeRdv = 2;
    }

    record Conversation(int id, int userA, int userB, String createdAt, List<Message> messages) {}
    record Message(int id, int conversation, int author, String content, String createdAt) {}
    static final class DateRequest {
        final int id, createdBy, recipient;
        Integer confirmed; // null until answered, then 1 (confirmed) or 0 (rejected)
        DateRequest(int id, int createdBy, int recipient) { this.id = id; this.createdBy = createdBy; this.recipient = recipient; }
    }
    record Charm(int sender, int recipient, String content) {}

    /** Thrown by an endpoint to answer {"success": false, "message": ...}. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message); }
    }

    final List<User> users = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final List<DateRequest> dates = new ArrayList<>();
    final List<Charm> charms = new ArrayList<>();
    int nextMessageId = 1;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java StubServer.java <keystore.p12> <password>");
            System.exit(2);
        }
        StubServer stub = new StubServer();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[0], args[1].toCharArray())));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", stub::handle);
            server.setExecutor(pool);
            server.start();
        }
        System.out.println("stub server ready");
        System.out.flush();
    }

    static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Matcher m = ROUTE.matcher(ex.getRequestURI().getPath());
            if (!m.matches() || !ENDPOINTS.contains(m.group(1))) {
                send(ex, 404, fail("Ressource introuvable"));
                return;
            }
            Map<String, Object> answer;
            try {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    answer = dispatch(m.group(1), form);
                }
            } catch (Refusal r) {
                answer = fail(r.getMessage());
            } catch (IllegalArgumentException e) {
                answer = fail("Requête invalide");
            }
            send(ex, 200, answer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    Map<String, Object> dispatch(String name, Map<String, String> f) {
        switch (name) {
            case "userregister": {
                String displayname = required(f, "displayname");
                required(f, "password");
                String inst = required(f, "installation_id");
                if (byName(displayname) != null) throw new Refusal("Ce pseudo est déjà pris");
                User u = new User();
                u.id = users.size() + 1;
                u.displayname = displayname;
                u.password = f.get("password");
                u.email = f.get("email");
                u.gender = f.get("gender");
                u.datetype = f.get("datetype");
                u.objective = f.get("objective");
                claimInstallation(u, inst);
                users.add(u);
                return ok("installation_id", inst, "data", map("id", u.id, "charms", charmCatalogue()));
            }
            case "userauth": {
                String identifier = required(f, "identifier");
                String password = required(f, "password");
                String inst = required(f, "installation_id");
                User u = byName(identifier);
                if (u == null || !u.password.equals(password)) throw new Refusal("Pseudo ou mot de passe incorrect");
                claimInstallation(u, inst);
                return ok("data", map("id", u.id, "installation_id", u.installationId, "displayname", u.displayname,
                    "solde_msg", u.soldeMsg, "solde_rdv", u.soldeRdv, "firstname", u.firstname,
                    "lastname", u.lastname, "gender", u.gender, "title", u.title, "about_me", u.aboutMe,
                    "email", u.email, "datetype", u.datetype, "objective", u.objective,
                    "charms", charmCatalogue()));
            }
            case "usermatches": {
                User u = byInstallation(f);
                List<Object> data = new ArrayList<>();
                for (User other : users) if (other != u) data.add(summary(other));
                return ok("data", data);
            }
            case "useradmirers": {
                User u = byInstallation(f);
                Set<Integer> senders = new LinkedHashSet<>();
                for (Charm c : charms) if (c.recipient() == u.id) senders.add(c.sender());
                List<Object> data = new ArrayList<>();
                for (int id : senders) data.add(summary(users.get(id - 1)));
                return ok("data", data);
            }
            case "sendmessage": {
                User sender = byId(f, "sender"), recipient = byId(f, "recipient");
                String content = required(f, "content");
                if (sender.soldeMsg <= 0) throw new Refusal("Solde de messages épuisé");
                sender.soldeMsg--;
                Conversation c = conversationOf(sender.id, recipient.id);
                c.messages().add(new Message(nextMessageId++, c.id(), sender.id, content, now()));
                return ok();
            }
            case "userconversations": {
                User u = byInstallation(f);
                List<Object> data = new ArrayList<>();
                for (Conversation c : conversations) {
                    if (c.userA() != u.id && c.userB() != u.id) continue;
                    List<Object> msgs = new ArrayList<>();
                    for (Message msg : c.messages())
                        msgs.add(map("id", msg.id(), "content", msg.content(), "author", msg.author(), "created_at", msg.createdAt()));
                    data.add(map("id", c.id(), "recipient", c.userA() == u.id ? c.userB() : c.userA(),
                        "created_at", c.createdAt(), "messages", msgs));
                }
                return ok("data", data);
            }
            case "requestdate": {
                User creator = byId(f, "created_by"), recipient = byId(f, "recipient");
                if (creator.soldeRdv <= 0) throw new Refusal("Solde de rendez-vous épuisé");
                creator.soldeRdv--;
                dates.add(new DateRequest(dates.size() + 1, creator.id, recipient.id));
                return ok();
            }
            case "confirmdate":
            case "rejectdate": {
                User creator = byId(f, "created_by"), recipient = byId(f, "recipient");
                for (int i = dates.size() - 1; i >= 0; i--) {
                    DateRequest d = dates.get(i);
                    if (d.confirmed == null && d.createdBy == creator.id && d.recipient == recipient.id) {
                        d.confirmed = name.equals("confirmdate") ? 1 : 0;
                        return ok();
                    }
                }
                throw new Refusal("Aucun rendez-vous en attente");
            }
            case "userdates": {
                User u = byInstallation(f);
                List<Object> data = new ArrayList<>();
                for (DateRequest d : dates)
                    if (d.createdBy == u.id || d.recipient == u.id)
                        data.add(map("id", d.id, "created_by", d.createdBy, "recipient", d.recipient, "confirmed", d.confirmed));
                return ok("data", data);
            }
            case "sendcharm": {
                User sender = byId(f, "sender"), recipient = byId(f, "recipient");
                charms.add(new Charm(sender.id, recipient.id, required(f, "content")));
                return ok();
            }
            case "userprofile": {
                User u = byId(f, "id");
                return ok("data", map("firstname", u.firstname, "lastname", u.lastname, "title", u.title,
                    "town", u.town, "locale", u.locale, "avatar", u.avatar,
                    "solde_msg", u.soldeMsg, "solde_rdv", u.soldeRdv));
            }
            case "profileupdate": {
                User u = byId(f, "id");
                if (f.containsKey("firstname")) u.firstname = f.get("firstname");
                if (f.containsKey("lastname")) u.lastname = f.get("lastname");
                if (f.containsKey("email")) u.email = f.get("email");
                if (f.containsKey("displayname")) u.displayname = f.get("displayname");
                if (f.containsKey("title")) u.title = f.get("title");
                if (f.containsKey("town")) u.town = f.get("town");
                if (f.containsKey("about_me")) u.aboutMe = f.get("about_me");
                if (f.containsKey("hobbies")) u.hobbies = f.get("hobbies");
                if (f.containsKey("avatar")) u.avatar = f.get("avatar");
                return ok();
            }
            case "user_addphoto": {
                User u = byId(f, "id");
                int slot = parseInt(required(f, "slot"));
                if (slot < 1 || slot > 6) throw new Refusal("Emplacement de photo invalide");
                u.photos[slot - 1] = required(f, "path");
                return ok();
            }
            default:
                throw new IllegalStateException(name);
        }
    }

    // ---- lookups -------------------------------------------------------------------------

    static String required(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new Refusal("Champ manquant : " + key);
        return v;
    }

    User byId(Map<String, String> f, String key) {
        String v = required(f, key);
        int id = parseInt(v); // not a number: may be an installation id
        if (id >= 1 && id <= users.size()) return users.get(id - 1);
        for (User u : users) if (v.equals(u.installationId)) return u;
        throw new Refusal("Utilisateur inconnu");
    }

    User byInstallation(Map<String, String> f) {
        String inst = required(f, "installation_id");
        for (User u : users) if (inst.equals(u.installationId)) return u;
        throw new Refusal("Utilisateur inconnu");
    }

    User byName(String displayname) {
        for (User u : users) if (displayname.equalsIgnoreCase(u.displayname)) return u;
        return null;
    }

    /** An installation belongs to the user who last registered or logged in from it. */
    void claimInstallation(User u, String inst) {
        for (User other : users) if (inst.equals(other.installationId)) other.installationId = null;
        u.installationId = inst;
    }

    Conversation conversationOf(int a, int b) {
        for (Conversation c : conversations)
            if ((c.userA() == a && c.userB() == b) || (c.userA() == b && c.userB() == a)) return c;
        Conversation c = new Conversation(conversations.size() + 1, a, b, now(), new ArrayList<>());
        conversations.add(c);
        return c;
    }

    static Map<String, Object> summary(User u) {
        return map("id", u.id, "displayname", u.displayname, "title", u.title, "about_me", u.aboutMe,
            "town", u.town, "hobbies", u.hobbies);
    }

    static List<Object> charmCatalogue() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < CHARMS.length; i++) list.add(map("id", i + 1, "content", CHARMS[i]));
        return list;
    }

    /** The number in {@code v}, or 0 if it is not one. */
    static int parseInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ---- form and JSON -------------------------------------------------------------------

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("success", true);
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String message) {
        return map("success", false, "message", message);
    }

    static void send(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        StringBuilder sb = new StringBuilder();
        json(sb, body);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void json(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    case '\b' -> sb.append("\\b");
                    case '\f' -> sb.append("\\f");
                    default -> {
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            }
            sb.append('"');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                json(sb, e.getKey().toString());
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            boolean first = true;
            for (Object o : c) {
                if (!first) sb.append(',');
                first = false;
                json(sb, o);
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("not JSON: " + v.getClass());
        }
    }
}
