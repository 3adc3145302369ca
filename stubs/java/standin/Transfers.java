/*
 * Stand-in (stubs/): the messaging server's transfers between two users. Pictures of a message
 * (AskSendPic, then StartSendPic) go to the receiver's picture_recv folder with a type-5 "Finish"
 * (2026, dwCommon -1), at the next login for a user who is not online. A file (AskSendFile) is
 * offered to the receiver's device (2026); once accepted it runs at RATE bytes a tick, both ends
 * told its progress ("Action\r\nPercent\r\nSize\r\nRatio"), and at the end it is written where the
 * receiver asked; either end may stop it, and the receiver may refuse it. A file left with
 * UploadFile waits for its user, who is told at login (572) and fetches it with DownloadFile.
 * Short voice messages (2058, into the receiver's audio folder), short videos (2060, fetched with
 * RecvShortVideo into the video folder) and custom data (2056) go to a user who is online. The user
 * folders are those the library tells (SetUserPath).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Transfers extends Handler {

	static final int TICK = 1000, RATE = 256 * 1024;

	/** A picture, a file, an offline file or a short video (with its second file) between two users. */
	static class Task {
		int id, type, from, to, sent;
		String name, path, name2;
		byte[] data, data2;
		boolean running;
	}

	final Map<Server.Session, String> folders = new HashMap<Server.Session, String>();
	final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
	final List<Task> pictures = new ArrayList<Task>(), left = new ArrayList<Task>(), videos = new ArrayList<Task>();
	private int lastId;
	private Timer timer;

	public Object SetUserPath(Server.Session s, String[] a) {
		folders.put(s, a[0]);
		return 0;
	}

	private Task task(int type, int from, String to, String path, String b64) {
		Task t = new Task();
		t.id = lastId = lastId % 65535 + 1;
		t.type = type;
		t.from = from;
		t.to = Wire.toInt(to, 0);
		t.name = path.substring(path.lastIndexOf('/') + 1);
		t.data = Wire.unb64(b64);
		return t;
	}

	/** Tells one end of a transfer its progress, as coming from the other end. */
	private void tell(Task t, int user, String action) {
		int size = t.data.length, percent = size == 0 ? 100 : (int) (100L * t.sent / size);
		srv.toUser(user, 2026, user == t.to ? t.from : t.to, t.type << 16 | t.id, -1,
				action + "\r\n" + percent + "\r\n" + size + "\r\n" + percent + "%");
	}

	private static String store(Server.Session s) {
		return s.socket.getLocalAddress().getHostAddress();
	}

	public Object AskSendPic(Server.Session s, String[] a) {
		pictures.add(task(5, s.uid(), a[0], a[2], a[3]));
		return 0;
	}

	public Object StartSendPic(Server.Session s, String[] a) {
		for (Task t : pictures)
			if (t.from == s.uid() && t.to == Wire.toInt(a[0], 0))
				t.running = true;
		deliver(Wire.toInt(a[0], 0));
		return 0;
	}

	/** Hands the user the pictures sent to it, if it is online. */
	private void deliver(int user) {
		Server.Session r = srv.online.get(user);
		for (Iterator<Task> it = pictures.iterator(); r != null && it.hasNext();) {
			Task t = it.next();
			if (t.to == user && t.running) {
				if (folders.get(r) != null)
					r.file(folders.get(r) + "/picture_recv/" + t.name, t.data);
				t.sent = t.data.length;
				tell(t, user, "Finish");
				it.remove();
			}
		}
	}

	public Object GetUserDevices(Server.Session s, String[] a) {
		Server.Session p = srv.online.get(Wire.toInt(a[0], 0));
		return Server.Reply.sync(0, Wire.toInt(a[0], 0), Wire.root(p == null ? "" : Wire.el("Item", "DevID", p.dev, "DevType", "Android") + srv.area(Calls.class).devices(p.uid())));
	}

	public Object AskSendFile(Server.Session s, String[] a) {
		Server.Session r = srv.online.get(Wire.toInt(a[0], 0));
		if (r == null)
			return 0;
		Task t = task(0, s.uid(), a[0], a[2], a[3]);
		tasks.put(t.id, t);
		r.push(2026, t.from, s.dev, t.id, 0, Wire.root(Wire.el("File", "FileName", t.name)));
		return t.id;
	}

	public Object AgreeRecvFile(Server.Session s, String[] a) {
		Task t = tasks.get(Wire.toInt(a[2], 0));
		if (t == null || t.to != s.uid()) {
			// withdrawn by the sender meanwhile
			s.push(2026, Wire.toInt(a[0], 0), Wire.toInt(a[2], 0), -1, "Stop\r\n0\r\n0\r\n0%");
			return 0;
		}
		t.path = a[3];
		run(t);
		return 0;
	}

	public Object RefuseRecvFile(Server.Session s, String[] a) {
		Task t = tasks.remove(Wire.toInt(a[2], 0));
		if (t != null)
			tell(t, t.from, "Stop");
		return 0;
	}

	public Object StopFileTask(Server.Session s, String[] a) {
		Task t = tasks.get(Wire.toInt(a[1], 0));
		if (t != null && (t.from == s.uid() || t.to == s.uid())) {
			tasks.remove(t.id);
			tell(t, t.from == s.uid() ? t.to : t.from, "Stop");
		}
		return 0;
	}

	/** Leaves a file for a user (its first argument), who is told now or at login. */
	public Object UploadFile(Server.Session s, String[] a) {
		Task t = task(44, s.uid(), a[0], a[2], a[4]);
		left.add(t);
		report(t);
		return t.id;
	}

	private void report(Task t) {
		Server.Session r = srv.online.get(t.to);
		if (r != null)
			r.push(572, t.from, t.to, 0, Wire.root(Wire.text("Action", "Query") + Wire.el("Mode", "Name", "File")
					+ Wire.el("File", "FileName", t.name, "StoreServer", store(r))));
	}

	public Object DownloadFile(Server.Session s, String[] a) {
		for (Task t : left) {
			if (t.from == Wire.toInt(a[0], 0) && t.to == s.uid() && t.name.equals(a[4])) {
				left.remove(t);
				t.type = Wire.toInt(a[1], 0);
				t.path = a[3];
				tasks.put(t.id, t);
				run(t);
				return t.id;
			}
		}
		return 0;
	}

	private void run(Task t) {
		t.running = true;
		if (timer == null) {
			timer = new Timer("Transfers", true);
			timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, TICK, TICK);
		}
	}

	/** Moves every accepted transfer on; a finished file is written at the receiver's path. */
	private void tick() {
		synchronized (srv) {
			boolean running = false;
			for (Iterator<Task> it = tasks.values().iterator(); it.hasNext();) {
				Task t = it.next();
				if (!t.running)
					continue;
				t.sent = Math.min(t.data.length, t.sent + RATE);
				boolean done = t.sent == t.data.length;
				if (done) {
					Server.Session r = srv.online.get(t.to);
					if (r != null)
						r.file(t.path, t.data);
					it.remove();
				}
				running |= !done;
				tell(t, t.to, done ? "Finish" : "Run");
				if (t.type == 0)
					tell(t, t.from, done ? "Finish" : "Run");
			}
			if (!running) {
				timer.cancel();
				timer = null;
			}
		}
	}

	public Object SendShortAudio(Server.Session s, String[] a) {
		Server.Session r = srv.online.get(Wire.toInt(a[0], 0));
		if (r == null)
			return 0;
		Task t = task(0, s.uid(), a[0], a[2], a[3]);
		String path = t.name;
		if (folders.get(r) != null)
			r.file(path = folders.get(r) + "/audio/" + t.name, t.data);
		r.push(2058, t.from, t.to, 0, Wire.root(Wire.text("File", path)));
		return 0;
	}

	public Object SendShortVideo(Server.Session s, String[] a) {
		Server.Session r = srv.online.get(Wire.toInt(a[0], 0));
		if (r == null)
			return 0;
		Task t = task(0, s.uid(), a[0], a[2], a[4]);
		t.name2 = a[3].substring(a[3].lastIndexOf('/') + 1);
		t.data2 = Wire.unb64(a[5]);
		videos.add(t);
		r.push(2060, t.from, t.to, 0, Wire.root(Wire.text("StoreServer", store(r)) + Wire.text("FileName", t.name)
				+ Wire.text("FaceShow", s.user.nick)));
		return 0;
	}

	public Object RecvShortVideo(Server.Session s, String[] a) {
		for (Task t : videos) {
			if (t.from == Wire.toInt(a[0], 0) && t.to == s.uid() && t.name.equals(a[2])) {
				videos.remove(t);
				if (folders.get(s) != null) {
					s.file(folders.get(s) + "/video/" + t.name, t.data);
					s.file(folders.get(s) + "/video/" + t.name2, t.data2);
				}
				t.sent = t.data.length;
				tell(t, t.to, "Finish");
				return t.id;
			}
		}
		return 0;
	}

	public Object SendCustomData(Server.Session s, String[] a) {
		srv.toUser(Wire.toInt(a[0], 0), 2056, s.uid(), Wire.toInt(a[0], 0), 0, a[1]);
		return 0;
	}

	@Override
	protected void logon(Server.Session s) {
		deliver(s.uid());
		for (Task t : left)
			if (t.to == s.uid())
				report(t);
	}
}
