/*
 * Runs a local HTTP server that answers Microsoft Graph drive calls, token requests and one
 * SharePoint list-item call from the subfolders of a directory, one subfolder per drive. Every
 * request goes through handle and route to one method per endpoint. The issued tokens, open upload
 * sessions and recorded editors sit in concurrent maps shared by the handler threads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * STAND-IN, not the real service: a small HTTP server that plays Microsoft Graph, its sign-in
 * (token) endpoint and the one SharePoint call of the back end, so that the back end can run and
 * be tested on this machine. Each subfolder of the served folder is one user's OneDrive, its name
 * being the drive id. Everything it answers is computed from those folders and the calls: item ids
 * from the item's path, eTags from its times, hashes from its content; uploads, new folders and
 * deletions change the folders.
 *
 * Start: java stubs/GraphStub.java &lt;port&gt; &lt;folder&gt; [&lt;role&gt; ...]
 * Graph is then at http://127.0.0.1:&lt;port&gt;/v1.0, the sign-in service at
 * http://127.0.0.1:&lt;port&gt;; tokens carry the roles given.
 */
public final class GraphStub {

    private static final Pattern PATH_ADDRESSED = Pattern.compile("^(root|items/([^/:]+)):/(.+?):(/.*)?$");
    private static final Pattern LIST_ITEM = Pattern.compile("^/personal/([^/]+)/_api/Web/Lists\\(guid'([^']+)'\\)/Items\\((\\d+)\\)/ValidateUpdateListItem$");

    private final HttpServer server;
    private final Path folder;
    private final List<String> roles;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> editors = new ConcurrentHashMap<>();

    private record Upload(Path target, Path data, long total) {
    }

    private GraphStub(int port, Path folder, List<String> roles) throws IOException {
        this.folder = folder;
        this.roles = roles;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GraphStub stub = start(Integer.parseInt(args[0]), Path.of(args[1]), List.of(args).subList(2, args.length));
        System.out.println("Graph stand-in on " + stub.base() + " serving " + Path.of(args[1]).toAbsolutePath());
    }

    public static GraphStub start(int port, Path folder, List<String> roles) throws IOException {
        return new GraphStub(port, folder, roles);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The login that ValidateUpdateListItem last set as the editor of the item at the path of the
     * drive, or null.
     */
    public String getEditor(String drive, String path) {
        return editors.get(id(drive, folder.resolve(drive).resolve(path)));
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            send(exchange, 500, error("generalException", String.valueOf(ex)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
            token(exchange);
        } else if (path.matches("^/personal/[^/]+/_layouts/15/download.aspx$")) {
            Map<String, String> query = query(exchange);
            // Download tempauth values and access tokens share one set, so either kind passes here
            // and as a bearer token, and none ever expires, whereas real pre-authenticated
            // download URLs are short-lived.
            if (!tokens.contains(query.getOrDefault("tempauth", ""))) {
                send(exchange, 401, error("unauthenticated", "Invalid tempauth"));
                return;
            }
            String drive = path.split("/")[2];
            content(exchange, find(drive, query.get("UniqueId")));
        } else if (path.startsWith("/upload/")) {
            upload(exchange, path.substring("/upload/".length()));
        } else if (!tokens.contains(bearer(exchange))) {
            send(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or invalid."));
        } else if (LIST_ITEM.matcher(path).matches()) {
            validateUpdateListItem(exchange, path);
        } else if (path.startsWith("/v1.0/drives/")) {
            String rest = path.substring("/v1.0/drives/".length());
            int slash = rest.indexOf('/');
            String drive = slash < 0 ? rest : rest.substring(0, slash);
            if (!Files.isDirectory(folder.resolve(drive)) || drive.contains("..")) {
                send(exchange, 404, error("itemNotFound", "Drive not found"));
            } else {
                drive(exchange, drive, slash < 0 ? "" : rest.substring(slash + 1));
            }
        } else {
            send(exchange, 404, error("itemNotFound", "Unknown path " + path));
        }
    }

    private void drive(HttpExchange exchange, String drive, String rest) throws Exception {
        String method = exchange.getRequestMethod();
        Path driveRoot = folder.resolve(drive);
        Matcher addressed = PATH_ADDRESSED.matcher(rest);
        if (rest.isEmpty()) {
            send(exchange, 200, driveJson(drive, query(exchange).getOrDefault("$expand", "").contains("list")));
        } else if (rest.equals("root/delta")) {
            delta(exchange, drive);
        } else if (addressed.matches()) {
            Path parent = addressed.group(2) == null ? driveRoot : find(drive, addressed.group(2));
            Path item = parent == null ? null : parent.resolve(addressed.group(3));
            String action = addressed.group(4) == null ? "" : addressed.group(4);
            if (item == null || !item.normalize().startsWith(driveRoot)) {
                send(exchange, 404, error("itemNotFound", "Item not found"));
            } else if (action.equals("/createUploadSession")) {
                createUploadSession(exchange, drive, item);
            } else if (action.equals("/content") && method.equals("PUT")) {
                Files.createDirectories(item.getParent());
                Files.write(item, exchange.getRequestBody().readAllBytes());
                send(exchange, 201, itemJson(drive, item));
            } else if (Files.exists(item)) {
                send(exchange, 200, itemJson(drive, item));
            } else {
                send(exchange, 404, error("itemNotFound", "Item not found"));
            }
        } else if (rest.startsWith("items/") || rest.startsWith("root")) {
            String[] parts = rest.startsWith("root") ? ("items/" + rest).split("/") : rest.split("/");
            Path item = find(drive, parts[1]);
            String action = parts.length > 2 ? parts[2] : "";
            if (item == null) {
                send(exchange, 404, error("itemNotFound", "Item not found"));
            } else if (action.equals("children") && method.equals("POST")) {
                createFolder(exchange, drive, item);
            } else if (action.equals("children")) {
                children(exchange, drive, item);
            } else if (action.equals("content")) {
                content(exchange, item);
            } else if (action.equals("listItem")) {
                send(exchange, 200, Map.of("id", String.valueOf(listItemId(id(drive, item)))));
            } else if (method.equals("DELETE")) {
                // Deletion here is permanent, whereas OneDrive moves deleted items to the recycle
                // bin.
                delete(item);
                send(exchange, 204, null);
            } else {
                send(exchange, 200, itemJson(drive, item));
            }
        } else {
            send(exchange, 404, error("itemNotFound", "Unknown path " + rest));
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Any non-empty client_secret or any three-part client_assertion passes, with nothing
        // verified against a registered app, unlike the Microsoft identity platform, which
        // validates the credential.
        boolean secret = !form.getOrDefault("client_secret", "").isEmpty();
        boolean assertion = form.getOrDefault("client_assertion", "").split("\\.").length == 3;
        if (!"client_credentials".equals(form.get("grant_type")) || form.getOrDefault("client_id", "").isEmpty() || !(secret || assertion)) {
            send(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The token is unsigned (alg none) with a random third segment, whereas the real service
        // signs its tokens.
        String token = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(json(Map.of("appid", form.get("client_id"), "aud", form.getOrDefault("scope", ""),
                        "roles", roles)).getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        // expires_in says 3600, but tokens are never removed from the set, so they stay valid for
        // as long as the server runs.
        tokens.add(token);
        send(exchange, 200, Map.of("token_type", "Bearer", "expires_in", 3600, "access_token", token));
    }

    private void delta(HttpExchange exchange, String drive) throws IOException {
        Map<String, String> query = query(exchange);
        int top = Integer.parseInt(query.getOrDefault("$top", "200"));
        // The token parameter of the deltaLink is never read. Every call walks the whole drive and
        // returns every current item, so deletions are never reported and nothing is narrowed to
        // the changes since the last link, unlike Graph delta.
        int skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        List<Path> all;
        try (Stream<Path> walk = Files.walk(folder.resolve(drive))) {
            all = walk.sorted(Comparator.comparing(Path::toString)).toList();
        }
        List<Object> value = new ArrayList<>();
        for (Path item : all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size()))) {
            value.add(itemJson(drive, item));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("value", value);
        String link = base() + "/v1.0/drives/" + drive + "/root/delta?$top=" + top;
        page.put(skip + top < all.size() ? "@odata.nextLink" : "@odata.deltaLink",
                skip + top < all.size() ? link + "&$skiptoken=" + (skip + top) : link + "&token=" + all.size());
        send(exchange, 200, page);
    }

    private void children(HttpExchange exchange, String drive, Path parent) throws IOException {
        String filter = query(exchange).getOrDefault("$filter", query(exchange).getOrDefault("filter", ""));
        Matcher name = Pattern.compile("^name eq '(.*)'$").matcher(filter);
        List<Object> value = new ArrayList<>();
        // All children come back in one page with no nextLink, and any $filter other than the name
        // eq '...' form is ignored rather than applied.
        try (Stream<Path> list = Files.list(parent)) {
            for (Path child : list.sorted().toList()) {
                if (!name.matches() || child.getFileName().toString().equals(name.group(1).replace("''", "'"))) {
                    value.add(itemJson(drive, child));
                }
            }
        }
        send(exchange, 200, Map.of("value", value));
    }

    private void createFolder(HttpExchange exchange, String drive, Path parent) throws IOException {
        Map<?, ?> body = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        Path item = parent.resolve(String.valueOf(body.get("name")));
        if (Files.exists(item)) {
            send(exchange, 409, error("nameAlreadyExists", "The specified item name already exists."));
            return;
        }
        Files.createDirectories(item);
        send(exchange, 201, itemJson(drive, item));
    }

    private void createUploadSession(HttpExchange exchange, String drive, Path item) throws IOException {
        if (Files.exists(item)) {
            send(exchange, 409, error("nameAlreadyExists", "The specified item name already exists."));
            return;
        }
        String session = UUID.randomUUID().toString();
        // The session never expires, despite the expirationDateTime that is sent; it ends only on
        // the last chunk or on DELETE.
        uploads.put(session, new Upload(item, Files.createTempFile("upload-", ".part"), -1));
        send(exchange, 200, Map.of("uploadUrl", base() + "/upload/" + session,
                "expirationDateTime", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
                "nextExpectedRanges", List.of("0-")));
    }

    /**
     * A chunk of an upload session, written where its Content-Range says; the last one creates
     * the item.
     */
    private void upload(HttpExchange exchange, String session) throws IOException {
        Upload upload = uploads.get(session);
        if (upload == null) {
            send(exchange, 404, error("itemNotFound", "Upload session not found"));
            return;
        }
        if (exchange.getRequestMethod().equals("DELETE")) {
            uploads.remove(session);
            Files.deleteIfExists(upload.data());
            send(exchange, 204, null);
            return;
        }
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        // A chunk at any offset and of any size is accepted as long as its length matches its
        // range. Graph's rule that chunks be multiples of 320 KiB is not checked, and gaps left by
        // out-of-order chunks are not tracked.
        if (!range.matches() || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != bytes.length) {
            send(exchange, 400, error("invalidRange", "Bad Content-Range"));
            return;
        }
        long total = Long.parseLong(range.group(3));
        try (RandomAccessFile file = new RandomAccessFile(upload.data().toFile(), "rw")) {
            file.seek(Long.parseLong(range.group(1)));
            file.write(bytes);
        }
        long next = Long.parseLong(range.group(2)) + 1;
        if (next < total) {
            send(exchange, 202, Map.of("expirationDateTime", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
                    "nextExpectedRanges", List.of(next + "-")));
            return;
        }
        uploads.remove(session);
        Files.createDirectories(upload.target().getParent());
        Files.move(upload.data(), upload.target(), StandardCopyOption.REPLACE_EXISTING);
        String drive = folder.relativize(upload.target()).getName(0).toString();
        send(exchange, 201, itemJson(drive, upload.target()));
    }

    /**
     * The content, or the byte range of a Range or x-ms-range header ("bytes=a-b") with 206.
     */
    private void content(HttpExchange exchange, Path item) throws IOException {
        if (item == null || !Files.isRegularFile(item)) {
            send(exchange, 404, error("itemNotFound", "Item not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(item);
        String header = exchange.getRequestHeaders().getFirst("x-ms-range");
        header = header != null ? header : exchange.getRequestHeaders().getFirst("Range");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(header));
        int status = 200;
        int from = 0;
        int to = bytes.length - 1;
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
            if (from >= bytes.length && bytes.length > 0) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        int length = Math.max(0, to - from + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes, from, length);
            }
        }
    }

    private void validateUpdateListItem(HttpExchange exchange, String path) throws IOException {
        Matcher matcher = LIST_ITEM.matcher(path);
        matcher.matches();
        String drive = matcher.group(1);
        if (!listId(drive).equals(matcher.group(2))) {
            send(exchange, 404, error("itemNotFound", "List not found"));
            return;
        }
        Path item;
        try (Stream<Path> walk = Files.walk(folder.resolve(drive))) {
            item = walk.filter(p -> String.valueOf(listItemId(id(drive, p))).equals(matcher.group(3))).findFirst().orElse(null);
        }
        Map<?, ?> body = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        List<Object> results = new ArrayList<>();
        for (Object value : (List<?>) body.get("formValues")) {
            Map<?, ?> field = (Map<?, ?>) value;
            // Only the Editor field is stored. Every other field is reported without exception
            // although nothing changes, unlike SharePoint, which writes each field.
            if (item != null && "Editor".equals(field.get("FieldName"))) {
                Matcher key = Pattern.compile("'Key':'([^']*)'").matcher(String.valueOf(field.get("FieldValue")));
                if (key.find()) {
                    editors.put(id(drive, item), key.group(1));
                }
            }
            results.add(Map.of("FieldName", String.valueOf(field.get("FieldName")), "HasException", item == null));
        }
        send(exchange, item == null ? 404 : 200, Map.of("d", Map.of("ValidateUpdateListItem", Map.of("results", results))));
    }

    private Map<String, Object> driveJson(String drive, boolean expandList) throws IOException {
        Path root = folder.resolve(drive);
        long used;
        try (Stream<Path> walk = Files.walk(root)) {
            used = walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", drive);
        json.put("name", "OneDrive");
        json.put("driveType", "business");
        json.put("createdDateTime", time(Files.readAttributes(root, BasicFileAttributes.class).creationTime().toInstant()));
        json.put("lastModifiedDateTime", time(Files.getLastModifiedTime(root).toInstant()));
        json.put("owner", Map.of("user", user(drive)));
        json.put("quota", Map.of("used", used, "total", used + Files.getFileStore(root).getUsableSpace()));
        if (expandList) {
            json.put("list", Map.of("id", listId(drive)));
        }
        return json;
    }

    private Map<String, Object> itemJson(String drive, Path item) throws IOException {
        Path root = folder.resolve(drive);
        BasicFileAttributes attributes = Files.readAttributes(item, BasicFileAttributes.class);
        String id = id(drive, item);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", item.equals(root) ? "root" : item.getFileName().toString());
        json.put("eTag", "\"{" + guid(id) + "}," + attributes.lastModifiedTime().toMillis() + "\"");
        json.put("createdDateTime", time(attributes.creationTime().toInstant()));
        json.put("lastModifiedDateTime", time(attributes.lastModifiedTime().toInstant()));
        json.put("lastModifiedBy", Map.of("user", user(drive)));
        json.put("webUrl", base() + "/personal/" + drive + "/Documents/" + root.relativize(item).toString().replace('\\', '/'));
        if (item.equals(root)) {
            json.put("root", Map.of());
        } else {
            json.put("parentReference", Map.of("id", id(drive, item.getParent())));
        }
        if (attributes.isDirectory()) {
            json.put("folder", Map.of());
            json.put("size", 0);
        } else {
            byte[] content = Files.readAllBytes(item);
            json.put("size", content.length);
            json.put("file", Map.of("hashes", Map.of("sha1Hash", sha1(content).toUpperCase())));
            String tempauth = UUID.randomUUID().toString();
            tokens.add(tempauth);
            json.put("@microsoft.graph.downloadUrl", base() + "/personal/" + drive + "/_layouts/15/download.aspx?UniqueId=" + id + "&tempauth=" + tempauth);
        }
        return json;
    }

    private static Map<String, Object> user(String drive) {
        // The owner and modifier of every item is the drive id with an example.com address, not a
        // real user.
        return Map.of("displayName", drive, "email", drive + "@example.com");
    }

    /**
     * The id of an item: from its path in the drive, so it stays the same across runs.
     */
    private String id(String drive, Path item) {
        String relative = folder.resolve(drive).relativize(item).toString().replace('\\', '/');
        return sha1((drive + "/" + relative).getBytes(StandardCharsets.UTF_8)).substring(0, 16).toUpperCase();
    }

    private Path find(String drive, String id) throws IOException {
        Path root = folder.resolve(drive);
        if ("root".equals(id)) {
            return root;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> id(drive, p).equals(id)).findFirst().orElse(null);
        }
    }

    private static long listItemId(String id) {
        // List item ids here come from the first seven hex digits of the item id plus one, not
        // from SharePoint's sequential numbering.
        return Long.parseLong(id.substring(0, 7), 16) + 1;
    }

    private static String listId(String drive) {
        return guid(sha1(("list/" + drive).getBytes(StandardCharsets.UTF_8)));
    }

    private static String guid(String hex) {
        String h = (hex + "00000000000000000000000000000000").toLowerCase();
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20, 32);
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String time(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static void delete(Path item) throws IOException {
        try (Stream<Path> walk = Files.walk(item)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw == null ? Map.of() : form(raw);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder sb = new StringBuilder("{");
            map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(k))).append(':').append(json(v)));
            return sb.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder("[");
            list.forEach(v -> sb.append(sb.length() > 1 ? "," : "").append(json(v)));
            return sb.append(']').toString();
        }
        if (value instanceof String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }

    /**
     * A small JSON reader: objects, arrays, strings, numbers, true, false and null.
     */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                for (skip(); text.charAt(at) != '}'; skip()) {
                    String key = (String) value();
                    skip();
                    at++;
                    map.put(key, value());
                    skip();
                    if (text.charAt(at) == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                for (skip(); text.charAt(at) != ']'; skip()) {
                    list.add(value());
                    skip();
                    if (text.charAt(at) == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        char escaped = text.charAt(++at);
                        sb.append(switch (escaped) {
                            case 'n' -> '\n';
                            case 't' -> '\t';
                            case 'r' -> '\r';
                            case 'b' -> '\b';
                            case 'f' -> '\f';
                            case 'u' -> (char) Integer.parseInt(text.substring(at + 1, (at += 4) + 1), 16);
                            default -> escaped;
                        });
                    } else {
                        sb.append(ch);
                    }
                }
                at++;
                return sb.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
