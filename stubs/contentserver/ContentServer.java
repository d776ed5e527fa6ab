/*
 * Stand-in for the content server that signs the players in and commands them; the real server
 * can't be had here. It keeps its devices, sessions, file lists and offline periods in memory and
 * answers only what the app and its pages call, on the port that R.string.home_url names.
 * Run from the project root: java stubs/contentserver/ContentServer.java MEDIA_DIR [FILE_SEC]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {

	public static final int PORT = 8765;

	private final HttpServer server;
	private final File appDir = new File("stubs/app");
	private final File mediaDir;
	private final long fileSec;

	// sd_code -> the sd_al_code issued for it
	private final Map<String, String> issued = new ConcurrentHashMap<>();
	// ck_ssid -> { ci_idx, sd_code }
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger lastIdx = new AtomicInteger();
	private final Set<String> restarts = ConcurrentHashMap.newKeySet();
	private final Map<String, Set<String>> files = new ConcurrentHashMap<>();
	private final Map<String, List<String>> offline = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		new ContentServer(new File(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 86400);
		System.out.println("content server on port " + PORT);
	}

	public ContentServer(File mediaDir, long fileSec) throws IOException {
		this.mediaDir = mediaDir;
		this.fileSec = fileSec;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The files the device has reported as added and not yet as deleted. */
	public Set<String> files(String sdCode) {
		return files.getOrDefault(sdCode, Set.of());
	}

	/** The device's reported offline periods, each "from ~ to". */
	public List<String> offlinePeriods(String sdCode) {
		return offline.getOrDefault(sdCode, List.of());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parse(ex.getRequestURI().getRawQuery(), "&");
		if (ex.getRequestMethod().equals("POST")) {
			form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&"));
		}
		String sdCode = form.getOrDefault("sd_code", "");
		String[] session = sessions.get(form.getOrDefault("ck_ssid", ""));
		boolean live = session != null && session[0].equals(form.get("ci_idx")) && session[1].equals(sdCode);

		switch (path) {
			case "/":
				home(ex, form);
				break;
			case "/restart":
				restarts.add(sdCode);
				send(ex, "text/plain", "restart asked for " + sdCode);
				break;
			case "/json/app.login.proc.nx":
				if (form.getOrDefault("sd_al_code", "").equals(issued.get(sdCode))) {
					startSession(ex, sdCode);
					json(ex, "{\"result\":1}");
				} else {
					json(ex, "{\"result\":2}");
				}
				break;
			case "/json/appProc.php":
				if (!live) json(ex, "{\"result\":0}");
				else if (restarts.remove(sdCode)) json(ex, "{\"result\":2}");
				else json(ex, "{\"result\":1,\"unconnDate\":\"" + now() + "\"}");
				break;
			case "/json/connProc.php":
				if (live) offline.computeIfAbsent(sdCode, k -> new ArrayList<>()).add(form.get("unconnDate") + " ~ " + now());
				json(ex, "{\"result\":" + (live ? 1 : 0) + "}");
				break;
			case "/json/file.sec.php":
				json(ex, "{\"result\":1,\"fileSec\":" + fileSec + "}");
				break;
			case "/json/file.addProc.php":
			case "/json/file.delProc.php":
				if (live) {
					Set<String> list = files.computeIfAbsent(sdCode, k -> ConcurrentHashMap.newKeySet());
					if (path.contains("add")) list.add(form.get("filename"));
					else list.remove(form.get("filename"));
				}
				json(ex, "{\"result\":" + (live ? 1 : 0) + "}");
				break;
			default:
				File dir = path.startsWith("/app/") ? appDir : path.startsWith("/media/") ? mediaDir : null;
				File file = dir == null ? null : new File(dir, new File(path).getName());
				if (file == null || !file.isFile()) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					break;
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				send(ex, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
		}
	}

	/**
	 * Signs a device in with its code (a posted form) or, with a live session cookie, answers the
	 * player page that takes the media folder's files in turn through toApp.download.
	 */
	private void home(HttpExchange ex, Map<String, String> form) throws IOException {
		String code = form.getOrDefault("code", "");
		if (ex.getRequestMethod().equals("POST") && !code.isEmpty()) {
			String alCode = UUID.randomUUID().toString();
			issued.put(code, alCode);
			ex.getResponseHeaders().add("Set-Cookie", "sd_al_code=" + alCode + "; Path=/");
			startSession(ex, code);
			page(ex, "<script>toApp.loginSuccess(); location.replace(location.href);</script>");
			return;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Map<String, String> cookies = parse(cookie == null ? "" : cookie.replace(" ", ""), ";");
		if (!sessions.containsKey(cookies.getOrDefault("ck_ssid", ""))) {
			page(ex, "<form method=\"post\">Device code <input name=\"code\"> <button>Sign in</button></form>");
			return;
		}
		String[] names = mediaDir.list();
		Arrays.sort(names);
		StringBuilder list = new StringBuilder();
		for (String name : names) {
			list.append(list.length() == 0 ? "" : ",").append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		page(ex, "<p id=\"now\"></p><script>\n"
				+ "var files = [" + list + "], index = -1;\n"
				+ "function next() {\n"
				+ "  if (!files.length) return;\n"
				+ "  index = (index + 1) % files.length;\n"
				+ "  var name = files[index];\n"
				+ "  document.getElementById('now').textContent = name;\n"
				+ "  toApp.download(location.origin + '/media/' + encodeURIComponent(name), name, 'N',"
				+ " /\\.(mp4|webm|ogv|mov|m4v)$/i.test(name) ? 'video' : 'image', 'N', '10', '');\n"
				+ "}\n"
				+ "function contents_now() { setTimeout(next, 1000); }\n"
				+ "function contents_end() { next(); }\n"
				+ "next();\n"
				+ "</script>");
	}

	private void startSession(HttpExchange ex, String sdCode) {
		String ssid = UUID.randomUUID().toString();
		String idx = String.valueOf(lastIdx.incrementAndGet());
		sessions.put(ssid, new String[] { idx, sdCode });
		for (String cookie : new String[] { "ck_ssid=" + ssid, "ci_idx=" + idx, "sd_code=" + sdCode }) {
			ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
		}
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private static Map<String, String> parse(String text, String separator) {
		Map<String, String> map = new HashMap<>();
		if (text == null) return map;
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void page(HttpExchange ex, String body) throws IOException {
		send(ex, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>");
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, "application/json", body);
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		send(ex, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
