// Stand-in for the app's scenario web service (the /v1/... calls of WSManager) and for the hosts it
// fetches images and video zips from (grid and editor thumbnails, full scenario images, hole masks,
// video zips). A small HTTP server on 127.0.0.1 that answers the same paths; requests sent through
// it as an HTTP proxy (http.proxyHost/http.proxyPort) carry the absolute URL and are answered the
// same way. Scenarios come from stubs/standin/scenarios.json; uploads are kept in memory. Images are
// plain placeholders drawn here.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ServiceServer {

    static final String DATA = "stubs/standin/scenarios.json";

    // background and mask size (the app's 4:3 preview), thumbnail size
    static final int IMAGE_W = 640, IMAGE_H = 480;
    static final int THUMB_W = 200, THUMB_H = 150;
    // scenarios in one random answer
    static final int RANDOM_COUNT = 12;

    // video zip: frame size, frame count, hole of facescenario.png and the face size in the frames;
    // the packaged database's face_coords (crop x, y, w, h, target w, h) describe the same hole
    static final int VIDEO_W = 320, VIDEO_H = 240, VIDEO_FRAMES = 10;
    static final int HOLE_X = 120, HOLE_Y = 50, HOLE_W = 80, HOLE_H = 100;
    static final int FACE_W = 40, FACE_H = 50;

    static final Pattern IMAGE_PATH = Pattern.compile("/(scenarios-gen|scenarios-gen-tn)/(.+)/([^/]+)\\.jpg");
    static final Pattern MASK_NAME = Pattern.compile("(.+)_(\\d+)");
    static final Pattern ZIP_PATH = Pattern.compile("/videos/(\\d+)\\.zip");

    static class Hole {
        String shape;
        int x, y, w, h;
    }

    static class Item {
        String id, title, filename, server, folder, tags, nickname, color;
        int category, skin, gender;
        List<Hole> holes = new ArrayList<>();

        transient boolean listed = true;
        transient int views;
        transient int width = IMAGE_W, height = IMAGE_H;
        transient List<JsonObject> flags = new ArrayList<>();
        // uploaded scenarios keep the app's own pictures
        transient byte[] image, thumb;
        transient List<byte[]> masks;

        int holeCount() {
            return masks != null ? masks.size() : holes.size();
        }
    }

    static class Data {
        List<Item> scenarios;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final File audioFile;
    private final List<Item> items;
    private int nextId;

    private ServiceServer(HttpServer server, ExecutorService pool, File dataFile, List<Item> items) {
        this.server = server;
        this.pool = pool;
        this.audioFile = new File(dataFile.getParentFile(), "audio.mp3");
        this.items = items;
        for (Item s : items) {
            nextId = Math.max(nextId, Integer.parseInt(s.id) + 1);
        }
    }

    public static ServiceServer start(int port) throws IOException {
        File dataFile = new File(DATA);
        Data data;
        try (Reader r = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, Data.class);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        final ServiceServer s = new ServiceServer(http, pool, dataFile, data.scenarios);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServiceServer s = start(port);
        System.out.println("ServiceServer listening on http://127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body;
            try {
                body = readBody(ex);
            } catch (ZipException e) {
                json(ex, 400, error(400, "body is not gzip: " + e.getMessage()));
                return;
            }

            if (path.startsWith("/v1/")) {
                api(ex, method, path, body);
                return;
            }
            Matcher m = IMAGE_PATH.matcher(path);
            if (m.matches() && method.equals("GET")) {
                image(ex, m.group(1).equals("scenarios-gen-tn"), m.group(2), m.group(3));
                return;
            }
            m = ZIP_PATH.matcher(path);
            if (m.matches() && method.equals("GET")) {
                send(ex, 200, "application/zip", videoZip(Integer.parseInt(m.group(1))));
                return;
            }
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, error(500, "server error: " + e));
        }
    }

    // The app posts its JSON gzip-encoded (Content-Encoding: gzip); an empty body stays empty.
    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (raw.length > 0 && enc != null && enc.equalsIgnoreCase("gzip")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private void api(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (path.equals("/v1/scenarios/browse")) {
            if (!method.equals("POST")) { json(ex, 405, error(405, "use POST")); return; }
            browse(ex, body);
        } else if (path.equals("/v1/scenarios/random")) {
            if (!method.equals("GET")) { json(ex, 405, error(405, "use GET")); return; }
            random(ex);
        } else if (path.equals("/v1/scenarios/flag")) {
            if (!method.equals("POST")) { json(ex, 405, error(405, "use POST")); return; }
            flag(ex, body);
        } else if (path.startsWith("/v1/scenarios/countview/")) {
            if (!method.equals("POST")) { json(ex, 405, error(405, "use POST")); return; }
            countView(ex, path.substring("/v1/scenarios/countview/".length()));
        } else if (path.startsWith("/v1/scenario/")) {
            if (!method.equals("GET")) { json(ex, 405, error(405, "use GET")); return; }
            getScenario(ex, path.substring("/v1/scenario/".length()));
        } else if (path.equals("/v1/scenario")) {
            if (!method.equals("POST")) { json(ex, 405, error(405, "use POST")); return; }
            upload(ex, body);
        } else {
            json(ex, 404, error(404, "unknown call " + path));
        }
    }

    // ---------------------------------------------------------------- web service

    private static JsonObject parseObject(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void browse(HttpExchange ex, byte[] body) throws IOException {
        JsonObject q = parseObject(body);
        if (q == null) { json(ex, 400, error(400, "body is not a JSON object")); return; }
        int page, rows;
        Integer cat, holes;
        List<Integer> skin, gender;
        String query, nick;
        try {
            page = q.has("page") ? q.get("page").getAsInt() : 1;
            rows = q.has("rows") ? q.get("rows").getAsInt() : 60;
            cat = q.has("category") ? q.get("category").getAsInt() : null;
            holes = q.has("holes") ? q.get("holes").getAsInt() : null;
            skin = q.has("skin") ? ints(q.getAsJsonArray("skin")) : null;
            gender = q.has("gender") ? ints(q.getAsJsonArray("gender")) : null;
            query = q.has("query") ? q.get("query").getAsString().toLowerCase(Locale.ROOT).trim() : "";
            nick = q.has("nick") ? q.get("nick").getAsString().trim() : "";
        } catch (RuntimeException e) {
            json(ex, 400, error(400, "bad field: " + e.getMessage()));
            return;
        }
        if (page < 1 || rows < 1) { json(ex, 400, error(400, "page and rows must be 1 or more")); return; }

        List<Item> found = new ArrayList<>();
        for (Item s : listed()) {
            if (cat != null && s.category != cat) continue;
            if (holes != null && s.holeCount() != holes) continue;
            if (skin != null && !skin.contains(s.skin)) continue;
            if (gender != null && !gender.contains(s.gender)) continue;
            if (!nick.isEmpty() && !nick.equalsIgnoreCase(s.nickname)) continue;
            if (!query.isEmpty() && !matchesText(s, query)) continue;
            found.add(s);
        }

        int from = Math.min((page - 1) * rows, found.size());
        int to = Math.min(from + rows, found.size());
        JsonArray list = new JsonArray();
        for (Item s : found.subList(from, to)) list.add(scenarioJson(s));

        JsonObject data = new JsonObject();
        data.addProperty("page", page);
        data.addProperty("rows", rows);
        data.addProperty("total", found.size());
        data.addProperty("has_more", to < found.size() ? 1 : 0);
        data.add("scenarios", list);
        json(ex, 200, ok(data));
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsInt());
        return l;
    }

    // every word of the query in the title, tags or nickname
    private static boolean matchesText(Item s, String query) {
        String text = (s.title + " " + s.tags + " " + s.nickname).toLowerCase(Locale.ROOT);
        for (String word : query.split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private void random(HttpExchange ex) throws IOException {
        List<Item> all = listed();
        Collections.shuffle(all);
        JsonArray list = new JsonArray();
        for (Item s : all.subList(0, Math.min(RANDOM_COUNT, all.size()))) list.add(scenarioJson(s));
        JsonObject data = new JsonObject();
        data.addProperty("has_more", 0);
        data.add("scenarios", list);
        json(ex, 200, ok(data));
    }

    private void getScenario(HttpExchange ex, String id) throws IOException {
        Item s = find(id);
        if (s == null) { json(ex, 404, error(404, "no scenario " + id)); return; }
        JsonArray list = new JsonArray();
        list.add(scenarioJson(s));
        JsonObject data = new JsonObject();
        data.add("scenarios", list);
        json(ex, 200, ok(data));
    }

    private void countView(HttpExchange ex, String id) throws IOException {
        Item s = find(id);
        if (s == null) { json(ex, 404, error(404, "no scenario " + id)); return; }
        JsonObject data = new JsonObject();
        synchronized (this) {
            s.views++;
            data.addProperty("views", s.views);
        }
        json(ex, 200, ok(data));
    }

    // FlagActivity reads err.code of a 200 reply: 0 reported, otherwise not
    private void flag(HttpExchange ex, byte[] body) throws IOException {
        JsonObject q = parseObject(body);
        if (q == null) { json(ex, 400, error(400, "body is not a JSON object")); return; }
        String email = string(q, "user_email");
        String description = string(q, "flag_description");
        String filename = string(q, "filename");
        if (email.isEmpty() || description.isEmpty()) {
            json(ex, 200, error(1, "user_email and flag_description are required"));
            return;
        }
        Item s = find(filename);
        if (s == null) {
            json(ex, 200, error(2, "no scenario " + filename));
            return;
        }
        synchronized (this) {
            s.flags.add(q);
        }
        json(ex, 200, ok(null));
    }

    private static String string(JsonObject q, String name) {
        return q.has(name) && !q.get(name).isJsonNull() ? q.get(name).getAsString().trim() : "";
    }

    // UploadFragment: title, scenarioactive, image, thumb, masks (base64 JPEGs, line-broken), tags, cat
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        JsonObject q = parseObject(body);
        if (q == null) { json(ex, 400, error(400, "body is not a JSON object")); return; }
        Item s = new Item();
        BufferedImage picture;
        try {
            s.image = Base64.getMimeDecoder().decode(q.get("image").getAsString());
            s.thumb = Base64.getMimeDecoder().decode(q.get("thumb").getAsString());
            s.masks = new ArrayList<>();
            for (JsonElement e : q.getAsJsonArray("masks")) s.masks.add(Base64.getMimeDecoder().decode(e.getAsString()));
            picture = ImageIO.read(new ByteArrayInputStream(s.image));
            s.title = string(q, "title");
            s.tags = string(q, "tags");
            s.category = q.has("cat") ? q.get("cat").getAsInt() : 0;
            s.listed = !q.has("scenarioactive") || q.get("scenarioactive").getAsInt() == 1;
        } catch (RuntimeException e) {
            json(ex, 400, error(400, "bad upload: " + e));
            return;
        }
        if (picture == null || s.masks.isEmpty()) {
            json(ex, 400, error(400, "bad upload: image not readable or no masks"));
            return;
        }
        s.width = picture.getWidth();
        s.height = picture.getHeight();
        s.nickname = "";
        s.server = "s1";
        s.folder = "uploads";
        synchronized (this) {
            s.id = String.valueOf(nextId++);
            s.filename = "user" + s.id;
            items.add(s);
        }
        JsonObject data = new JsonObject();
        data.add("scenario", scenarioJson(s));
        json(ex, 200, ok(data));
    }

    // the fields SupportHelpers.parseScenariosJson reads
    private static JsonObject scenarioJson(Item s) {
        JsonObject o = new JsonObject();
        o.addProperty("ScenarioID", s.id);
        o.addProperty("ScenarioTitle", s.title);
        o.addProperty("FileName", s.filename);
        o.addProperty("Server", s.server);
        o.addProperty("NickName", s.nickname);
        o.addProperty("folder", s.folder);
        o.addProperty("ScenarioHoles", s.holeCount());
        o.addProperty("ScenarioTags", s.tags);
        o.addProperty("sizeW", s.width);
        o.addProperty("sizeH", s.height);
        return o;
    }

    // newest first
    private synchronized List<Item> listed() {
        List<Item> l = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).listed) l.add(items.get(i));
        }
        return l;
    }

    // by id or by file name
    private synchronized Item find(String key) {
        for (Item s : items) {
            if (s.id.equals(key) || s.filename.equals(key)) return s;
        }
        return null;
    }

    private synchronized Item findFile(String folder, String filename) {
        for (Item s : items) {
            if (s.folder.equals(folder) && s.filename.equals(filename)) return s;
        }
        return null;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        JsonObject err = new JsonObject();
        err.addProperty("code", 0);
        err.addProperty("msg", "OK");
        o.add("err", err);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("msg", msg);
        o.add("err", err);
        return o;
    }

    // gzip-encoded when the client accepts it (WSTask sends Accept-Encoding: gzip and unzips)
    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        byte[] body = o.toString().getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, code, "application/json; charset=utf-8", body);
    }

    // always with Content-Length: the app divides its progress by it
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---------------------------------------------------------------- images

    // <folder>/<filename>.jpg: thumbnail or background; <folder>/<filename>_<n>.jpg: mask of hole n
    private void image(HttpExchange ex, boolean thumbnail, String folder, String name) throws IOException {
        Item s = findFile(folder, name);
        int hole = 0;
        if (s == null && !thumbnail) {
            Matcher m = MASK_NAME.matcher(name);
            if (m.matches()) {
                s = findFile(folder, m.group(1));
                hole = Integer.parseInt(m.group(2));
                if (s != null && (hole < 1 || hole > s.holeCount())) s = null;
            }
        }
        if (s == null) {
            send(ex, 404, "text/plain", ("no image " + folder + "/" + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] jpeg;
        if (s.masks != null) {
            jpeg = thumbnail ? s.thumb : hole == 0 ? s.image : s.masks.get(hole - 1);
        } else if (thumbnail) {
            // Seeded scenarios carry no picture: the thumbnail is a flat 200x150 fill of the
            // item's color field, where the real image host returns the scenario's own thumbnail;
            // only uploaded items send back the bytes they came with.
            jpeg = jpeg(solid(THUMB_W, THUMB_H, Color.decode(s.color)), 0.9f);
        } else if (hole == 0) {
            // The background is likewise one flat 640x480 colour in place of the scenario's
            // picture, so the app shows a plain field behind any face it places.
            jpeg = jpeg(solid(IMAGE_W, IMAGE_H, Color.decode(s.color)), 0.9f);
        } else {
            // Masks are drawn here from the seeded hole's shape and box (an oval unless the shape
            // is "rect") rather than served as stored images; an item with two holes answers
            // <name>_1.jpg and <name>_2.jpg, and <name>_3.jpg gives 404.
            jpeg = jpeg(mask(s.holes.get(hole - 1)), 1.0f);
        }
        send(ex, 200, "image/jpeg", jpeg);
    }

    private static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    // white, black where the face goes (ScenariosManager.getMaskRect / maskFix read it so)
    private static BufferedImage mask(Hole hole) {
        BufferedImage img = new BufferedImage(IMAGE_W, IMAGE_H, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, IMAGE_W, IMAGE_H);
        g.setColor(Color.BLACK);
        if ("rect".equals(hole.shape)) {
            g.fillRect(hole.x, hole.y, hole.w, hole.h);
        } else {
            g.fillOval(hole.x, hole.y, hole.w, hole.h);
        }
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return bos.toByteArray();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- video zip

    static final Color[] VIDEO_COLORS = {
            new Color(0xD9534F), new Color(0x337AB7), new Color(0x5CB85C), new Color(0xF0AD4E), new Color(0x8E44AD)
    };

    // The files VideoManager.getVideoFile, getVideoCoords and CreateVideoTask read from vid_<id>/
    private byte[] videoZip(int id) throws IOException {
        // Every video id gets the same synthetic content and only the colour changes: id 1 takes
        // the first colour and id 6 wraps back to it, since floorMod(5, 5) = 0; the real host
        // serves each video's own zip.
        Color base = VIDEO_COLORS[Math.floorMod(id - 1, VIDEO_COLORS.length)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            // the scenario with a fully transparent hole (VideoManager.getMaskRect looks for 0 pixels)
            BufferedImage scenario = new BufferedImage(VIDEO_W, VIDEO_H, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scenario.createGraphics();
            g.setColor(base);
            g.fillRect(0, 0, VIDEO_W, VIDEO_H);
            g.setComposite(AlphaComposite.Clear);
            g.fillOval(HOLE_X, HOLE_Y, HOLE_W, HOLE_H);
            g.dispose();
            entry(zip, "facescenario.png", png(scenario));

            // face matte at the target size: black outside, white face (its red becomes alpha)
            BufferedImage mask = new BufferedImage(FACE_W, FACE_H, BufferedImage.TYPE_INT_RGB);
            g = mask.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, FACE_W, FACE_H);
            g.setColor(Color.WHITE);
            g.fillOval(0, 0, FACE_W, FACE_H);
            g.dispose();
            entry(zip, "facemask.png", png(mask));

            // per frame: x, y, scale, rotation, visibility (the top layer shows in the first half only)
            JsonArray values = new JsonArray();
            for (int i = 0; i < VIDEO_FRAMES; i++) {
                JsonArray v = new JsonArray();
                v.add(140 + 4 * i);
                v.add(70 + 2 * i);
                v.add(1.0);
                v.add((i - VIDEO_FRAMES / 2) * 2.0);
                v.add(i < VIDEO_FRAMES / 2 ? 1 : 0);
                values.add(v);
            }
            JsonObject coords = new JsonObject();
            coords.add("values", values);
            entry(zip, "coords.json", coords.toString().getBytes(StandardCharsets.UTF_8));

            // background frames fundo_0001.jpg.., each a solid colour a little darker than the last
            for (int i = 0; i < VIDEO_FRAMES; i++) {
                float f = 1.0f - 0.04f * i;
                Color c = new Color((int) (base.getRed() * f), (int) (base.getGreen() * f), (int) (base.getBlue() * f));
                entry(zip, String.format("Frames/fundo_%04d.jpg", i + 1), jpeg(solid(VIDEO_W, VIDEO_H, c), 0.9f));
            }

            // top layers cima_0000.png..: transparent with one bar along the bottom
            for (int i = 0; i < VIDEO_FRAMES; i++) {
                BufferedImage top = new BufferedImage(VIDEO_W, VIDEO_H, BufferedImage.TYPE_INT_ARGB);
                g = top.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, VIDEO_H - 24, VIDEO_W, 24);
                g.dispose();
                entry(zip, String.format("TopLayer/cima_%04d.png", i), png(top));
            }

            entry(zip, "audio.mp3", Files.readAllBytes(audioFile.toPath()));
        }
        return bos.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
