package standin;

/*
 * A stand-in for the app's real server, which renders audio and hosts the web site. It is written
 * for running and testing the app: it speaks the app's wire protocol (services, bank sync, session
 * cookie, site pages) and keeps all its state in memory. Renders are short generated WAV files, not
 * music. Features are granted only through grantFeatures(), called by a test.
 *
 * Run alone: java stubs/standin/StandInServer.java <port> [nextRequestWaitSeconds]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

	static final int RATE = 8000;
	static final List<String> TYPES = List.of("song", "loop", "synth", "drums", "modulator", "record");
	static final List<String> TYPES_PLU = List.of("songs", "loops", "synths", "drums", "modulators", "recordings");
	static final Pattern SAMPLE_PART = Pattern.compile("bank_(-?\\d+)_sample");

	static final String QUOTAS = "<quota id=\"song_loops\" value=\"4\" message=\"Free accounts are limited to 4 loops per song\"/>"
		+ "<quota id=\"fxs\" value=\"1\" message=\"Free accounts are limited to 1 effect per channel\"/>";

	static final String INSTRUMENTS = "<instruments>"
		+ "<category name=\"Keys\" device=\"synth\">"
		+ "<instrument id=\"piano\" name=\"Piano\" free=\"1\" icon=\"1\" disabled=\"\" new=\"0\"/>"
		+ "<instrument id=\"organ\" name=\"Organ\" free=\"1\" icon=\"1\" disabled=\"4\" new=\"0\"/>"
		+ "</category><category name=\"Leads\" device=\"synth\">"
		+ "<instrument id=\"saw_lead\" name=\"Saw lead\" free=\"1\" icon=\"1\" disabled=\"\" new=\"0\"/>"
		+ "<instrument id=\"super_saw\" name=\"Super saw\" free=\"0\" icon=\"1\" disabled=\"\" new=\"1\"/>"
		+ "</category><category name=\"Kits\" device=\"drums\">"
		+ "<instrument id=\"kit1\" name=\"Basic kit\" free=\"1\" icon=\"1\" disabled=\"\" new=\"0\"/>"
		+ "<instrument id=\"kit2\" name=\"Electro kit\" free=\"1\" icon=\"1\" disabled=\"\" new=\"0\"/>"
		+ "</category></instruments>";

	static final String GENRES = "<genres><genre id=\"1\" name=\"Electronic\"/><genre id=\"2\" name=\"Rock\"/>"
		+ "<genre id=\"3\" name=\"Pop\"/><genre id=\"4\" name=\"Hip hop\"/><genre id=\"5\" name=\"Jazz\"/>"
		+ "<genre id=\"6\" name=\"Ambient\"/><genre id=\"17\" name=\"Other\"/></genres>";

	static class Account {
		String username, password, email;
		Set<String> features = new LinkedHashSet<>();
	}

	static class Bank {
		long id, sampleId;
		String owner;
		Element xml;
		byte[] sample;
		boolean tutorial, published;

		String device() {
			return xml.getAttribute("device");
		}

		Element basics() {
			return basicsOf(xml);
		}
	}

	static class Req {
		String path, host, sid;
		Map<String, String> f = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
	}

	static class Reply {
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body = {};
		List<String[]> headers = new ArrayList<>();

		Reply header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}

		Reply body(String type, byte[] body) {
			this.type = type;
			this.body = body;
			return this;
		}

		Reply xml(String xml) {
			return body("text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF_8));
		}
	}

	// An application error: HTTP 200 with the error header
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private int requestWait = 5;
	private long nextId = 1001, samples = 0;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Map<Long, Bank> banks = new TreeMap<>();
	private final Map<String, Map<String, String>> last = new HashMap<>();
	private final List<String> bugs = new ArrayList<>();

	public StandInServer(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public static void main(String[] args) {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		if (args.length > 1) s.setRequestWait(Integer.parseInt(args[1]));
		s.start();
		System.out.println("Stand-in server at " + s.getUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public synchronized void setRequestWait(int seconds) {
		requestWait = seconds;
	}

	public synchronized void grantFeatures(String username, String... features) {
		accounts.get(username.toLowerCase(Locale.ROOT)).features.addAll(Arrays.asList(features));
	}

	public synchronized Map<String, String> lastRequest(String service) {
		Map<String, String> f = last.get(service);
		return f == null ? null : new LinkedHashMap<>(f);
	}

	public synchronized String bankXml(long id) {
		Bank b = banks.get(id);
		return b == null ? null : xml(b.xml);
	}

	public synchronized Map<String, String> account(String username) {
		Account a = accounts.get(username.toLowerCase(Locale.ROOT));
		if (a == null) return null;
		Map<String, String> m = new LinkedHashMap<>();
		m.put("username", a.username);
		m.put("password", a.password);
		m.put("email", a.email);
		m.put("storage_used", storage(a));
		return m;
	}

	public synchronized List<String> bugReports() {
		return new ArrayList<>(bugs);
	}

	public synchronized boolean hasSample(long recordBankId) {
		Bank b = banks.get(recordBankId);
		return b != null && b.sample != null;
	}

	public synchronized byte[] sample(long recordBankId) {
		Bank b = banks.get(recordBankId);
		return b == null ? null : b.sample;
	}

	// Creates an account with its tutorial song, as register does
	public synchronized void addAccount(String username, String password, String email) {
		Account a = new Account();
		a.username = username;
		a.password = password;
		a.email = email;
		accounts.put(username.toLowerCase(Locale.ROOT), a);
		long synthId = nextId++, loopId = nextId++, songId = nextId++;
		String bends = "";
		for (int i = 2; i <= 4; i++) {
			bends += " lfo_depth_bend_data_" + i + "=\"\" vcf_cutoff_bend_data_" + i + "=\"\" vcf_res_bend_data_" + i + "=\"\"";
		}
		store(parse("<bank device=\"synth\" id=\"" + synthId + "\"><basics name=\"Tutorial synth\" music_style=\"-1\""
			+ " duration=\"1\" bpm=\"120\" audio_profile=\"0\" base_note=\"0\" bank_synth_instrument=\"piano\" scale=\"0\""
			+ " octave=\"1\" portamento=\"0\" portamento_time=\"60\" lfo_waveform=\"0\" lfo_cycles=\"64\" vcf_type=\"0\""
			+ " events_1=\"0:0:2:0|4:4:2:0|8:7:2:0|12:12:2:0\" events_2=\"\" events_3=\"\" events_4=\"\""
			+ " lfo_depth_bend_data_1=\"0:0|1:0\" vcf_cutoff_bend_data_1=\"0:1|1:1\" vcf_res_bend_data_1=\"0:0|1:0\""
			+ bends + "/></bank>"), synthId, username, Map.of());
		store(parse("<bank device=\"loop\" id=\"" + loopId + "\"><basics name=\"Tutorial loop\" music_style=\"-1\""
			+ " duration=\"4\" bpm=\"120\" audio_profile=\"0\" base_note=\"0\" fx_1_vol=\"50\" fx_1_param_a=\"10\""
			+ " fx_1_param_b=\"25\" fx_2_vol=\"50\" fx_2_param_a=\"2\" fx_2_param_b=\"50\"/><channels>"
			+ "<channel id=\"1\" bank=\"" + synthId + "\" solo=\"0\" mute=\"0\" pan=\"50\" vol=\"70\" fx_1=\"0\" fx_2=\"0\""
			+ " vol_type=\"1\" vol_bend_data=\"0:0.7|1:0.7\" pan_type=\"1\" pan_bend_data=\"0:0.5|1:0.5\" events=\"1|1|1|1\">"
			+ "<effects/><eq bypass=\"0\" hs=\"0\" ls=\"0\" p1_amp=\"0\" p1_freq=\"25\" p1_q=\"50\" p2_amp=\"0\""
			+ " p2_freq=\"50\" p2_q=\"50\" p3_amp=\"0\" p3_freq=\"75\" p3_q=\"50\"/></channel></channels></bank>"), loopId, username, Map.of());
		store(parse("<bank device=\"song\" id=\"" + songId + "\"><basics name=\"Tutorial\" bpm=\"120\" audio_profile=\"0\""
			+ " music_style=\"-1\" license=\"1\" public=\"0\"/><parts><part id=\"1\" bank=\"" + loopId + "\" events=\"1|1"
			+ "|0".repeat(46) + "\"/></parts></bank>"), songId, username, Map.of()).tutorial = true;
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Req q = read(ex);
			synchronized (this) {
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply();
			r.status = 500;
		}
		for (String[] h : r.headers) ex.getResponseHeaders().add(h[0], h[1]);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req q = new Req();
		// From the raw text: URI would read "//account/..." as a host
		q.path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
		q.host = ex.getRequestHeaders().getFirst("Host");
		form(q.f, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && m.find()) {
			multipart(q, body, m.group(1));
		} else {
			form(q.f, new String(body, ISO_8859_1));
		}
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String p : c.split(";")) {
				if (p.trim().startsWith("sid=")) q.sid = p.trim().substring(4);
			}
		}
		return q;
	}

	private static void form(Map<String, String> f, String raw) {
		if (raw == null || raw.isEmpty()) return;
		for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i < 0) f.put(URLDecoder.decode(p, UTF_8), "");
			else f.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
	}

	// Parts with a filename go to files, the others to the fields
	private static void multipart(Req q, byte[] body, String boundary) {
		byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
			int head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
			int next = head < 0 ? -1 : indexOf(body, delim, head + 4);
			if (next < 0) break;
			String headers = new String(body, start, head - start, UTF_8);
			Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
			byte[] data = Arrays.copyOfRange(body, head + 4, next);
			if (name.find()) {
				if (file.find()) q.files.put(name.group(1), data);
				else q.f.put(name.group(1), new String(data, UTF_8));
			}
			pos = next + 2;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private Reply route(Req q) {
		String p = q.path;
		String[] seg = p.split("/");
		if (p.startsWith("/res/")) return resource(p);
		if (p.equals("/bug.php")) {
			bugs.add(q.f.getOrDefault("text", ""));
			return new Reply().body("text/plain; charset=utf-8", String.valueOf(bugs.size()).getBytes(UTF_8));
		}
		Matcher m = Pattern.compile("/(audio|bank)/(\\d+)(\\.wav)?").matcher(p);
		if (m.matches() && banks.containsKey(Long.parseLong(m.group(2)))) {
			Bank b = banks.get(Long.parseLong(m.group(2)));
			if (m.group(1).equals("audio")) return new Reply().body("audio/wav", render(b));
			return page(name(b), "<p>" + b.device() + " " + b.id + "</p><p>" + playLink(q, b, "Play") + "</p>");
		}
		if (m.matches()) return notFound();
		if (seg.length == 3 && seg[2].equals("me") && TYPES_PLU.contains(seg[1])) return list(q, seg[1]);
		switch (p) {
		case "/account/terms.php":
			return page("Terms of use", "<p>Be nice. Share your music.</p>");
		case "/help":
			return page("Help", "<p>Help about " + esc(q.f.getOrDefault("id", "the studio")) + ".</p>");
		case "/forum":
			return page("Forum", "<p>No topics yet.</p>");
		case "/buy":
			return page("Upgrade", "<p>Upgrades are not sold on this server.</p>");
		default:
			return service(q);
		}
	}

	private Reply resource(String p) {
		Matcher m = Pattern.compile("/res/instruments/(synth|drums)/(.+)\\.ogg").matcher(p);
		if (m.matches() && INSTRUMENTS.contains("id=\"" + m.group(2) + "\"")) {
			byte[] wav = m.group(1).equals("synth") ? tones(48, 1, 0.4, 65.41, 1) : tones(17, 1, 0.2, 60, 3);
			return new Reply().body("audio/wav", wav);
		}
		if (p.equals("/res/calibrate.ogg") || p.equals("/res/calibrate_record.ogg")) {
			return new Reply().body("audio/wav", tones(2, 0.5, 0.02, 1000, 0));
		}
		return notFound();
	}

	// Site

	private Reply list(Req q, String plural) {
		String device = TYPES.get(TYPES_PLU.indexOf(plural));
		String title = "My " + plural;
		Account a = sessions.get(q.sid);
		if (a == null) return page(title, "<p>Not logged in.</p>");
		StringBuilder s = new StringBuilder("<ul>");
		for (Bank b : banks.values()) {
			if (b.owner.equals(a.username) && b.device().equals(device)) {
				s.append("<li>").append(playLink(q, b, name(b))).append(" <a href=\"/bank/").append(b.id).append("\">details</a></li>");
			}
		}
		return page(title, s.append("</ul>").toString());
	}

	private String playLink(Req q, Bank b, String text) {
		String base = q.host != null ? "http://" + q.host : getUrl();
		String js = "javascript:play_handler.play(" + b.id + ", '" + js(base + "/audio/" + b.id + ".wav") + "', '"
			+ js(name(b)) + "', '" + b.device() + "', 1)";
		return "<a href=\"" + esc(js) + "\">" + esc(text) + "</a>";
	}

	private static Reply page(String title, String content) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
			+ "<script>function onPlayerStart() {} function onPlayerStop() {}</script></head>"
			+ "<body><h1>" + esc(title) + "</h1>" + content + "</body></html>";
		return new Reply().body("text/html; charset=utf-8", html.getBytes(UTF_8));
	}

	private static Reply notFound() {
		Reply r = page("Not found", "");
		r.status = 404;
		return r;
	}

	// Services

	private Reply service(Req q) {
		String name = q.f.getOrDefault("service", "");
		last.put(name, new LinkedHashMap<>(q.f));
		try {
			return call(name, q, new Reply());
		} catch (Exception e) {
			if (!(e instanceof Fail)) e.printStackTrace();
			Reply r = new Reply().header("error", URLEncoder.encode(e instanceof Fail ? e.getMessage() : "Bad request: " + e, UTF_8));
			return r.header("error-code", e instanceof Fail ? ((Fail) e).code : "bad_request");
		}
	}

	private Reply call(String name, Req q, Reply r) {
		String username = q.f.getOrDefault("username", "").trim();
		Account a = accounts.get(username.toLowerCase(Locale.ROOT));
		switch (name) {
		case "check_username":
			checkUsername(username);
			return r;
		case "register":
			checkUsername(username);
			if (!q.f.getOrDefault("email", "").contains("@")) throw new Fail("email_invalid", "Invalid e-mail address");
			addAccount(username, q.f.getOrDefault("password", ""), q.f.get("email"));
			r.header("message", URLEncoder.encode("Welcome to the studio, " + username + "! Open the tutorial song to start.", UTF_8));
			return login(accounts.get(username.toLowerCase(Locale.ROOT)), r);
		case "login":
			if (a == null || !a.password.equals(q.f.get("password"))) throw new Fail("invalid_login", "Invalid username or password");
			return login(a, r);
		}
		a = sessions.get(q.sid);
		if (a == null) throw new Fail("not_logged", "Not logged in");
		switch (name) {
		case "get_songs": {
			StringBuilder s = new StringBuilder("<songs>");
			for (Bank b : banks.values()) {
				if (b.owner.equals(a.username) && b.device().equals("song")) {
					s.append("<song id=\"").append(b.id).append("\" name=").append(quote(name(b)))
						.append(" public=\"").append(b.published ? 1 : 0).append("\" locked=\"0\" rating=\"0\" rating_votes=\"0\"")
						.append(" comments=\"0\" remixes=\"0\" tutorial=\"").append(b.tutorial ? 1 : 0)
						.append("\" mp3=\"audio/").append(b.id).append(".wav\"/>");
				}
			}
			return r.xml(s.append("</songs>").toString());
		}
		case "load_song":
			return r.xml(banksXml(collect(song(a, q, false))));
		case "clone_bank": {
			Bank src = banks.get(target(q));
			if (src == null) throw new Fail("not_found", "Bank not found");
			List<Bank> from = collect(src);
			Map<Long, Long> ids = new HashMap<>();
			for (Bank b : from) ids.put(b.id, nextId++);
			List<Bank> copies = new ArrayList<>();
			for (Bank b : from) {
				Bank c = store(b.xml, ids.get(b.id), a.username, ids);
				c.sample = b.sample;
				c.sampleId = b.sample == null ? 0 : ++samples;
				copies.add(c);
			}
			return r.xml(banksXml(copies));
		}
		case "save_bank":
			return saveBank(a, q, r);
		case "play_bank": {
			Bank b = own(a, target(q));
			r.body("audio/wav", render(b));
			return countdown(a, r);
		}
		case "pre_publish_song":
			song(a, q, true);
			return r.xml(GENRES);
		case "publish_song": {
			Bank s = song(a, q, true);
			s.published = true;
			s.basics().setAttribute("public", "1");
			return r.header("message", URLEncoder.encode("Your song was sent for review: it will be public once approved.", UTF_8));
		}
		case "get_account_info":
			return r.xml("<account><person mail=" + quote(a.email) + " storage_used=" + quote(storage(a)) + "/></account>");
		case "save_account": {
			String email = q.f.getOrDefault("email", "").trim();
			if (!email.contains("@")) throw new Fail("email_invalid", "Invalid e-mail address");
			a.email = email;
			if (!q.f.getOrDefault("password", "").isEmpty()) a.password = q.f.get("password");
			return r;
		}
		case "sample_waveform": {
			Bank b = own(a, Long.parseLong(q.f.getOrDefault("record_id", "0")));
			if (b.sample == null) throw new Fail("not_found", "This recording has no sample");
			return r.body("image/png", waveform(b.sample, "1".equals(q.f.get("zoom")) ? 800 : 200, 40));
		}
		default:
			throw new Fail("bad_request", "Unknown service: " + name);
		}
	}

	private void checkUsername(String username) {
		if (username.isEmpty()) throw new Fail("username_invalid", "Invalid username");
		if (accounts.containsKey(username.toLowerCase(Locale.ROOT))) throw new Fail("username_taken", "Username already taken");
	}

	private Reply login(Account a, Reply r) {
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, a);
		r.header("Set-Cookie", "sid=" + sid + "; Path=/");
		StringBuilder s = new StringBuilder("<login><person username=").append(quote(a.username))
			.append(" mail=").append(quote(a.email)).append(" storage_used=").append(quote(storage(a))).append("/><features>");
		for (String f : a.features) s.append("<feature id=").append(quote(f)).append("/>");
		s.append("</features><quotas>").append(a.features.contains("restrictions") ? "" : QUOTAS).append("</quotas>");
		return r.xml(s.append(INSTRUMENTS).append("</login>").toString());
	}

	private Reply saveBank(Account a, Req q, Reply r) {
		Element root = parse(q.f.get("parameters"));
		List<Element> list = new ArrayList<>();
		Element player = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("bank")) list.add((Element) n);
			else if (n instanceof Element && ((Element) n).getTagName().equals("player")) player = (Element) n;
		}
		// Temporary ids of this request only
		Map<Long, Long> ids = new LinkedHashMap<>();
		for (Element e : list) {
			long id = Long.parseLong(e.getAttribute("id"));
			if (id < 0 && !ids.containsKey(id)) ids.put(id, nextId++);
		}
		long lastId = 0;
		Bank song = null;
		for (Element e : list) {
			lastId = resolve(ids, e.getAttribute("id"));
			if (e.getAttribute("status").equals("3")) {
				if (banks.containsKey(lastId)) banks.remove(own(a, lastId).id);
				continue;
			}
			Bank b = store(e, lastId, a.username, ids);
			if (b.device().equals("song")) song = b;
		}
		for (Map.Entry<String, byte[]> p : q.files.entrySet()) {
			Matcher m = SAMPLE_PART.matcher(p.getKey());
			if (!m.matches()) continue;
			Bank b = own(a, resolve(ids, m.group(1)));
			b.sample = p.getValue();
			b.sampleId = ++samples;
		}
		StringBuilder sync = new StringBuilder();
		for (Map.Entry<Long, Long> e : ids.entrySet()) {
			sync.append(sync.length() > 0 ? "|" : "").append(e.getKey()).append(':').append(e.getValue());
		}
		if (sync.length() > 0) r.header("bank-sync", sync.toString());
		if (player == null) return r;
		Bank target = own(a, player.hasAttribute("bank") ? resolve(ids, player.getAttribute("bank")) : lastId);
		Bank loop = player.hasAttribute("loop") ? banks.get(resolve(ids, player.getAttribute("loop"))) : null;
		int mode = num(player, "mode", 0);
		int compasses = num(player, "duration", mode == 0 ? num(target.basics(), "duration", 4) : 4);
		if (num(player, "metronome", 0) == 1) compasses += num(player, "metronome_precount", 1);
		int bpm = num(song == null ? null : song.basics(), "bpm", 120);
		bpm = num(target.basics(), "bpm", num(loop == null ? null : loop.basics(), "bpm", bpm));
		r.body("audio/wav", tones(compasses * 240.0 / bpm, 60.0 / bpm, 0.1, 440, 0));
		return countdown(a, r);
	}

	private Reply countdown(Account a, Reply r) {
		if (!a.features.contains("restrictions")) r.header("next-request", String.valueOf(requestWait));
		return r;
	}

	// Stores a copy of a bank under id: deleted children and status dropped, bank references mapped
	private Bank store(Element src, long id, String owner, Map<Long, Long> ids) {
		Bank b = banks.get(id);
		if (b != null && !b.owner.equals(owner)) throw new Fail("not_found", "Bank " + id + " not found");
		Document d = newDocument();
		Element x = (Element) d.importNode(src, true);
		d.appendChild(x);
		x.setAttribute("id", String.valueOf(id));
		x.removeAttribute("status");
		for (Element e : all(x)) {
			if (e.getAttribute("status").equals("3")) e.getParentNode().removeChild(e);
		}
		for (Element e : all(x)) {
			e.removeAttribute("status");
			if (e.hasAttribute("bank")) e.setAttribute("bank", String.valueOf(resolve(ids, e.getAttribute("bank"))));
		}
		if (b == null) {
			b = new Bank();
			b.id = id;
			b.owner = owner;
			banks.put(id, b);
		}
		Element basics = basicsOf(x);
		if (basics != null && basics.getAttribute("reset_sample").equals("1")) b.sample = null;
		if (basics != null) basics.removeAttribute("reset_sample");
		if (basics != null && b.published) basics.setAttribute("public", "1");
		b.xml = x;
		return b;
	}

	// The bank and every bank it uses: device banks, then loops, then the song
	private List<Bank> collect(Bank b) {
		Set<Bank> out = new LinkedHashSet<>();
		collect(b, out);
		List<Bank> list = new ArrayList<>(out);
		list.sort(Comparator.comparingInt(x -> x.device().equals("song") ? 2 : x.device().equals("loop") ? 1 : 0));
		return list;
	}

	private void collect(Bank b, Set<Bank> out) {
		for (Element e : all(b.xml)) {
			Bank c = e.hasAttribute("bank") ? banks.get(Long.parseLong(e.getAttribute("bank"))) : null;
			if (c != null && c != b && !out.contains(c)) collect(c, out);
		}
		out.add(b);
	}

	private String banksXml(List<Bank> list) {
		StringBuilder s = new StringBuilder("<banks>");
		for (Bank b : list) {
			Element x = (Element) b.xml.cloneNode(true);
			Element basics = basicsOf(x);
			if (basics != null && b.sample != null) basics.setAttribute("audio_sample", String.valueOf(b.sampleId));
			if (basics != null && b.device().equals("song") && !basics.hasAttribute("can_change_license")) {
				basics.setAttribute("can_change_license", "1");
			}
			s.append(xml(x));
		}
		return s.append("</banks>").toString();
	}

	private Bank own(Account a, long id) {
		Bank b = banks.get(id);
		if (b == null || !b.owner.equals(a.username)) throw new Fail("not_found", "Bank " + id + " not found");
		return b;
	}

	private Bank song(Account a, Req q, boolean publishing) {
		Bank b = own(a, target(q));
		if (!b.device().equals("song")) throw new Fail("not_found", "Song " + b.id + " not found");
		if (publishing && b.tutorial) throw new Fail("tutorial", "The tutorial song cannot be published");
		return b;
	}

	// The id of <bank device=".." id=".."/> in parameters
	private static long target(Req q) {
		return Long.parseLong(parse(q.f.get("parameters")).getAttribute("id"));
	}

	private static long resolve(Map<Long, Long> ids, String id) {
		long v = Long.parseLong(id);
		return ids.getOrDefault(v, v);
	}

	private String storage(Account a) {
		long bytes = 0;
		for (Bank b : banks.values()) {
			if (b.owner.equals(a.username) && b.sample != null) bytes += b.sample.length;
		}
		return String.format(Locale.US, "%.1f", bytes / 1048576.0);
	}

	// Audio and images

	// A bank on its own: its duration in compasses (4 when it has none) at its bpm
	private static byte[] render(Bank b) {
		int bpm = num(b.basics(), "bpm", 120);
		return tones(num(b.basics(), "duration", 4) * 240.0 / bpm, 60.0 / bpm, 0.1, 440, 0);
	}

	// WAV, PCM 16 bit mono: a decaying tone every `every` s, each `step` semitones above the last
	static byte[] tones(double seconds, double every, double length, double base, double step) {
		int n = Math.max(1, (int) Math.round(seconds * RATE));
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes(ISO_8859_1)).putInt(2 * n);
		for (int i = 0; i < n; i++) {
			double t = (double) i / RATE;
			int k = (int) (t / every);
			double u = t - k * every;
			double v = u < length ? Math.sin(2 * Math.PI * base * Math.pow(2, k * step / 12) * u) * (1 - u / length) : 0;
			b.putShort((short) (v * 12000));
		}
		return b.array();
	}

	// Peaks of the sample bytes, one column each
	static byte[] waveform(byte[] sample, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < w; x++) {
			int peak = 0;
			for (long i = (long) x * sample.length / w; i < (long) (x + 1) * sample.length / w; i++) {
				peak = Math.max(peak, Math.abs(sample[(int) i]));
			}
			int a = Math.max(1, peak * h / 256);
			for (int y = h / 2 - a; y < h / 2 + a; y++) img.setRGB(x, y, 0xff33cc66);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// XML and text helpers

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element parse(String xml) {
		if (xml == null) throw new Fail("bad_request", "Missing parameters");
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new Fail("bad_xml", "Bad XML: " + e.getMessage());
		}
	}

	private static String xml(Node n) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Element> all(Element root) {
		NodeList nl = root.getElementsByTagName("*");
		List<Element> list = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
		return list;
	}

	static Element basicsOf(Element bank) {
		return (Element) bank.getElementsByTagName("basics").item(0);
	}

	private static String name(Bank b) {
		return b.basics() == null ? "" : b.basics().getAttribute("name");
	}

	// An attribute as an int, lenient; def when absent, empty or not a number
	private static int num(Element e, String name, int def) {
		try {
			return e == null || e.getAttribute(name).isEmpty() ? def : (int) Double.parseDouble(e.getAttribute(name));
		} catch (NumberFormatException x) {
			return def;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String quote(String s) {
		return "\"" + esc(s == null ? "" : s) + "\"";
	}

	private static String js(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
}
