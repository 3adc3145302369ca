/*
 * Stand-in (stubs/) for the messaging server behind the app's native library. A standalone
 * program: java standin.Server [port] [seed file], on 127.0.0.1 (default port 10001, seed
 * stubs/seed.txt). Its state is in memory, seeded from the seed file; every answer is computed
 * from the request and that state. The wire is described in Wire; the message numbers, header
 * fields and XML are those the app's parsers read. This class keeps the accounts, friend groups
 * and friendships, the connections and the login; each other area is a Handler.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Server {

	public static class User {
		public int id;
		public String pwd, nick, signature = "", mobile = "", email = "";
		public int face;
		public String faceFile = "";
		/** the status chosen by the user; friends see it while the user is online */
		public int status = 1;
		/** hidden (ChangeStatus' flag): friends see the user offline */
		public boolean hidden;
		public final LinkedHashMap<Integer, String> groups = new LinkedHashMap<Integer, String>();
		/** friend id to the group id the friend is in */
		public final LinkedHashMap<Integer, Integer> friends = new LinkedHashMap<Integer, Integer>();
		public final Map<Integer, String> memos = new ConcurrentHashMap<Integer, String>();
	}

	/** The SyncReturn of a blocking native, or a long result with header fields. */
	public static class Reply {
		public long value;
		public int wMsgID, dwFromID, dwFromDev, dwToID, dwToDev, wSessionID, dwCommon;
		public String xml = "";

		public static Reply sync(int common, int toId, String xml) {
			Reply r = new Reply();
			r.dwCommon = common;
			r.dwToID = toId;
			r.xml = xml;
			return r;
		}
	}

	/** One connection of the app's library (or of a test's ServerClient). */
	public class Session {
		final Socket socket;
		private final Writer out;
		public volatile User user;
		public int dev = 0;

		Session(Socket socket) throws Exception {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		public synchronized void send(Object... fields) {
			try {
				out.write(Wire.line(fields));
				out.write('\n');
				out.flush();
			} catch (Exception e) {
			}
		}

		public void push(int msgId, int from, int to, int common, String xml) {
			push(msgId, from, 0, to, common, xml);
		}

		public void push(int msgId, int from, int fromDev, int to, int common, String xml) {
			send("M", msgId, from, fromDev, to, 0, 0, common, xml);
		}

		public void event(int userId, int mediaType, int event, int value1, int value2) {
			send("E", userId, mediaType, event, value1, value2);
		}

		public void stream(int mediaType, int event, int format, int clusterId, int userId, String b64) {
			send("S", mediaType, event, format, clusterId, userId, b64);
		}

		/** Hands a file to the library, which writes it at that local path. */
		public void file(String path, byte[] data) {
			send("F", path, Wire.b64(data));
		}

		public int uid() {
			return user == null ? 0 : user.id;
		}

		void close() {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	public final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	public final Map<Integer, Session> online = new ConcurrentHashMap<Integer, Session>();
	public final List<Handler> handlers = new ArrayList<Handler>();
	private ServerSocket listener;

	public Server(String seedFile) throws Exception {
		handlers.add(new Messages());
		handlers.add(new Presence());
		handlers.add(new Roster());
		handlers.add(new Profiles());
		handlers.add(new Contacts());
		handlers.add(new Notes());
		handlers.add(new Transfers());
		handlers.add(new Clusters());
		handlers.add(new Rooms());
		handlers.add(new Calls());
		for (Handler h : handlers)
			h.srv = this;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seedFile), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = Wire.split(line);
			if (!seed(f)) {
				boolean taken = false;
				for (Handler h : handlers)
					taken = taken || h.seed(f);
				if (!taken)
					throw new IllegalArgumentException("seed line of no area: " + line);
			}
		}
		in.close();
	}

	private boolean seed(String[] f) {
		if (f[0].equals("user")) {
			User u = new User();
			u.id = Integer.parseInt(f[1]);
			u.pwd = f[2];
			u.nick = f[3];
			u.signature = f[4];
			u.face = Integer.parseInt(f[5]);
			users.put(u.id, u);
		} else if (f[0].equals("group")) {
			users.get(Integer.parseInt(f[1])).groups.put(Integer.parseInt(f[2]), f[3]);
		} else if (f[0].equals("friend")) {
			users.get(Integer.parseInt(f[1])).friends.put(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
		} else {
			return false;
		}
		return true;
	}

	/** Listens on 127.0.0.1; port 0 takes a free port (see port()). */
	public Server listen(int port) throws Exception {
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!listener.isClosed()) {
					try {
						final Socket socket = listener.accept();
						Thread c = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, "Server session");
						c.setDaemon(true);
						c.start();
					} catch (Exception e) {
					}
				}
			}
		}, "Server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void stop() {
		try {
			listener.close();
		} catch (Exception e) {
		}
		for (Session s : online.values())
			s.close();
	}

	private void serve(Socket socket) {
		Session s = null;
		try {
			s = new Session(socket);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = Wire.split(line);
				if (f.length < 2)
					continue;
				String[] args = new String[f.length - 2];
				System.arraycopy(f, 2, args, 0, args.length);
				Object r = dispatch(s, f[1], args);
				if (!f[0].equals("-"))
					answer(s, f[0], r);
			}
		} catch (Exception e) {
		}
		if (s != null) {
			User u = s.user;
			if (u != null && online.get(u.id) == s) {
				online.remove(u.id);
				for (Handler h : handlers)
					h.logoff(s, u);
				presence(u, 504, "");
			}
			s.close();
		}
	}

	/** Every area that serves the method gets the request (the streams are split by index); the first answer counts. */
	private Object dispatch(Session s, String method, String[] args) {
		Object answer = null;
		boolean served = false;
		try {
			for (Object h : all()) {
				for (Method m : h.getClass().getMethods()) {
					if (m.getName().equals(method) && m.getParameterTypes().length == 2) {
						served = true;
						synchronized (this) {
							Object r = m.invoke(h, s, args);
							answer = answer == null ? r : answer;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!served)
			System.err.println("Server: no handler for " + method);
		return answer;
	}

	private List<Object> all() {
		List<Object> l = new ArrayList<Object>();
		l.add(this);
		l.addAll(handlers);
		return l;
	}

	private void answer(Session s, String seq, Object r) {
		Reply p = r instanceof Reply ? (Reply) r : new Reply();
		if (r instanceof Number)
			p.value = ((Number) r).longValue();
		else if (r instanceof Boolean)
			p.value = ((Boolean) r) ? 1 : 0;
		s.send("R", seq, p.value, p.wMsgID, p.dwFromID, p.dwFromDev, p.dwToID, p.dwToDev, p.wSessionID, p.dwCommon, p.xml);
	}

	/** Delivers to the user's connection; false when the user is not online. */
	public boolean toUser(int uid, int msgId, int from, int to, int common, String xml) {
		Session s = online.get(uid);
		if (s == null)
			return false;
		s.push(msgId, from, to, common, xml);
		return true;
	}

	/** The registered handler of an area. */
	public <T extends Handler> T area(Class<T> c) {
		for (Handler h : handlers)
			if (c.isInstance(h))
				return c.cast(h);
		return null;
	}

	public boolean isOnline(int uid) {
		return online.containsKey(uid);
	}

	/** The status friends see: the chosen one while online and not hidden, else offline. */
	public int statusOf(User u) {
		return isOnline(u.id) && !u.hidden ? u.status : 0;
	}

	/** Tells the user's online friends of a logon (502) or a logoff (504). */
	public void presence(User u, int msgId, String xml) {
		for (User f : users.values())
			if (f.friends.containsKey(u.id))
				toUser(f.id, msgId, u.id, f.id, 0, xml);
	}

	public String peer(User u) {
		return Wire.el("Peer", "ID", u.id, "NickName", u.nick, "Signature", u.signature, "ImgIdx", u.face, "State", statusOf(u));
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	/** The account named by a login: by number (mode 0) or by nickname (mode 1). */
	private User account(int userId, String account, int loginDev) {
		if (loginDev == 1) {
			for (User u : users.values())
				if (u.nick.equals(account))
					return u;
			return null;
		}
		User u = users.get(userId);
		return u != null ? u : users.get(Wire.toInt(account, -1));
	}

	/** 0 when the password matches: plain (crypto mode 3) or md5(md5(password)) (mode 0). */
	private int check(User u, String pwd, int cryptoMode) throws Exception {
		if (u == null)
			return 1;
		String want = cryptoMode == 0 ? md5(md5(u.pwd)) : u.pwd;
		return want.equals(pwd) ? 0 : 2;
	}

	private void bind(Session s, User u) {
		Session old = online.get(u.id);
		if (old != null && old != s) {
			// a second login of the account ends the first session
			old.user = null;
			old.push(0, 2, 0, 0, "");
			old.close();
		}
		s.user = u;
	}

	public Object AskRegister(Session s, String[] a) {
		// nickName, mobile, password, ident (e-mail)
		if (a[0].isEmpty() || a[2].isEmpty()) {
			s.push(5001, 0, 0, 3, "");
			return 0;
		}
		User u = new User();
		// the first free number from 100 on
		int id = 100;
		while (users.containsKey(id))
			id++;
		u.id = id;
		u.nick = a[0];
		u.mobile = a[1];
		u.pwd = a[2];
		u.email = a[3];
		users.put(id, u);
		s.push(5001, id, 0, 0, "");
		return 0;
	}

	public Object AskLogin(Session s, String[] a) throws Exception {
		// userId, account text, password, logon mode, crypto mode
		User u = account(Wire.toInt(a[0], -1), a[1], Wire.toInt(a[3], 0));
		int err = check(u, a[2], Wire.toInt(a[4], 3));
		if (err != 0) {
			s.push(5003, 0, 0, err, "");
			return 0;
		}
		bind(s, u);
		s.push(5003, u.id, 0, 0, Wire.root(Wire.el("Result", "NickName", u.nick, "Signature", u.signature, "ImgIdx", u.face, "FaceShow", u.faceFile)));
		return 0;
	}

	/** The login the library keeps from AskLogin (or registration), sent again from the main screen. */
	public Object VerifyLogin(Session s, String[] a) throws Exception {
		User u = account(Wire.toInt(a[0], -1), a[1], Wire.toInt(a[3], 0));
		if (check(u, a[2], Wire.toInt(a[4], 3)) != 0)
			return false;
		bind(s, u);
		// a login starts online, as the app shows it
		u.status = 1;
		u.hidden = false;
		online.put(u.id, s);
		s.push(5007, u.id, 0, 0, "");
		StringBuilder groups = new StringBuilder();
		for (Map.Entry<Integer, String> g : u.groups.entrySet())
			if (g.getKey() != 0)
				groups.append(Wire.el("Group", "ID", g.getKey(), "Name", g.getValue()));
		s.push(1011, u.id, 0, 0, Wire.root(groups.toString()));
		StringBuilder friends = new StringBuilder();
		for (Map.Entry<Integer, Integer> e : u.friends.entrySet()) {
			User f = users.get(e.getKey());
			String memo = u.memos.get(f.id);
			friends.append(Wire.el("Peer", "ID", f.id, "NickName", f.nick, "MemoName", memo == null ? "" : memo,
					"Signature", f.signature, "ImgIdx", f.face, "State", statusOf(f), "GroupID", e.getValue()));
		}
		s.push(1013, u.id, 0, 0, Wire.root(friends.toString()));
		s.push(1013, u.id, 0, 0, "");
		presence(u, 502, Wire.root(peer(u)));
		for (Handler h : handlers)
			h.logon(s);
		return true;
	}

	/** The library's own disconnect (it logs in again from the main screen): no one is told. */
	public Object Disconnect(Session s, String[] a) {
		User u = s.user;
		if (u != null && online.get(u.id) == s)
			online.remove(u.id);
		s.user = null;
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10001;
		String seed = args.length > 1 ? args[1] : "stubs/seed.txt";
		Server srv = new Server(seed).listen(port);
		System.out.println("server stand-in listening on 127.0.0.1:" + srv.port());
		Thread.currentThread().join();
	}
}
