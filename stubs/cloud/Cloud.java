package cloud;

import com.renlenix.lhings.utils.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the cloud (a server that commands devices), in process, for the start and the tests: HTTPS on
 * port 443 of api.plugcloud.example and STUN over UDP on port 3478 of www.stun-server.example, the addresses that
 * a hosts file maps them to (127.0.0.1 by default). Its accounts, quota and clock are settings; every answer is computed from
 * the request and its record (devices, online states, descriptors, events, answers to its pushed requests).
 * Pushed requests are built here and handed back as the GCM intent's "STUN_MESSAGE" extra; delivering them is
 * the caller's part.
 */
public final class Cloud {
	public static final int HTTPS_PORT = 443, STUN_PORT = 3478;

	/** An event request the device sent (method 3812); payload null when absent. */
	public record Event(String uuid, String name, String payload) {}

	/** A device's success response to a pushed request (3813 action, 2798 stats), with its 3097 status values. */
	public record Answer(int method, String uuid, Map<String, Object> status) {}

	private final String keystore, password;
	private final Map<String, String> passwords = new ConcurrentHashMap<>(), keys = new ConcurrentHashMap<>();
	private final Map<String, String> devices = new ConcurrentHashMap<>(), descriptors = new ConcurrentHashMap<>();
	private final Map<String, Boolean> online = new ConcurrentHashMap<>();
	private final List<Event> events = new CopyOnWriteArrayList<>();
	private final List<Answer> answers = new CopyOnWriteArrayList<>();
	private final Map<String, String> pushed = new ConcurrentHashMap<>(); // transaction ID (hex) -> device UUID
	private final SecureRandom random = new SecureRandom();
	private volatile int quota = 10;
	private volatile long clockOffset;
	private HttpsServer https;
	private DatagramSocket udp;
	private Thread stunThread;

	/** Serves HTTPS with the PKCS12 keystore at keystore (its store and key password: password). */
	public Cloud(String keystore, String password) {
		this.keystore = keystore;
		this.password = password;
	}

	/** Takes the keystore from the system properties cloud.keystore and cloud.keystore.password. */
	public Cloud() {
		this(System.getProperty("cloud.keystore"), System.getProperty("cloud.keystore.password"));
	}

	public synchronized void start() throws IOException, GeneralSecurityException {
		char[] pw = Objects.requireNonNull(password, "no cloud.keystore.password").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(Objects.requireNonNull(keystore, "no cloud.keystore"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		try {
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(InetAddress.getByName("www.stun-server.example"), STUN_PORT));
			https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.plugcloud.example"), HTTPS_PORT), 0); // SO_REUSEADDR: the JDK's default
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::http);
		https.start();
		stunThread = new Thread(this::stunLoop, "cloud-stun");
		stunThread.setDaemon(true);
		stunThread.start();
	}

	/** Frees both ports, so that another Cloud can start. */
	public synchronized void stop() {
		if (https != null)
			https.stop(0);
		if (udp != null)
			udp.close();
		try {
			if (stunThread != null)
				stunThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		https = null;
		udp = null;
		stunThread = null;
	}

	/** Holds an account; its API key is made here and kept. */
	public void addAccount(String user, String password) {
		passwords.put(user, password);
		keys.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", ""));
	}

	/** The number of devices each account may register (10 unless set). */
	public void setQuota(int devicesPerAccount) {
		quota = devicesPerAccount;
	}

	/** Shifts the server clock by that many seconds (for timestamp errors). */
	public void setClockOffset(long seconds) {
		clockOffset = seconds;
	}

	public String apiKey(String user) {
		return keys.get(user);
	}

	/** Device UUID -> account. */
	public Map<String, String> devices() {
		return devices;
	}

	/** Device UUID -> last online state put. */
	public Map<String, Boolean> online() {
		return online;
	}

	/** Device UUID -> last descriptor posted (the JSON text). */
	public Map<String, String> descriptors() {
		return descriptors;
	}

	public List<Event> events() {
		return events;
	}

	public List<Answer> answers() {
		return answers;
	}

	/**
	 * An action request (3813) for a known device: action name, arguments (null for none) and payload (null for
	 * none). Returns the GCM intent's "STUN_MESSAGE" extra.
	 */
	public String pushAction(String uuid, String action, Map<String, ?> args, String payload) {
		Stun m = push(3813, uuid).put(3090, action.getBytes(StandardCharsets.UTF_8));
		if (args != null)
			m.put(3097, Stun.status(args));
		if (payload != null)
			m.put(3096, payload.getBytes(StandardCharsets.UTF_8));
		return gcm(m);
	}

	/** A stats request (2798) for a known device. Returns the GCM intent's "STUN_MESSAGE" extra. */
	public String pushStats(String uuid) {
		return gcm(push(2798, uuid));
	}

	private Stun push(int method, String uuid) {
		String user = devices.get(uuid);
		if (user == null)
			throw new IllegalArgumentException("unknown device " + uuid);
		byte[] tid = new byte[12];
		random.nextBytes(tid);
		pushed.put(HexFormat.of().formatHex(tid), uuid);
		return new Stun(Stun.REQUEST, method, tid).put(Stun.USERNAME, user.getBytes(StandardCharsets.UTF_8))
				.put(3073, now()).put(3075, bytes(UUID.fromString(uuid)));
	}

	private static String gcm(Stun m) {
		String user = m.text(Stun.USERNAME);
		return "{\"STUN_MESSAGE\":\"" + Base64.getEncoder().encodeToString(m.encode(user)) + "\"}";
	}

	// HTTPS

	private static final Pattern APIKEY = Pattern.compile("/laas/api/v1/account/([^/]+)/apikey"),
			DEVICE = Pattern.compile("/laas/api/v1/devices/([^/]+)/(states/online)?");

	private void http(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] answer = answer(x.getRequestMethod(), x.getRequestURI().getPath(), x.getRequestURI().getRawQuery(),
				x.getRequestHeaders().getFirst("X-Api-Key"), body);
		byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** {status, JSON body} */
	private synchronized String[] answer(String method, String path, String query, String key, String body) {
		Matcher m = APIKEY.matcher(path);
		if (method.equals("GET") && m.matches()) {
			String user = m.group(1), given = null;
			for (String p : query == null ? new String[0] : query.split("&"))
				if (p.startsWith("password="))
					given = URLDecoder.decode(p.substring(9), StandardCharsets.UTF_8);
			if (given == null || !given.equals(passwords.get(user)))
				return error("401", "Wrong username or password");
			return new String[] {"200", "{\"name\":\"apikey\",\"value\":\"" + keys.get(user) + "\"}"};
		}
		m = DEVICE.matcher(path);
		boolean put = method.equals("PUT") && m.matches() && m.group(2) != null;
		if (!put && !(method.equals("POST") && m.matches() && m.group(2) == null))
			return new String[] {"404", "{\"message\":\"no such resource\"}"};
		String uuid = m.group(1).toLowerCase(), user = devices.get(uuid);
		if (user == null)
			return error("404", "Unknown device " + uuid);
		if (key == null || !key.equals(keys.get(user)))
			return error("401", "The API key does not own this device");
		if (!put) {
			descriptors.put(uuid, body);
			return new String[] {"201", "{\"message\":\"created\"}"};
		}
		Matcher v = Pattern.compile("\"value\"\\s*:\\s*(true|false)").matcher(body);
		if (!body.matches("(?s).*\"name\"\\s*:\\s*\"online\".*") || !v.find())
			return error("400", "Expected {\"name\":\"online\",\"value\":true|false}");
		online.put(uuid, Boolean.valueOf(v.group(1)));
		return new String[] {"200", "{\"message\":\"ok\"}"};
	}

	private static String[] error(String status, String message) {
		return new String[] {"457", "{\"responseStatus\":\"" + status + "\",\"message\":\""
				+ message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"};
	}

	// STUN

	private void stunLoop() {
		byte[] buf = new byte[1500];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException closed) {
				return;
			}
			try {
				byte[] out = stun(new Stun(Arrays.copyOf(p.getData(), p.getLength())));
				if (out != null)
					udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (RuntimeException | IOException dropped) {
				// not a well-formed STUN message, or the device has gone: nothing to answer
			}
		}
	}

	/** The bytes to send back, null for none. */
	private synchronized byte[] stun(Stun q) {
		String user = q.text(Stun.USERNAME);
		if (q.cls == Stun.SUCCESS) { // a device's answer to a pushed request
			String uuid = pushed.remove(HexFormat.of().formatHex(q.tid));
			if (uuid != null && (q.method == 3813 || q.method == 2798) && q.integrityOk() && user.equals(devices.get(uuid)))
				answers.add(new Answer(q.method, uuid, Stun.status(q.attrs.get(3097))));
			return null;
		}
		if (q.cls != Stun.REQUEST)
			return null;
		if (user == null || !passwords.containsKey(user) || !q.integrityOk())
			return error(q, 401, "Unauthorized", null);
		byte[] ts = q.attrs.get(3073);
		if (ts == null || ts.length != 4
				|| Math.abs((ByteBuffer.wrap(ts).getInt() & 0xFFFFFFFFL) - clock()) > Constants.LHINGS_TIMESTAMP_MAX_DELAY)
			return error(q, 605, "Invalid timestamp", user);
		byte[] id = q.attrs.get(3075);
		String uuid = id == null || id.length != 16 ? null : uuid(id);
		boolean owned = uuid != null && user.equals(devices.get(uuid));
		Stun r = new Stun(Stun.SUCCESS, q.method, q.tid).put(Stun.USERNAME, q.attrs.get(Stun.USERNAME)).put(3073, now());
		if (q.method == 1) { // binding: 3074 = 2 registers a new device, 1 begins and 0 ends a known one's session
			byte[] flag = q.attrs.get(3074);
			if (flag != null && flag.length == 1 && flag[0] == 2) {
				if (devices.values().stream().filter(user::equals).count() >= quota)
					return error(q, 606, "Device quota exceeded", user);
				uuid = UUID.randomUUID().toString();
				devices.put(uuid, user);
			} else if (!owned)
				return error(q, 401, "Device and account do not match", null);
			else if (flag != null && flag.length == 1 && flag[0] == 0)
				online.put(uuid, false);
			return r.put(3075, bytes(UUID.fromString(uuid))).encode(user);
		}
		if (q.method == 3812) { // event
			if (!owned)
				return error(q, 401, "Device and account do not match", null);
			events.add(new Event(uuid, q.text(3090), q.text(3096)));
			return r.encode(user);
		}
		return error(q, 400, "Unknown method " + q.method, null);
	}

	/** An error response carrying the server time; 4xx ones carry neither username nor integrity. */
	private byte[] error(Stun q, int code, String reason, String user) {
		byte[] text = reason.getBytes(StandardCharsets.UTF_8);
		byte[] value = ByteBuffer.allocate(4 + (text.length + 3) / 4 * 4).putShort((short) 0).put((byte) (code / 100))
				.put((byte) (code % 100)).put(text).array();
		Stun r = new Stun(Stun.ERROR, q.method, q.tid).put(Stun.ERROR_CODE, value).put(3073, now());
		if (code / 100 == 4)
			return r.encode(null);
		return r.put(Stun.USERNAME, user.getBytes(StandardCharsets.UTF_8)).encode(user);
	}

	private long clock() {
		return Instant.now().getEpochSecond() + clockOffset;
	}

	private byte[] now() {
		return ByteBuffer.allocate(4).putInt((int) clock()).array();
	}

	private static byte[] bytes(UUID u) {
		return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
	}

	private static String uuid(byte[] b) {
		ByteBuffer in = ByteBuffer.wrap(b);
		return new UUID(in.getLong(), in.getLong()).toString();
	}
}
