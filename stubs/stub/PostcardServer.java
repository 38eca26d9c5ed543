// Test/run stand-in for the operator's sign-in, billing and postcard servers (not the real servers).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Small local server answering the app's sign-in, billing and postcard requests from files in dataDir. */
public class PostcardServer {
	private HttpServer server;
	private File dataDir, cardsDir;
	private final Set<String> signedIn = ConcurrentHashMap.newKeySet(); // normalised numbers

	/** Starts on 127.0.0.1; port 0 picks a free port. */
	public static PostcardServer start(int port, File dataDir, File cardsDir) throws IOException {
		PostcardServer s = new PostcardServer();
		s.dataDir = dataDir;
		s.cardsDir = cardsDir;
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Stored card folders (cardsDir/1, cardsDir/2, ...) in order. */
	public List<File> getCards() {
		File[] dirs = cardsDir.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
		List<File> list = new ArrayList<>(dirs == null ? List.of() : Arrays.asList(dirs));
		list.sort(Comparator.comparingInt(f -> Integer.parseInt(f.getName())));
		return list;
	}

	public static void main(String[] args) throws IOException {
		PostcardServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("PostcardServer listening on port " + s.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
			switch (route) {
				case "POST /sso/login" -> login(ex);
				case "POST /sso/check" -> check(ex);
				case "GET /billing/texts" -> reply(ex, 200, readData("billing_texts.txt"));
				case "GET /billing/prices" -> reply(ex, 200, readData("prices.txt"));
				case "POST /ServerMMS/PostServlet" -> post(ex);
				default -> reply(ex, 404, "Ni najdeno.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "Napaka strežnika.");
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		String number = normalise(form.getOrDefault("MSISDN", ""));
		String[] account = account(number);
		if (account != null && account[1].equals(form.get("password"))) {
			signedIn.add(number);
			reply(ex, 200, "OK");
		} else {
			reply(ex, 401, "Napačna številka ali geslo.");
		}
	}

	private void check(HttpExchange ex) throws IOException {
		String[] account = account(normalise(form(ex).getOrDefault("MSISDN", "")));
		reply(ex, 200, String.valueOf(account != null && account[2].equals("yes")));
	}

	private void post(HttpExchange ex) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseMultipart(ex, fields, files);
		if (!signedIn.contains(normalise(fields.getOrDefault("MSISDN", "")))) {
			reply(ex, 403, "Niste prijavljeni.");
			return;
		}
		if (!validReceivers(fields.getOrDefault("receivers", ""))) {
			reply(ex, 400, "Neveljavni prejemniki.");
			return;
		}
		byte[] jpg = files.get("file");
		if (!isJpeg(jpg)) {
			reply(ex, 415, "Slika mora biti JPEG.");
			return;
		}
		File dir = newCardDir();
		Files.write(new File(dir, "postcard.jpg").toPath(), jpg);
		Properties props = new Properties();
		props.putAll(fields);
		try (Writer w = new OutputStreamWriter(Files.newOutputStream(new File(dir, "fields.properties").toPath()), StandardCharsets.UTF_8)) {
			props.store(w, null);
		}
		reply(ex, 200, "OK");
	}

	private synchronized File newCardDir() throws IOException {
		cardsDir.mkdirs();
		List<File> cards = getCards();
		int n = cards.isEmpty() ? 1 : Integer.parseInt(cards.get(cards.size() - 1).getName()) + 1;
		File dir = new File(cardsDir, String.valueOf(n));
		if (!dir.mkdir()) throw new IOException("Cannot create " + dir);
		return dir;
	}

	// Each receiver is first|last|street|city|country; receivers are separated by "::".
	private static boolean validReceivers(String receivers) {
		if (receivers.isEmpty()) return false;
		for (String r : receivers.split("::", -1)) {
			String[] p = r.split("\\|", -1);
			if (p.length != 5) return false;
			for (int i : new int[] {0, 2, 3})
				if (p[i].isEmpty() || p[i].equals("null")) return false;
		}
		return true;
	}

	private static boolean isJpeg(byte[] b) {
		return b != null && b.length >= 5 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF
				&& (b[b.length - 2] & 0xff) == 0xFF && (b[b.length - 1] & 0xff) == 0xD9;
	}

	// A number not starting with 386 gets its leading 0 replaced by 386.
	private static String normalise(String number) {
		number = number.trim();
		return number.isEmpty() || number.startsWith("386") ? number : "386" + number.substring(1);
	}

	/** Returns {number, password, yes|no} for a normalised number, or null. */
	private String[] account(String number) throws IOException {
		for (String line : readData("accounts.txt").split("\r?\n")) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] p = line.split("\t");
			if (p.length >= 3 && !number.isEmpty() && normalise(p[0]).equals(number)) return p;
		}
		return null;
	}

	private String readData(String name) throws IOException {
		return Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	// Minimal multipart/form-data parser: parts with a filename go to files, the rest to fields.
	private static void parseMultipart(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type == null ? null : param(type, "boundary");
		if (boundary == null) return;
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// The first boundary may come without the leading CRLF.
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		if (pos < 0) return;
		pos += delim.length - 2;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int end = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
			if (headStart < 2 || end < 0) return;
			String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			String name = null, filename = null;
			for (String h : headers.split("\r\n"))
				if (h.toLowerCase().startsWith("content-disposition:")) {
					name = param(h, "name");
					filename = param(h, "filename");
				}
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (name != null) {
				if (filename != null) files.put(name, data);
				else fields.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = end + delim.length;
		}
	}

	// Value of a ;-separated header parameter, quotes removed.
	private static String param(String header, String key) {
		for (String part : header.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
				String v = kv[1].trim();
				return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
