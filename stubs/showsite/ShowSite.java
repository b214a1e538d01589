/*
 * Stand-in for the internet show site, for the tests only: a small working replacement written
 * from LookupActivity's decoders. It serves a folder of shows, one subfolder per show id holding
 * .torrent files:
 *   https://127.0.0.1:<https port>/shows/<id>/ lists the show's releases in the "Show Releases"
 *   table markup (Decoder1); https://127.0.0.1:<https port>/<id> lists them as anchors with an
 *   onclick holding 'name' and 'magnet' (Decoder2); a show it lacks gives 404;
 *   http://127.0.0.1:<http port>/shows/<id>/<file>.torrent serves the .torrent file itself.
 * Each magnet link is computed from its .torrent: btih is the SHA-1 of the bencoded info dictionary.
 * Usage: java stubs/showsite/ShowSite.java <shows folder> <keystore.p12> <password> <https port> <http port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShowSite {
	static Path shows;
	static int httpPort;

	public static void main(String[] args) throws Exception {
		shows = Paths.get(args[0]).toAbsolutePath();
		char[] password = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer pages = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 20);
		pages.setHttpsConfigurator(new HttpsConfigurator(ssl));
		pages.createContext("/", ShowSite::page);
		pages.start();
		httpPort = Integer.parseInt(args[4]);
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 20);
		files.createContext("/shows/", ShowSite::torrent);
		files.start();
	}

	/** One release of a show: its name, magnet link and .torrent URL. */
	static class Release {
		String name, magnet, torrent;
	}

	static List<Release> releases(String id) throws IOException {
		Path dir = shows.resolve(id).normalize();
		if (id.isEmpty() || id.contains("/") || !dir.startsWith(shows) || !Files.isDirectory(dir)) {
			return null;
		}
		List<Release> list = new ArrayList<>();
		try (Stream<Path> s = Files.list(dir)) {
			for (Path p : (Iterable<Path>) s.sorted()::iterator) {
				if (!p.toString().endsWith(".torrent")) {
					continue;
				}
				byte[] t = Files.readAllBytes(p);
				int[] info = find(t, "info");
				byte[] infoBytes = java.util.Arrays.copyOfRange(t, info[0], info[1]);
				int[] name = find(infoBytes, "name");
				Release r = new Release();
				r.name = string(infoBytes, name[0], name[1]);
				r.magnet = "magnet:?xt=urn:btih:" + hex(MessageDigest.getInstance("SHA-1").digest(infoBytes))
						+ "&dn=" + encode(r.name);
				r.torrent = "http://127.0.0.1:" + httpPort + "/shows/" + encode(id) + "/" + encode(p.getFileName().toString());
				list.add(r);
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return list;
	}

	static void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean table = path.startsWith("/shows/");
		String id = table ? path.substring(7).replaceAll("/$", "") : path.substring(1);
		List<Release> list = releases(id);
		if (list == null) {
			send(ex, 404, "text/html", "<html><body>No such show</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><title>Show ").append(html(id)).append("</title></head><body>\n");
		if (table) {
			sb.append("<table><tr><td>Search</td></tr></table>\n<table>\n")
					.append("<tr><td class=\"forum_header_noborder\">Show Releases</td></tr>\n")
					.append("<tr class=\"forum_header\"><td>Name</td><td>Links</td><td>Age</td></tr>\n");
			for (Release r : list) {
				sb.append("<tr class=\"forum_header_border\"><td><a href=\"/release\" class=\"epinfo\">").append(html(r.name))
						.append("</a></td><td><a href=\"").append(html(r.magnet)).append("\" class=\"magnet\"></a>")
						.append("<a href=\"").append(html(r.torrent)).append("\" class=\"download\"></a></td>")
						.append("<td>today</td></tr>\n");
			}
			sb.append("</table>\n");
		} else {
			for (Release r : list) {
				sb.append("<a href=\"#\" onclick=\"play({'name': '").append(encode(r.name)).append("', 'magnet': '")
						.append(encode(r.magnet)).append("'})\">").append(html(r.name)).append("</a><br>\n");
			}
		}
		send(ex, 200, "text/html; charset=utf-8", sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void torrent(HttpExchange ex) throws IOException {
		Path p = shows.resolve("." + ex.getRequestURI().getPath().substring(6)).normalize();
		if (!p.startsWith(shows) || !p.toString().endsWith(".torrent") || !Files.isRegularFile(p)) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "application/x-bittorrent", Files.readAllBytes(p));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	// ---------------------------------------------------------------- bencode

	/** Start and end of the value of key in the dictionary that starts at 0. */
	static int[] find(byte[] t, String key) throws IOException {
		if (t.length == 0 || t[0] != 'd') {
			throw new IOException("not a dictionary");
		}
		int o = 1;
		while (o < t.length && t[o] != 'e') {
			int valueStart = skip(t, o);
			int valueEnd = skip(t, valueStart);
			if (key.equals(string(t, o, valueStart))) {
				return new int[] { valueStart, valueEnd };
			}
			o = valueEnd;
		}
		throw new IOException("no " + key);
	}

	/** The bencoded string between start and end. */
	static String string(byte[] t, int start, int end) {
		int n = digits(t, start);
		return new String(t, start + n + 1, end - start - n - 1, StandardCharsets.UTF_8);
	}

	static int digits(byte[] t, int o) {
		int i = o;
		while (t[i] != ':') {
			i++;
		}
		return i - o;
	}

	/** The offset just past the bencoded value at o. */
	static int skip(byte[] t, int o) throws IOException {
		if (o >= t.length) {
			throw new IOException("truncated");
		}
		switch (t[o]) {
		case 'i':
			while (t[o] != 'e') {
				o++;
			}
			return o + 1;
		case 'l':
		case 'd':
			o++;
			while (t[o] != 'e') {
				o = skip(t, o);
			}
			return o + 1;
		default:
			int n = digits(t, o);
			return o + n + 1 + Integer.parseInt(new String(t, o, n, StandardCharsets.US_ASCII));
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
