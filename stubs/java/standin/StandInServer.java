/*
 * Stand-in server for the three services the app calls and can't have here: the library's
 * XML-RPC service (at /library), the news gallery's XML-RPC service (at /infogalleri) and the
 * image service (reached through the JVM's http proxy setting). It listens on 127.0.0.1 at the
 * port the app's URL strings name, answers every call from the data in stubs/data and the request,
 * and keeps changes (renewals, reservations, sessions) in memory until the data is loaded again.
 *
 * Alone: mvn -q compile && java -cp target/classes standin.StandInServer
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCSerializer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInServer {
    public static final int PORT = 18686;
    private static final long DAY = 24L * 3600 * 1000;
    private static final String IMAGES = "http://127.0.0.1:" + PORT + "/images";
    private static StandInServer started;

    private final File dataDir;
    private final HttpServer http;

    // Loaded from the data files; loans, reservations and sessions change as the app calls.
    private Element library;
    private Element news;
    private List<Map<String, Object>> loans;
    private List<Map<String, Object>> reservations;
    private Map<String, String> sessions;
    private int nextReservation;

    public static void main(String[] args) throws IOException {
        new StandInServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("Stand-in server listening on http://127.0.0.1:" + PORT);
    }

    /**
     * Starts the server in this JVM unless something already listens on the port. Answers the
     * server started in this JVM, or null when another process serves the port.
     */
    public static synchronized StandInServer ensureRunning() {
        if (started == null) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
                return null;
            } catch (IOException free) {
                try {
                    started = new StandInServer(new File(System.getProperty("standin.data", "stubs/data")));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return started;
    }

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        System.setProperty("java.awt.headless", "true");
        reload();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/library", exchange -> xmlRpc(exchange, true));
        http.createContext("/infogalleri", exchange -> xmlRpc(exchange, false));
        http.createContext("/images/", this::file);
        http.createContext("/", this::imageService);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Loads the data files again, dropping every change and session. */
    public void reload() {
        reload(dataDir);
    }

    /** Loads library.xml and news.xml from dir in place of the data, dropping every change and session. */
    public synchronized void reload(File dir) {
        try {
            library = XMLRPCSerializer.parse(Files.readAllBytes(new File(dir, "library.xml").toPath()));
            news = XMLRPCSerializer.parse(Files.readAllBytes(new File(dir, "news.xml").toPath()));
        } catch (IOException | XMLRPCException e) {
            throw new RuntimeException("Can't read the stand-in data in " + dir, e);
        }
        long now = System.currentTimeMillis();
        loans = new ArrayList<>();
        for (Element e : XMLRPCSerializer.children(library, "loan")) {
            Map<String, Object> loan = attributes(e);
            loan.put("loanDate", new Date(now - DAY * Integer.parseInt(e.getAttribute("loanedDaysAgo"))));
            loan.put("due", new Date(now + DAY * Integer.parseInt(e.getAttribute("dueInDays"))));
            loans.add(loan);
        }
        reservations = new ArrayList<>();
        for (Element e : XMLRPCSerializer.children(library, "reservation")) {
            Map<String, Object> reservation = attributes(e);
            if (e.hasAttribute("pickupInDays")) {
                reservation.put("pickupExpires", new Date(now + DAY * Integer.parseInt(e.getAttribute("pickupInDays"))));
            }
            reservations.add(reservation);
        }
        sessions = new HashMap<>();
        nextReservation = reservations.size() + 1;
    }

    // ---------------------------------------------------------------- HTTP

    private void xmlRpc(HttpExchange exchange, boolean libraryService) throws IOException {
        StringBuilder out = new StringBuilder("<methodResponse>");
        String session = cookie(exchange);
        try {
            Element call = XMLRPCSerializer.parse(exchange.getRequestBody().readAllBytes());
            String method = XMLRPCSerializer.child(call, "methodName").getTextContent().trim();
            List<Object> params = new ArrayList<>();
            if (!XMLRPCSerializer.children(call, "params").isEmpty()) {
                for (Element param : XMLRPCSerializer.children(XMLRPCSerializer.child(call, "params"), "param")) {
                    params.add(XMLRPCSerializer.readValue(XMLRPCSerializer.child(param, "value")));
                }
            }
            Object result;
            synchronized (this) {
                if (libraryService) {
                    String[] newSession = new String[1];
                    result = libraryCall(method, params.toArray(), session, newSession);
                    if (newSession[0] != null) {
                        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + newSession[0] + "; Path=/");
                    }
                } else {
                    result = newsCall(method, params.toArray());
                }
            }
            out.append("<params><param>");
            XMLRPCSerializer.writeValue(out, result);
            out.append("</param></params>");
        } catch (Exception e) {
            Map<String, Object> fault = new HashMap<>();
            fault.put("faultCode", e instanceof IllegalArgumentException ? 2 : 1);
            fault.put("faultString", String.valueOf(e.getMessage()));
            out.append("<fault>");
            XMLRPCSerializer.writeValue(out, fault);
            out.append("</fault>");
        }
        out.append("</methodResponse>");
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        send(exchange, 200, XMLRPCSerializer.bytes(out));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File f = new File(new File(dataDir, "images"), name);
        if (f.isFile()) {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            send(exchange, 200, Files.readAllBytes(f.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /**
     * The image service, asked through the proxy setting as
     * http://images.example/?m=crop|bb&u=Base64(image URL)&w=..&h=..: fetches the image and
     * answers it as a PNG of w x h, cropped (crop) or fitted (bb).
     */
    private void imageService(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!query.containsKey("u")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        BufferedImage source;
        try {
            URL url = new URL(new String(Base64.getDecoder().decode(query.get("u")), StandardCharsets.UTF_8));
            HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            try (InputStream in = con.getInputStream()) {
                source = ImageIO.read(in);
            }
        } catch (IOException | IllegalArgumentException e) {
            source = null;
        }
        if (source == null) {
            send(exchange, 502, new byte[0]);
            return;
        }
        int w = Integer.parseInt(query.getOrDefault("w", "-1"));
        int h = Integer.parseInt(query.getOrDefault("h", "-1"));
        BufferedImage result = w > 0 && h > 0 ? resize(source, w, h, !"bb".equals(query.get("m"))) : source;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(result, "png", png);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    /** Crop: scaled to cover w x h and cut to it from the middle. Otherwise scaled to fit inside. */
    private static BufferedImage resize(BufferedImage source, int w, int h, boolean crop) {
        double scaleX = (double) w / source.getWidth();
        double scaleY = (double) h / source.getHeight();
        double scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int scaledW = (int) Math.round(source.getWidth() * scale);
        int scaledH = (int) Math.round(source.getHeight() * scale);
        BufferedImage result = new BufferedImage(crop ? w : scaledW, crop ? h : scaledH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, (result.getWidth() - scaledW) / 2, (result.getHeight() - scaledH) / 2, scaledW, scaledH, null);
        g.dispose();
        return result;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith("SESSION=")) {
                    return c.trim().substring("SESSION=".length());
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // ---------------------------------------------------------------- library service

    private Object libraryCall(String method, Object[] p, String session, String[] newSession) {
        Element customer = p.length >= 2 ? find(library, "customer", "id", p[0]) : null;
        boolean known = customer != null && customer.getAttribute("apiKey").equals(String.valueOf(p[1]));
        if (method.equals("isSupported")) {
            return known ? "supportedOK" : "unsupported";
        }
        if (!known) {
            throw new IllegalArgumentException("Unknown customer or API key");
        }
        String card = session == null ? null : sessions.get(session);
        Element patron = card == null ? null : find(library, "patron", "card", card);
        Map<String, Object> data = new LinkedHashMap<>();
        switch (method) {
            case "deauthenticate":
            case "authenticate": {
                if (session != null) {
                    sessions.remove(session);
                }
                if (method.equals("deauthenticate")) {
                    return withAuthenticated(standard(true, "Logget ud", data), false);
                }
                Element match = find(library, "patron", "card", p[2]);
                if (match == null || !match.getAttribute("pin").equals(String.valueOf(p[3]))) {
                    return withAuthenticated(standard(false, "Forkert lånernummer eller pinkode", data), false);
                }
                newSession[0] = UUID.randomUUID().toString();
                sessions.put(newSession[0], match.getAttribute("card"));
                data.put("patron", patron(match));
                return withAuthenticated(standard(true, "", data), true);
            }
            case "getReservationBranches": {
                Map<String, Object> branches = new LinkedHashMap<>();
                for (Element b : XMLRPCSerializer.children(library, "branch")) {
                    branches.put(b.getAttribute("id"), b.getAttribute("name"));
                }
                data.put("branches", branches);
                return standard(true, "", data);
            }
            case "search":
                return search(String.valueOf(p[2]), (Integer) p[3], (Integer) p[4], p[5] == null ? "" : String.valueOf(p[5]));
            case "getObjectExtras":
                for (Object id : (Object[]) p[2]) {
                    Element r = find(library, "record", "id", id);
                    if (r != null) {
                        Map<String, Object> extras = new HashMap<>();
                        boolean reservable = r.getAttribute("reservable").equals("true");
                        extras.put("isReservable", reservable);
                        extras.put("reservationId", reservable ? r.getAttribute("reservationId") : "");
                        data.put(String.valueOf(id), extras);
                    }
                }
                return standard(true, "", data);
            case "getObject": {
                Element r = find(library, "record", "id", p[2]);
                if (r == null) {
                    return standard(false, "Ukendt post " + p[2], data);
                }
                List<Object> details = new ArrayList<>();
                for (Element d : XMLRPCSerializer.children(r, "detail")) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("key", d.getAttribute("key"));
                    entry.put("value", d.getAttribute("value"));
                    details.add(entry);
                }
                data.put("formattedDetails", details.toArray());
                data.put("children", record(r).get("children"));
                return standard(true, "", data);
            }
            case "getCoverUrl":
                for (Object coverId : (Object[]) p[2]) {
                    Element r = find(library, "record", "coverId", coverId);
                    if (r != null) {
                        data.put(String.valueOf(coverId), r.hasAttribute("coverImage") ? IMAGES + "/" + r.getAttribute("coverImage") : "");
                    }
                }
                return standard(true, "", data);
            case "getLibraryListData":
                for (Element l : XMLRPCSerializer.children(library, "library")) {
                    Map<String, Object> entry = new HashMap<>();
                    for (String key : new String[] {"id", "name", "street", "city", "phone", "fax"}) {
                        entry.put(key, l.getAttribute(key));
                    }
                    entry.put("open", l.getAttribute("open").equals("true"));
                    entry.put("priority", Integer.valueOf(l.getAttribute("priority")));
                    data.put(l.getAttribute("id"), entry);
                }
                return standard(true, "", data);
            case "getOpeningHours":
                return standard(true, "", openingHours(null));
            case "getOpeningHoursData":
                if (find(library, "library", "id", p[2]) == null) {
                    return standard(false, "Ukendt bibliotek " + p[2], data);
                }
                return standard(true, "", openingHours(String.valueOf(p[2])));
            default:
                break;
        }

        // The rest need a patron's session.
        if (patron == null) {
            return standard(false, "Ikke logget ind", data);
        }
        long now = System.currentTimeMillis();
        switch (method) {
            case "getPatronInformationExtended":
                data.put("patron", patron(patron));
                return standard(true, "", data);
            case "getLoans":
            case "getOverdueLoans": {
                List<Object> page = new ArrayList<>();
                for (Map<String, Object> loan : loans) {
                    if (loan.get("card").equals(card) && (method.equals("getLoans") || ((Date) loan.get("due")).getTime() < now)) {
                        page.add(loan(loan));
                    }
                }
                return standard(true, "", page(page, p));
            }
            case "renewLoan":
            case "renewAllLoans": {
                List<Object> ids = new ArrayList<>();
                if (method.equals("renewLoan")) {
                    ids.addAll(List.of((Object[]) p[2]));
                } else {
                    for (Map<String, Object> loan : loans) {
                        if (loan.get("card").equals(card)) {
                            ids.add(loan.get("id"));
                        }
                    }
                }
                for (Object id : ids) {
                    Map<String, Object> loan = findLoan(card, id);
                    Map<String, Object> outcome = new HashMap<>();
                    boolean renew = loan != null && loan.get("renewable").equals("true");
                    if (renew) {
                        loan.put("due", new Date(((Date) loan.get("due")).getTime() + 30 * DAY));
                    }
                    outcome.put("result", renew);
                    outcome.put("message", renew ? "" : loan == null ? "Ukendt lån" : "Lånet kan ikke fornys");
                    data.put(String.valueOf(id), outcome);
                }
                return standard(!ids.isEmpty(), ids.isEmpty() ? "Ingen lån" : "", data);
            }
            case "getReservations":
            case "getReadyReservations": {
                List<Object> page = new ArrayList<>();
                for (Map<String, Object> r : reservations) {
                    if (r.get("card").equals(card) && (method.equals("getReservations") || r.containsKey("pickupExpires"))) {
                        page.add(reservation(r));
                    }
                }
                return standard(true, "", page(page, p));
            }
            case "addReservation": {
                Element r = find(library, "record", "reservationId", p[2]);
                if (r == null || !r.getAttribute("reservable").equals("true")) {
                    return standard(false, "Materialet kan ikke reserveres", data);
                }
                if (find(library, "branch", "id", p[3]) == null) {
                    return standard(false, "Ukendt afhentningssted", data);
                }
                int queue = 1;
                for (Map<String, Object> other : reservations) {
                    if (other.get("record").equals(r.getAttribute("id"))) {
                        if (other.get("card").equals(card)) {
                            return standard(false, "Materialet er allerede reserveret", data);
                        }
                        if (other.containsKey("queue")) {
                            queue = Math.max(queue, Integer.parseInt((String) other.get("queue")) + 1);
                        }
                    }
                }
                Map<String, Object> added = new HashMap<>();
                added.put("id", "R" + nextReservation++);
                added.put("card", card);
                added.put("record", r.getAttribute("id"));
                added.put("branch", String.valueOf(p[3]));
                added.put("queue", String.valueOf(queue));
                reservations.add(added);
                data.put("reservationId", added.get("id"));
                return standard(true, "", data);
            }
            case "removeReservations":
                for (Object id : (Object[]) p[2]) {
                    Map<String, Object> outcome = new HashMap<>();
                    outcome.put("result", reservations.removeIf(r -> r.get("card").equals(card) && r.get("id").equals(id)));
                    data.put(String.valueOf(id), outcome);
                }
                return standard(true, "", data);
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private Map<String, Object> search(String query, int maxItems, int offset, String documentType) {
        List<Element> hits = new ArrayList<>();
        Map<String, Integer> facets = new LinkedHashMap<>();
        for (Element r : XMLRPCSerializer.children(library, "record")) {
            String text = (r.getAttribute("title") + " " + r.getAttribute("creator")).toLowerCase();
            boolean match = !query.trim().isEmpty();
            for (String word : query.toLowerCase().trim().split("\\s+")) {
                match &= text.contains(word);
            }
            if (match) {
                facets.merge(r.getAttribute("type"), 1, Integer::sum);
                if (documentType.isEmpty() || documentType.equalsIgnoreCase(r.getAttribute("type"))) {
                    hits.add(r);
                }
            }
        }
        List<Object> facetTerms = new ArrayList<>();
        for (Map.Entry<String, Integer> f : facets.entrySet()) {
            Map<String, Object> term = new HashMap<>();
            term.put("term", f.getKey());
            term.put("frequence", f.getValue());
            facetTerms.add(term);
        }
        List<Object> results = new ArrayList<>();
        for (int i = offset; i < Math.min(hits.size(), offset + maxItems); i++) {
            results.add(record(hits.get(i)));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("hitCount", hits.size());
        data.put("facetTerm", facetTerms.toArray());
        data.put("results", results.toArray());
        return standard(true, "", data);
    }

    private Map<String, Object> record(Element r) {
        Map<String, Object> record = new HashMap<>();
        record.put("identifier", r.getAttribute("id"));
        for (String key : new String[] {"title", "creator", "date", "abstract", "type", "coverId"}) {
            record.put(key, r.getAttribute(key));
        }
        Map<String, Object> children = new HashMap<>();
        for (Element child : XMLRPCSerializer.children(r, "child")) {
            children.put(child.getAttribute("ref"), record(find(library, "record", "id", child.getAttribute("ref"))));
        }
        record.put("children", children);
        return record;
    }

    private static Map<String, Object> patron(Element patron) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", patron.getAttribute("name"));
        map.put("preferredBranch", patron.getAttribute("preferredBranch"));
        return map;
    }

    private Map<String, Object> loan(Map<String, Object> loan) {
        Element r = find(library, "record", "id", loan.get("record"));
        Map<String, Object> map = new HashMap<>();
        map.put("loanId", loan.get("id"));
        map.put("title", r.getAttribute("title"));
        map.put("author", r.getAttribute("creator"));
        map.put("loanDate", seconds((Date) loan.get("loanDate")));
        map.put("loanDueDate", seconds((Date) loan.get("due")));
        map.put("loanIsRenewable", loan.get("renewable").equals("true"));
        return map;
    }

    private Map<String, Object> findLoan(String card, Object id) {
        for (Map<String, Object> loan : loans) {
            if (loan.get("card").equals(card) && loan.get("id").equals(id)) {
                return loan;
            }
        }
        return null;
    }

    private Map<String, Object> reservation(Map<String, Object> reservation) {
        Element r = find(library, "record", "id", reservation.get("record"));
        Date pickup = (Date) reservation.get("pickupExpires");
        Map<String, Object> map = new HashMap<>();
        map.put("reservationId", reservation.get("id"));
        map.put("title", r.getAttribute("title"));
        map.put("author", r.getAttribute("creator"));
        map.put("hasQueueNo", reservation.containsKey("queue"));
        map.put("queueNo", reservation.containsKey("queue") ? reservation.get("queue") : "");
        map.put("hasPickupExpireDate", pickup != null);
        map.put("pickupExpireDate", pickup == null ? 0 : seconds(pickup));
        map.put("reservationPickUpBranch", reservation.get("branch"));
        map.put("hasSelfServicePickUpNo", false);
        map.put("selfServicePickUpNo", "");
        map.put("reservationOk", true);
        return map;
    }

    /** The page maxItems (p[2]) from offset (p[3]) of items, with the total count. */
    private static Map<String, Object> page(List<Object> items, Object[] p) {
        int maxItems = p.length > 2 ? (Integer) p[2] : items.size();
        int offset = p.length > 3 ? (Integer) p[3] : 0;
        Map<String, Object> data = new HashMap<>();
        data.put("data", items.subList(Math.min(offset, items.size()), Math.min(items.size(), offset + maxItems)).toArray());
        data.put("totalCount", items.size());
        return data;
    }

    /** Two weeks of opening hours, for one library or (libraryId null) all of them. */
    private Object[] openingHours(String libraryId) {
        Map<String, Object> week = new HashMap<>();
        for (Element l : XMLRPCSerializer.children(library, "library")) {
            if (libraryId != null && !libraryId.equals(l.getAttribute("id"))) {
                continue;
            }
            Map<String, Object> days = new HashMap<>();
            for (Element d : XMLRPCSerializer.children(l, "day")) {
                List<Object> schedule = new ArrayList<>();
                for (Element period : XMLRPCSerializer.children(d, "period")) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("open", period.getAttribute("open"));
                    item.put("close", period.getAttribute("close"));
                    item.put("note", period.getAttribute("note"));
                    schedule.add(item);
                }
                Map<String, Object> day = new HashMap<>();
                day.put("closed", d.getAttribute("closed").equals("true"));
                day.put("schedule", schedule.toArray());
                days.put(d.getAttribute("name"), day);
            }
            Map<String, Object> hours = new HashMap<>();
            hours.put("open", l.getAttribute("open").equals("true"));
            hours.put("days", days);
            week.put(l.getAttribute("id"), hours);
        }
        return new Object[] {week, week};
    }

    // ---------------------------------------------------------------- news gallery service

    private Object newsCall(String method, Object[] p) throws Exception {
        if (p.length < 1 || find(news, "gallery", "customer", p[0]) == null) {
            throw new IllegalArgumentException("Unknown customer " + (p.length > 0 ? p[0] : ""));
        }
        List<Object> result = new ArrayList<>();
        switch (method) {
            case "getAllGalleries":
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                for (Element g : XMLRPCSerializer.children(news, "gallery")) {
                    if (g.getAttribute("customer").equals(p[0])) {
                        Map<String, Object> gallery = new HashMap<>();
                        gallery.put("id", g.getAttribute("id"));
                        gallery.put("name", g.getAttribute("name"));
                        gallery.put("description", g.getAttribute("description"));
                        gallery.put("ownerUserId", g.getAttribute("owner"));
                        gallery.put("created", format.parse(g.getAttribute("created")));
                        gallery.put("lastUpdated", format.parse(g.getAttribute("lastUpdated")));
                        result.add(gallery);
                    }
                }
                return result.toArray();
            case "getGalleryChannels": {
                Element g = find(news, "gallery", "id", p[1]);
                if (g == null || !g.getAttribute("customer").equals(p[0])) {
                    throw new IllegalArgumentException("Unknown gallery " + p[1]);
                }
                for (Element c : XMLRPCSerializer.children(g, "channel")) {
                    Map<String, Object> names = new HashMap<>();
                    for (Element name : XMLRPCSerializer.children(c, "name")) {
                        names.put(name.getAttribute("language"), name.getTextContent());
                    }
                    Map<String, Object> channel = new HashMap<>();
                    channel.put("channelId", c.getAttribute("id"));
                    channel.put("customerId", p[0]);
                    channel.put("channelNames", names);
                    channel.put("infoObjects", infoObjects(c).keySet().toArray());
                    result.add(channel);
                }
                return result.toArray();
            }
            case "getChannelInfoObjects":
                for (Element g : XMLRPCSerializer.children(news, "gallery")) {
                    Element c = find(g, "channel", "id", p[1]);
                    if (c != null && g.getAttribute("customer").equals(p[0])) {
                        Map<String, Object> objects = infoObjects(c);
                        Map<String, Object> answer = new HashMap<>();
                        answer.put("ordering", objects.keySet().toArray());
                        answer.put("data", objects);
                        return answer;
                    }
                }
                throw new IllegalArgumentException("Unknown channel " + p[1]);
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    /** The channel's info objects in their order, id to XML. */
    private static Map<String, Object> infoObjects(Element channel) throws Exception {
        Map<String, Object> objects = new LinkedHashMap<>();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Element io : XMLRPCSerializer.children(channel, null)) {
            if (io.getTagName().equals("name")) {
                continue;
            }
            StringWriter xml = new StringWriter();
            transformer.transform(new DOMSource(io), new StreamResult(xml));
            objects.put(XMLRPCSerializer.child(io, "id").getTextContent().trim(), xml.toString().replace("${images}", IMAGES));
        }
        return objects;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> standard(boolean result, String message, Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    private static Map<String, Object> withAuthenticated(Map<String, Object> result, boolean authenticated) {
        result.put("authenticated", authenticated);
        return result;
    }

    private static Integer seconds(Date date) {
        return (int) (date.getTime() / 1000);
    }

    private static Map<String, Object> attributes(Element e) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            map.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        return map;
    }

    /** The first child element of that tag whose attribute equals value. */
    private static Element find(Element parent, String tag, String attribute, Object value) {
        for (Element e : XMLRPCSerializer.children(parent, tag)) {
            if (e.getAttribute(attribute).equals(String.valueOf(value))) {
                return e;
            }
        }
        return null;
    }
}
