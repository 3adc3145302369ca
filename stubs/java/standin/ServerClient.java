/*
 * Stand-in (stubs/): the client side of the messaging-server stand-in's wire (see Wire).
 * The native-library stand-in (ShadowPlatform) talks to the server through it, and tests use it
 * alone to play a second user: call(...) the same native method names the app's library sends,
 * and await(...) what the server pushes.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerClient {

	/** An answer (R), a pushed message (M), an AV event (E) or an AV stream frame (S). */
	public static class Msg {
		public String kind;
		public String[] f;
		public long value;
		public int wMsgID, dwFromID, dwFromDev, dwToID, dwToDev, wSessionID, dwCommon;
		public String xml = "";

		static Msg parse(String[] f) {
			Msg m = new Msg();
			m.kind = f[0];
			m.f = f;
			int i = 1;
			if (m.kind.equals("R")) {
				i = 3;
				m.value = Long.parseLong(f[2]);
			}
			if (m.kind.equals("R") || m.kind.equals("M")) {
				if (f.length > i + 6) {
					m.wMsgID = Wire.toInt(f[i], 0);
					m.dwFromID = Wire.toInt(f[i + 1], 0);
					m.dwFromDev = Wire.toInt(f[i + 2], 0);
					m.dwToID = Wire.toInt(f[i + 3], 0);
					m.dwToDev = Wire.toInt(f[i + 4], 0);
					m.wSessionID = Wire.toInt(f[i + 5], 0);
					m.dwCommon = Wire.toInt(f[i + 6], 0);
				}
				if (f.length > i + 7)
					m.xml = f[i + 7];
			}
			return m;
		}

		public int i(int field) {
			return Wire.toInt(f[field], 0);
		}

		@Override
		public String toString() {
			return Wire.line((Object[]) f);
		}
	}

	public final LinkedBlockingQueue<Msg> pushes;
	private final ConcurrentHashMap<Integer, LinkedBlockingQueue<Msg>> waiting = new ConcurrentHashMap<Integer, LinkedBlockingQueue<Msg>>();
	private final AtomicInteger seq = new AtomicInteger();
	private final List<Msg> held = new ArrayList<Msg>();
	private Socket socket;
	private Writer out;
	private volatile boolean closing;

	public ServerClient() {
		this(new LinkedBlockingQueue<Msg>());
	}

	/** Pushes go to the given queue (the library keeps one queue across its connections). */
	public ServerClient(LinkedBlockingQueue<Msg> pushes) {
		this.pushes = pushes;
	}

	public boolean connect(String host, int port, int timeoutMs) {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Thread t = new Thread(new Runnable() {
				public void run() {
					read(in);
				}
			}, "ServerClient");
			t.setDaemon(true);
			t.start();
			return true;
		} catch (Exception e) {
			socket = null;
			return false;
		}
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed() && !closing;
	}

	private void read(BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = Wire.split(line);
				if (f[0].equals("F")) {
					write(f[1], Wire.unb64(f[2]));
				} else if (f[0].equals("R")) {
					LinkedBlockingQueue<Msg> q = waiting.get(Wire.toInt(f[1], -1));
					if (q != null)
						q.add(Msg.parse(f));
				} else {
					// the server tells why it ends the session (message 0): no second report at EOF
					closing |= f[0].equals("M") && f[1].equals("0");
					pushes.add(Msg.parse(f));
				}
			}
		} catch (Exception e) {
		}
		if (!closing) {
			// the library reports a lost server as message 0 with reason 0
			pushes.add(Msg.parse(new String[] { "M", "0", "0", "0", "0", "0", "0", "0", "" }));
		}
		closing = true;
		for (LinkedBlockingQueue<Msg> q : waiting.values())
			q.add(Msg.parse(new String[] { "R", "-1", "-1" }));
	}

	/** Writes a file the server hands over (a received picture, file, face...). */
	protected void write(String path, byte[] data) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
		}
	}

	private synchronized void sendLine(String line) throws Exception {
		out.write(line);
		out.write('\n');
		out.flush();
	}

	/** Sends a request and waits for its answer; a lost connection answers -1. */
	public Msg call(String method, Object... args) {
		int id = seq.incrementAndGet();
		LinkedBlockingQueue<Msg> q = new LinkedBlockingQueue<Msg>();
		waiting.put(id, q);
		try {
			if (!isConnected())
				return Msg.parse(new String[] { "R", "-1", "-1" });
			Object[] f = new Object[args.length + 2];
			f[0] = id;
			f[1] = method;
			System.arraycopy(args, 0, f, 2, args.length);
			sendLine(Wire.line(f));
			Msg m = q.poll(20, TimeUnit.SECONDS);
			return m != null ? m : Msg.parse(new String[] { "R", "-1", "-1" });
		} catch (Exception e) {
			return Msg.parse(new String[] { "R", "-1", "-1" });
		} finally {
			waiting.remove(id);
		}
	}

	/** Sends a request that has no answer (audio and video frames). */
	public void send(String method, Object... args) {
		Object[] f = new Object[args.length + 2];
		f[0] = "-";
		f[1] = method;
		System.arraycopy(args, 0, f, 2, args.length);
		try {
			if (isConnected())
				sendLine(Wire.line(f));
		} catch (Exception e) {
		}
	}

	public void close() {
		closing = true;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
	}

	/** For tests: the next pushed message with this wMsgID (others are kept for later awaits). */
	public Msg await(int wMsgID) {
		return await("M", wMsgID);
	}

	/** For tests: the next push of this kind (M, E, S) whose first number is `first`. */
	public synchronized Msg await(String kind, int first) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			for (Iterator<Msg> it = held.iterator(); it.hasNext();) {
				Msg m = it.next();
				if (m.kind.equals(kind) && Wire.toInt(m.f[1], 0) == first) {
					it.remove();
					return m;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("no " + kind + " " + first + " arrived; held: " + held);
			try {
				Msg m = pushes.poll(left, TimeUnit.MILLISECONDS);
				if (m != null)
					held.add(m);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
