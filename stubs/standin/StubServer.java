// Stand-in for the subtitle search service and the NAS HTTP API (the real ones cannot be had):
// an HTTP server on 127.0.0.1 and a free port that searches and serves a folder of subtitle
// files, guesses a title from a file name, and serves the files of a NAS root folder.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugins.exoplayer.browser.SubtitleAttr;
import io.flutter.plugins.exoplayer.browser.SubtitleData;
import io.flutter.plugins.exoplayer.browser.SubtitleFile;
import io.flutter.plugins.exoplayer.browser.SubtitleFileName;
import io.flutter.plugins.exoplayer.browser.SubtitleItem;
import io.flutter.plugins.exoplayer.browser.SubtitleNameResponse;
import io.flutter.plugins.exoplayer.browser.SubtitleResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The constructor binds the server to a port the system picks. start must run before any request
 * is answered, and stop shuts down both the server and its daemon threads. handle logs each
 * request and routes it by path, answering 404 for an unknown path and 500 when a route throws.
 * The search route matches subtitle files whose lowercased name contains every keyword token and
 * whose guessed language ("zh-CN" or "en") was asked for. Each match gets an id hashed from its
 * relative path, and the down route finds the file by rescanning the folder for that id.
 * guessFileName answers 401 unless the sid and nas headers are non-empty. /nas/file serves only
 * files under the canonical NAS root and supports a single byte range.
 */
public final class StubServer {
    private static final List<String> SUBTITLE_EXTENSIONS = Arrays.asList("srt", "ass", "ssa", "vtt", "sub");
    // "zh-cn" splits into "zh" and "cn", so both halves stand for it.
    private static final List<String> ZH_TOKENS = Arrays.asList("zh", "chs", "chi", "cn");
    private static final List<String> SOURCE_TAGS = Arrays.asList("bluray", "bdrip", "brrip", "webrip", "web",
            "webdl", "hdtv", "hdrip", "dvdrip", "dvd", "remux", "x264", "x265", "h264", "h265", "hevc", "10bit", "hdr");
    private static final String SEPARATORS = "[\\s._\\-\\[\\]()]+";
    private static final Pattern EPISODE = Pattern.compile("s(\\d{1,2})e(\\d{1,3})");

    public final int port;
    public final String baseUrl;
    /** Every request, as "METHOD /path?query", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File subtitleDir;
    private final Path nasRoot;
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private ExecutorService executor;

    public StubServer(File subtitleDir, File nasRoot) {
        this.subtitleDir = subtitleDir;
        try {
            this.nasRoot = nasRoot.getCanonicalFile().toPath();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + port;
        server.createContext("/", this::handle);
    }

    public void start() {
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void handle(HttpExchange exchange) {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(request);
        System.out.println("StubServer: " + request);
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/deepnas/scrape/subtitles/search":
                    sendJson(exchange, gson.toJson(search(query.get("query"), query.get("languages"))));
                    break;
                case "/deepnas/scrape/subtitles/down":
                    download(exchange, query.get("file_id"));
                    break;
                case "/deepnas/moviewall/guessFileName":
                    guessFileName(exchange);
                    break;
                case "/nas/file":
                    sendFile(exchange, query.get("path"));
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            System.out.println("StubServer: " + request + " failed: " + e);
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException alreadySent) {
                // The answer had begun; closing it is all that is left.
            }
        } finally {
            exchange.close();
        }
    }

    // Subtitle search service

    private SubtitleResponse search(String keyword, String languages) throws IOException {
        List<String> words = tokens(keyword == null ? "" : keyword);
        List<String> asked = languages == null ? Collections.emptyList() : Arrays.asList(languages.split("[|,]"));
        List<SubtitleItem> items = new ArrayList<>();
        for (File file : subtitleFiles()) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            String language = language(file.getName());
            if (words.stream().allMatch(name::contains) && (asked.isEmpty() || asked.contains(language))) {
                int id = fileId(file);
                SubtitleFile subtitleFile = new SubtitleFile(id, 1, file.getName());
                items.add(new SubtitleItem(new SubtitleAttr(String.valueOf(id), language, 0,
                        baseUrl + "/deepnas/scrape/subtitles/down?file_id=" + id,
                        new ArrayList<>(Collections.singletonList(subtitleFile)))));
            }
        }
        return new SubtitleResponse(new SubtitleData(items.isEmpty() ? 0 : 1, items.size(), items.size(), 1, items), "ok");
    }

    private void download(HttpExchange exchange, String fileId) throws IOException {
        for (File file : subtitleFiles()) {
            if (String.valueOf(fileId(file)).equals(fileId)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    /** Every subtitle file under the folder, sorted by path. */
    private List<File> subtitleFiles() throws IOException {
        if (!subtitleDir.isDirectory()) {
            return Collections.emptyList();
        }
        try (Stream<Path> paths = Files.walk(subtitleDir.toPath())) {
            return paths.map(Path::toFile)
                    .filter(f -> f.isFile() && SUBTITLE_EXTENSIONS.contains(extension(f.getName())))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /** A stable positive id from the file's path inside the folder. */
    private int fileId(File file) {
        return subtitleDir.toPath().relativize(file.toPath()).toString().hashCode() & 0x7fffffff;
    }

    private static String language(String fileName) {
        return tokens(fileName).stream().anyMatch(ZH_TOKENS::contains) ? "zh-CN" : "en";
    }

    // NAS HTTP API

    private void guessFileName(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("sid");
        String nas = exchange.getRequestHeaders().getFirst("nas");
        if (sid == null || sid.isEmpty() || nas == null || nas.isEmpty()) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonElement name = JsonParser.parseString(body).getAsJsonObject().get("name");
        SubtitleFileName guess = guess(name == null || name.isJsonNull() ? "" : name.getAsString());
        sendJson(exchange, gson.toJson(new SubtitleNameResponse(guess, true)));
    }

    /** The title in a file name: no folder or extension, cut at a year, resolution, source tag or SxxEyy. */
    static SubtitleFileName guess(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .replaceAll("(?i)\\.(mp4|mkv|avi|mov|wmv|flv|ts|m2ts|webm|rmvb|mpg|mpeg|m4v|iso)$", "");
        List<String> title = new ArrayList<>();
        int season = 0;
        int episode = 0;
        for (String token : base.split(SEPARATORS)) {
            String lower = token.toLowerCase(Locale.ROOT);
            Matcher marker = EPISODE.matcher(lower);
            if (marker.matches()) {
                season = Integer.parseInt(marker.group(1));
                episode = Integer.parseInt(marker.group(2));
                break;
            }
            // A leading year is the title itself (e.g. "2012").
            boolean year = !title.isEmpty() && lower.matches("(19|20)\\d{2}");
            if (year || lower.matches("\\d{3,4}[pi]|4k") || SOURCE_TAGS.contains(lower)) {
                break;
            }
            if (!token.isEmpty()) {
                title.add(token);
            }
        }
        String text = String.join(" ", title);
        return new SubtitleFileName(season, text, text.isEmpty() ? "failed" : "ok",
                episode > 0 ? "tv" : "movie", episode);
    }

    private void sendFile(HttpExchange exchange, String nasPath) throws IOException {
        File file = nasPath == null ? null : nasRoot.resolve(nasPath.replaceFirst("^/+", "")).toFile().getCanonicalFile();
        if (file == null || !file.toPath().startsWith(nasRoot) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        boolean partial = bytes != null && bytes.matches();
        if (partial) {
            start = Long.parseLong(bytes.group(1));
            if (!bytes.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(bytes.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (FileChannel channel = FileChannel.open(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            InputStream in = Channels.newInputStream(channel.position(start));
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    // Helpers

    private void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static List<String> tokens(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split(SEPARATORS))
                .filter(t -> !t.isEmpty())
                .collect(Collectors.toList());
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
