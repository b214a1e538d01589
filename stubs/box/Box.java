/*
 * Stand-in for the media-player box, for the tests only: a plain replacement of the device, written
 * from the app's callers. It serves, over one media folder:
 *   POST /system/info and /system/status (plist), POST /dav<file>?cmd=play|pause|stop|seek|volume|info,
 *   GET /dav<file>, PROPFIND /dav<folder> (WebDAV, Depth 0 and 1) on port 80,
 *   and answers an mDNS PTR query for _blapi._tcp.local with its name and address.
 * It plays nothing: every file shows as DURATION seconds long and its position moves only by seek.
 * Usage: java stubs/box/Box.java <media folder> <box name> <address>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

public class Box {
	static final float DURATION = 5400;
	static final String PLIST_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n<dict>\n";
	static final String PLIST_TAIL = "</dict>\n</plist>\n";
	static final String[] IMAGES = { ".jpg", ".png" };

	static Path media;
	static String boxName;
	static String address;

	// what the box plays
	static String path;
	static String mode = "stop";
	static float position;
	static float volume = 100;

	public static void main(String[] args) throws Exception {
		media = Paths.get(args[0]).toAbsolutePath();
		boxName = args[1];
		address = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 50);
		server.createContext("/system/info", ex -> reply(ex, 200, info()));
		server.createContext("/system/status", ex -> reply(ex, 200, status()));
		server.createContext("/dav", Box::dav);
		server.start();
		Thread mdns = new Thread(Box::mdns, "mDNS");
		mdns.setDaemon(true);
		mdns.start();
	}

	static String key(String k, String type, String v) {
		return "<key>" + k + "</key>\n<" + type + ">" + v + "</" + type + ">\n";
	}

	static String range(String k, float end, float current) {
		return "<key>" + k + "</key>\n<dict>\n" + key("start", "real", "0") + key("end", "real", "" + end)
				+ key("current", "real", "" + current) + "</dict>\n";
	}

	static String info() {
		return PLIST_HEAD + key("FirmwareVersion", "string", "1.0") + key("UserID", "string", "tester")
				+ key("BoxName", "string", boxName) + key("LocalAddress", "string", address)
				+ key("Gateway", "string", address) + key("Netmask", "string", "255.255.255.0")
				+ "<key>DNS</key>\n<array>\n<string>" + address + "</string>\n</array>\n"
				+ key("ID", "string", "0001") + key("Model", "string", "stand-in")
				+ key("PublicAddress", "string", address) + PLIST_TAIL;
	}

	static synchronized String status() {
		return PLIST_HEAD + (path == null ? "" : key("path", "string", xml(path))) + key("mode", "string", mode)
				+ "<key>status</key>\n<dict>\n" + range("seek", path == null ? 0 : DURATION, position)
				+ range("volume", 100, volume) + "<key>audio</key>\n<dict>\n" + key("current", "integer", "0")
				+ "</dict>\n<key>subtitle</key>\n<dict>\n" + key("current", "integer", "65535") + "</dict>\n</dict>\n"
				+ PLIST_TAIL;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void dav(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String name = uri.getPath().substring("/dav".length());
		Path file = media.resolve("." + (name.isEmpty() ? "/" : name)).normalize();
		if (!file.startsWith(media) || !Files.exists(file)) {
			reply(ex, 404, "");
			return;
		}
		switch (ex.getRequestMethod()) {
		case "GET":
			byte[] b = Files.readAllBytes(file);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		case "PROPFIND":
			propfind(ex, uri.getRawPath(), file);
			return;
		case "POST":
			command(ex, name, file, uri.getRawQuery());
			return;
		default:
			reply(ex, 405, "");
		}
	}

	static synchronized void command(HttpExchange ex, String name, Path file, String query) throws IOException {
		String cmd = param(query, "cmd");
		String offset = param(query, "offset");
		switch (cmd == null ? "" : cmd) {
		case "play":
			if (!name.equals(path)) {
				position = 0;
			}
			path = name;
			mode = "play";
			break;
		case "pause":
			mode = "pause";
			break;
		case "stop":
			// nothing plays any more
			mode = "stop";
			path = null;
			position = 0;
			break;
		case "seek":
			float n = Float.parseFloat(offset.replace("+", ""));
			position = Math.max(0, Math.min(DURATION, offset.startsWith("+") || offset.startsWith("-") ? position + n : n));
			break;
		case "volume":
			volume = Math.max(0, Math.min(100, Float.parseFloat(param(query, "level"))));
			break;
		case "info":
			String base = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
			String plist = PLIST_HEAD + key("title", "string", xml(base));
			for (String ext : IMAGES) {
				Path art = file.resolveSibling(base + ext);
				if (!art.equals(file) && Files.exists(art)) {
					plist += key("artwork", "string", xml("/" + media.relativize(art).toString()));
					break;
				}
			}
			reply(ex, 200, plist + PLIST_TAIL);
			return;
		default:
			reply(ex, 400, "");
			return;
		}
		reply(ex, 200, "");
	}

	/** The value of name in a query such as "cmd=seek&offset=+15" (a '+' stays a '+'). */
	static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String p : query.split("&")) {
			if (p.startsWith(name + "=")) {
				return p.substring(name.length() + 1);
			}
		}
		return null;
	}

	static void propfind(HttpExchange ex, String rawPath, Path dir) throws IOException {
		List<Path> entries = new ArrayList<>();
		entries.add(dir);
		String depth = ex.getRequestHeaders().getFirst("Depth");
		if (Files.isDirectory(dir) && !"0".equals(depth)) {
			try (Stream<Path> s = Files.list(dir)) {
				s.sorted().forEach(entries::add);
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		for (Path p : entries) {
			String href = p == dir ? rawPath : "/dav" + encode(media.relativize(p));
			boolean folder = Files.isDirectory(p);
			Date modified = new Date(Files.getLastModifiedTime(p).toMillis());
			sb.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
					.append(folder ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
					.append("<D:getcontentlength>").append(folder ? 0 : Files.size(p)).append("</D:getcontentlength>")
					.append("<D:getcontenttype>").append(folder ? "httpd/unix-directory" : type(p)).append("</D:getcontenttype>")
					.append("<D:creationdate>").append(date("yyyy-MM-dd'T'HH:mm:ss'Z'", modified)).append("</D:creationdate>")
					.append("<D:getlastmodified>").append(date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", modified)).append("</D:getlastmodified>")
					.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
		}
		sb.append("</D:multistatus>\n");
		byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		ex.sendResponseHeaders(207, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static String encode(Path relative) {
		StringBuilder sb = new StringBuilder();
		for (Path part : relative) {
			sb.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return sb.toString();
	}

	static String type(Path p) {
		String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
		for (String ext : new String[] { "mkv", "avi", "mp4", "mpg", "ts" }) {
			if (n.endsWith("." + ext)) {
				return "video/" + ext;
			}
		}
		return "application/octet-stream";
	}

	static String date(String format, Date d) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(b);
		}
		ex.close();
	}

	// ---------------------------------------------------------------- mDNS

	static final String SERVICE = "_blapi._tcp.local";

	static void mdns() {
		try (MulticastSocket socket = new MulticastSocket(5353)) {
			InetAddress group = InetAddress.getByName("224.0.0.251");
			socket.joinGroup(group);
			byte[] buf = new byte[1500];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// a query (flags 0) with one question for PTR _blapi._tcp.local
				if (p.getLength() < 12 || buf[2] != 0 || buf[3] != 0 || buf[5] != 1) {
					continue;
				}
				StringBuilder qname = new StringBuilder();
				int o = 12;
				while (o < p.getLength() && buf[o] > 0) {
					qname.append(qname.length() == 0 ? "" : ".").append(new String(buf, o + 1, buf[o], StandardCharsets.US_ASCII));
					o += buf[o] + 1;
				}
				if (o + 5 > p.getLength() || !qname.toString().equals(SERVICE) || buf[o + 1] != 0 || buf[o + 2] != 12) {
					continue;
				}
				byte[] r = answer();
				socket.send(new DatagramPacket(r, r.length, group, 5353));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Flags 0x84 0x00, no question, the PTR answer and an A record for <box name>.local. */
	static byte[] answer() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 1 });
		name(out, SERVICE);
		ByteArrayOutputStream rdata = new ByteArrayOutputStream();
		name(rdata, boxName + "." + SERVICE);
		record(out, 12, rdata.toByteArray());
		name(out, boxName + ".local");
		record(out, 1, InetAddress.getByName(address).getAddress());
		return out.toByteArray();
	}

	static void name(ByteArrayOutputStream out, String name) {
		for (String label : name.split("\\.")) {
			byte[] b = label.getBytes(StandardCharsets.US_ASCII);
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		out.write(0);
	}

	static void record(ByteArrayOutputStream out, int type, byte[] rdata) {
		out.write(0);
		out.write(type);
		out.write(0);
		out.write(1); // class IN
		out.write(new byte[] { 0, 0, 0, 120 }, 0, 4); // TTL
		out.write(rdata.length >> 8);
		out.write(rdata.length & 0xff);
		out.write(rdata, 0, rdata.length);
	}
}
