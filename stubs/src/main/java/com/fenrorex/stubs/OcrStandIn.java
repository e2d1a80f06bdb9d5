/*
 * Serves every OCR address from one loopback HTTP server. Unlike the real services, it recognizes
 * nothing itself: each picture is written to a temp file and read by the local tesseract program.
 * As a result, every service gives the same text and boxes for a given picture, and each one needs
 * tesseract on the PATH.
 */
package com.fenrorex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for every OCR service that the parts call (the maker's server, YouDao, Microsoft,
 * Google, Hanvon, HanWang and Baidu), which can't be reached here: one in-process HTTP server on
 * 127.0.0.1 that reads each uploaded picture for real with tesseract and answers in the shape
 * that each caller reads.
 */
public final class OcrStandIn {
    /** The one YouDao app that the stand-in knows; apps save it through ConfigUtils' name. */
    public static final String YOUDAO_APP_KEY = "standin-youdao-app";
    public static final String YOUDAO_SECRET = "standin-youdao-secret";

    private static final String[] SERVICES = {"mono", "youdao", "microsoft", "google", "hanvon", "hanwang", "baidu"};
    private static final Gson GSON = new Gson();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static String baseUrl;

    private OcrStandIn() {
    }

    /**
     * Starts the server once per JVM on a free loopback port and points every ocr.*.url at it.
     */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", OcrStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ocr-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            for (String service : SERVICES) {
                System.setProperty("ocr." + service + ".url", baseUrl);
            }
        }
        return baseUrl;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int status = 200;
        JsonElement reply;
        switch (path) {
            case "/mono-biz-app/translation/imgTextTranslate.shtml":
                reply = mono(multipartFile(body, type));
                break;
            case "/ocrapi":
                if (type.startsWith("application/json")) {
                    JsonObject wrapped = new JsonObject();
                    wrapped.addProperty("code", 8000);
                    wrapped.add("body", youdao(jsonFields(body)));
                    reply = wrapped;
                } else {
                    reply = youdao(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
                break;
            case "/vision/v2.0/ocr":
                reply = microsoft(body, query.get("language"));
                // An unreadable picture gets status 400 with {} as the body, whereas Microsoft's
                // 400 reply carries a JSON error code and message.
                status = reply == null ? 400 : 200;
                break;
            case "/v1/images:annotate":
                reply = google(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                status = reply == null ? 400 : 200;
                break;
            case "/rt/ws/v1/ocr/text/recognize":
                reply = hanvon(jsonFields(body).get("image"));
                break;
            case "/oauth/token":
                reply = hanwangToken(parseForm(new String(body, StandardCharsets.UTF_8)));
                status = reply == null ? 400 : 200;
                break;
            case "/ocr/document":
                reply = hanwangDocument(parseForm(new String(body, StandardCharsets.UTF_8)));
                status = reply == null ? 401 : 200;
                break;
            case "/oauth/2.0/token":
                reply = baiduToken(query);
                status = reply == null ? 401 : 200;
                break;
            case "/rest/2.0/ocr/v1/general_basic":
                reply = baidu(query.get("access_token"), parseForm(new String(body, StandardCharsets.UTF_8)));
                break;
            default:
                reply = null;
                status = 404;
        }
        byte[] out = (reply == null ? "{}" : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The maker's server: a word item per line; no readable text is code 8001. */
    private static JsonObject mono(byte[] picture) throws IOException {
        List<Block> blocks = picture == null ? null : read(picture);
        JsonObject reply = new JsonObject();
        if (blocks == null || blocks.isEmpty()) {
            reply.addProperty("code", 8001);
            return reply;
        }
        JsonArray words = new JsonArray();
        for (Block block : blocks) {
            for (Line line : block.lines) {
                JsonObject item = new JsonObject();
                item.addProperty("text", line.text());
                JsonObject rect = new JsonObject();
                rect.addProperty("x", line.box[0]);
                rect.addProperty("y", line.box[1]);
                rect.addProperty("width", line.box[2]);
                rect.addProperty("height", line.box[3]);
                item.add("boundingBox", rect);
                words.add(item);
            }
        }
        JsonObject respond = new JsonObject();
        respond.add("words", words);
        respond.addProperty("multiples", 1);
        reply.addProperty("code", 8000);
        reply.add("body", respond);
        return reply;
    }

    /** YouDao: checks the app and its v1 or v3 sign, then regions of lines with corner boxes. */
    private static JsonObject youdao(Map<String, String> f) throws IOException {
        JsonObject reply = new JsonObject();
        String img = f.getOrDefault("img", "");
        String expected;
        if ("v3".equals(f.get("signType"))) {
            String input = img.length() <= 20 ? img : img.substring(0, 10) + img.length() + img.substring(img.length() - 10);
            expected = hex("SHA-256", f.get("appKey") + input + f.get("salt") + f.get("curtime") + YOUDAO_SECRET);
        } else {
            expected = hex("MD5", f.get("appKey") + img + f.get("salt") + YOUDAO_SECRET);
        }
        List<Block> blocks = null;
        if (!YOUDAO_APP_KEY.equals(f.get("appKey"))) {
            reply.addProperty("errorCode", "108");
        } else if (!expected.equalsIgnoreCase(f.get("sign"))) {
            reply.addProperty("errorCode", "202");
        } else if ((blocks = read(decode(img))) == null) {
            reply.addProperty("errorCode", "1001");
        } else {
            reply.addProperty("errorCode", "0");
        }
        if (blocks == null) {
            return reply;
        }
        JsonArray regions = new JsonArray();
        for (Block block : blocks) {
            JsonArray lines = new JsonArray();
            for (Line line : block.lines) {
                JsonObject item = new JsonObject();
                item.addProperty("boundingBox", corners(line.box));
                item.addProperty("text", line.text());
                lines.add(item);
            }
            JsonObject region = new JsonObject();
            region.addProperty("boundingBox", corners(block.box));
            region.add("lines", lines);
            regions.add(region);
        }
        JsonObject result = new JsonObject();
        result.addProperty("orientation", "UP");
        result.add("regions", regions);
        reply.add("Result", result);
        return reply;
    }

    /** Microsoft: regions, lines and words, boxes as left,top,right,bottom; unreadable is null. */
    private static JsonObject microsoft(byte[] picture, String language) throws IOException {
        List<Block> blocks = read(picture);
        if (blocks == null) {
            return null;
        }
        JsonArray regions = new JsonArray();
        for (Block block : blocks) {
            JsonArray lines = new JsonArray();
            for (Line line : block.lines) {
                JsonArray words = new JsonArray();
                for (Word word : line.words) {
                    JsonObject w = new JsonObject();
                    w.addProperty("boundingBox", edges(word.box));
                    w.addProperty("text", word.text);
                    words.add(w);
                }
                JsonObject l = new JsonObject();
                l.addProperty("boundingBox", edges(line.box));
                l.add("words", words);
                lines.add(l);
            }
            JsonObject region = new JsonObject();
            region.addProperty("boundingBox", edges(block.box));
            region.add("lines", lines);
            regions.add(region);
        }
        JsonObject reply = new JsonObject();
        // Language, textAngle and orientation are fixed here: unk is always reported as en, the
        // angle as 0 and the orientation as Up. Microsoft's service detects these from the
        // picture.
        reply.addProperty("language", language == null || "unk".equals(language) ? "en" : language);
        reply.addProperty("textAngle", 0.0);
        reply.addProperty("orientation", "Up");
        reply.add("regions", regions);
        return reply;
    }

    /** Google: the whole text, then each word; no picture content at all is a bad request. */
    private static JsonObject google(JsonObject request) throws IOException {
        // Only the first request of the batch is read and answered, whereas Google's service
        // returns one response for each request. The annotations here also lack the boundingPoly
        // that Google includes with each one.
        JsonObject first = request.getAsJsonArray("requests").get(0).getAsJsonObject();
        JsonElement content = first.getAsJsonObject("image").get("content");
        if (content == null || content.getAsString().isEmpty()) {
            return null;
        }
        List<Block> blocks = read(decode(content.getAsString()));
        JsonObject response = new JsonObject();
        if (blocks == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 3);
            error.addProperty("message", "Bad image data.");
            response.add("error", error);
        } else if (!blocks.isEmpty()) {
            JsonArray annotations = new JsonArray();
            StringBuilder all = new StringBuilder();
            List<String> words = new ArrayList<>();
            for (Block block : blocks) {
                for (Line line : block.lines) {
                    all.append(line.text()).append('\n');
                    line.words.forEach(w -> words.add(w.text));
                }
            }
            annotations.add(description(all.toString()));
            words.forEach(w -> annotations.add(description(w)));
            response.add("textAnnotations", annotations);
        }
        JsonArray responses = new JsonArray();
        responses.add(response);
        JsonObject reply = new JsonObject();
        reply.add("responses", responses);
        return reply;
    }

    /** Hanvon: a document per line; an unreadable picture is code "1". */
    private static JsonObject hanvon(String image) throws IOException {
        List<Block> blocks = image == null ? null : read(decode(image));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", blocks == null ? "1" : "0");
        if (blocks != null) {
            reply.add("authorizeinfostr", nest("text", nest("documents", lineArray(blocks, "text"))));
        }
        return reply;
    }

    /** HanWang: a bearer token for the client-credentials grant; any other grant is refused. */
    private static JsonObject hanwangToken(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type")) || form.get("client_id") == null) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", issueToken());
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", 7200);
        return reply;
    }

    /** HanWang document OCR: the lines of the Base64 picture. */
    private static JsonObject hanwangDocument(Map<String, String> form) throws IOException {
        if (form.get("key") == null) {
            return null;
        }
        List<Block> blocks = read(decode(form.getOrDefault("base64img", "")));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", blocks == null ? "1" : "0");
        reply.add("lines", blocks == null ? new JsonArray() : lineArray(blocks, null));
        return reply;
    }

    /** Baidu's token: issued for the client-credentials grant with a client id and secret. */
    private static JsonObject baiduToken(Map<String, String> query) {
        if (!"client_credentials".equals(query.get("grant_type")) || query.get("client_id") == null
                || query.get("client_secret") == null) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", issueToken());
        reply.addProperty("expires_in", 2592000);
        return reply;
    }

    /** Baidu general OCR: a words item per line, for a token the stand-in issued (else 110). */
    private static JsonObject baidu(String token, Map<String, String> form) throws IOException {
        JsonObject reply = new JsonObject();
        List<Block> blocks;
        // A token is checked only for having been issued by this server, never for its age.
        // Baidu's service, by contrast, rejects a token once its expires_in has passed.
        if (token == null || !TOKENS.contains(token)) {
            reply.addProperty("error_code", 110);
            reply.addProperty("error_msg", "Access token invalid or no longer valid");
        } else if ((blocks = read(decode(form.getOrDefault("image", "")))) == null) {
            reply.addProperty("error_code", 216201);
            reply.addProperty("error_msg", "image format error");
        } else {
            JsonArray lines = lineArray(blocks, "words");
            reply.addProperty("log_id", System.nanoTime());
            reply.addProperty("words_result_num", lines.size());
            reply.add("words_result", lines);
        }
        return reply;
    }

    private static String issueToken() {
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        return token;
    }

    /** Each line's text, as plain strings or as objects with the text under the given name. */
    private static JsonArray lineArray(List<Block> blocks, String name) {
        JsonArray array = new JsonArray();
        for (Block block : blocks) {
            for (Line line : block.lines) {
                if (name == null) {
                    array.add(line.text());
                } else {
                    JsonObject item = new JsonObject();
                    item.addProperty(name, line.text());
                    array.add(item);
                }
            }
        }
        return array;
    }

    private static JsonObject nest(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonObject description(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("description", text);
        return object;
    }

    /** Corners clockwise from top left: x1,y1,x2,y2,x3,y3,x4,y4. */
    private static String corners(int[] b) {
        int r = b[0] + b[2];
        int d = b[1] + b[3];
        return b[0] + "," + b[1] + "," + r + "," + b[1] + "," + r + "," + d + "," + b[0] + "," + d;
    }

    private static String edges(int[] b) {
        return b[0] + "," + b[1] + "," + (b[0] + b[2]) + "," + (b[1] + b[3]);
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static Map<String, String> jsonFields(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        JsonObject object = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        object.entrySet().forEach(e -> {
            if (e.getValue().isJsonPrimitive()) {
                fields.put(e.getKey(), e.getValue().getAsString());
            }
        });
        return fields;
    }

    /** The content of the multipart body's part named "file", or null when there is none. */
    private static byte[] multipartFile(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String mark = "--" + contentType.substring(at + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(mark); start >= 0; ) {
            int next = text.indexOf(mark, start + mark.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + mark.length(), next);
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"file\"")) {
                return part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }

    /**
     * The picture's text as tesseract reads it, in blocks of lines of words with their boxes
     * (left, top, width, height); null when tesseract can't read the picture.
     */
    static List<Block> read(byte[] picture) throws IOException {
        Path file = Files.createTempFile("ocr-stand-in", ".img");
        try {
            Files.write(file, picture);
            Process process = new ProcessBuilder("tesseract", file.toString(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                return null;
            }
            Map<String, Block> blocks = new LinkedHashMap<>();
            Map<String, Line> lines = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !c[0].matches("\\d+")) {
                    continue;
                }
                int[] box = {Integer.parseInt(c[6]), Integer.parseInt(c[7]), Integer.parseInt(c[8]), Integer.parseInt(c[9])};
                String lineKey = c[2] + "." + c[3] + "." + c[4];
                if (c[0].equals("2")) {
                    blocks.put(c[2], new Block(box));
                } else if (c[0].equals("4")) {
                    Line line = new Line(box);
                    lines.put(lineKey, line);
                    blocks.get(c[2]).lines.add(line);
                } else if (c[0].equals("5") && !c[11].trim().isEmpty()) {
                    lines.get(lineKey).words.add(new Word(box, c[11].trim()));
                }
            }
            List<Block> result = new ArrayList<>();
            for (Block block : blocks.values()) {
                block.lines.removeIf(line -> line.words.isEmpty());
                if (!block.lines.isEmpty()) {
                    result.add(block);
                }
            }
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    static final class Block {
        final int[] box;
        final List<Line> lines = new ArrayList<>();

        Block(int[] box) {
            this.box = box;
        }
    }

    static final class Line {
        final int[] box;
        final List<Word> words = new ArrayList<>();

        Line(int[] box) {
            this.box = box;
        }

        String text() {
            List<String> texts = new ArrayList<>();
            words.forEach(w -> texts.add(w.text));
            return String.join(" ", texts);
        }
    }

    static final class Word {
        final int[] box;
        final String text;

        Word(int[] box, String text) {
            this.box = box;
            this.text = text;
        }
    }
}
