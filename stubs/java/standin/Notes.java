/*
 * Stand-in (stubs/): the messaging server's cloud notes. Each user has note classes (id, title)
 * and in each class notes (title, body as the app uploads it, time of the last change). Class 0
 * is the app's default class: it always exists and is never listed. A note's title is its key
 * within its class. Every call answers from that state: 0 or the reply document on success, 1
 * (or dwCommon 1) when the class or note is unknown or the title is taken.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Notes extends Handler {

	public static class Note {
		public String body, time;
	}

	public static class NoteClass {
		public String title;
		public final LinkedHashMap<String, Note> notes = new LinkedHashMap<String, Note>();
	}

	private final Map<Integer, LinkedHashMap<Integer, NoteClass>> users = new LinkedHashMap<Integer, LinkedHashMap<Integer, NoteClass>>();

	private LinkedHashMap<Integer, NoteClass> of(int uid) {
		LinkedHashMap<Integer, NoteClass> c = users.get(uid);
		if (c == null) {
			users.put(uid, c = new LinkedHashMap<Integer, NoteClass>());
			c.put(0, new NoteClass());
		}
		return c;
	}

	/** A class of the user, added when title is not null; null if unknown. */
	public synchronized NoteClass noteClass(int uid, int id, String title) {
		if (title != null && !of(uid).containsKey(id)) {
			NoteClass c = new NoteClass();
			c.title = title;
			of(uid).put(id, c);
		}
		return of(uid).get(id);
	}

	/** Keeps a note of the user (a seed line, or another device of the user). */
	public synchronized void note(int uid, int classId, String title, String time, String body) {
		Note n = new Note();
		n.time = time;
		n.body = body;
		noteClass(uid, classId, null).notes.put(title, n);
	}

	@Override
	protected boolean seed(String[] f) {
		if (f[0].equals("noteclass"))
			noteClass(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
		else if (f[0].equals("note"))
			note(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4], f[5]);
		else
			return false;
		return true;
	}

	private NoteClass cls(Server.Session s, String id) {
		return s.user == null ? null : noteClass(s.uid(), Wire.toInt(id, -1), null);
	}

	public synchronized Object UploadNoteClass(Server.Session s, String[] a) {
		if (s.user == null || a[1].isEmpty() || cls(s, a[0]) != null)
			return 1;
		noteClass(s.uid(), Wire.toInt(a[0], -1), a[1]);
		return 0;
	}

	public synchronized Object ModifyNoteClass(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		if (c == null || c.title == null || a[1].isEmpty())
			return 1;
		c.title = a[1];
		return 0;
	}

	public synchronized Object DeleteNoteClass(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		if (c == null || c.title == null)
			return 1;
		of(s.uid()).remove(Wire.toInt(a[0], -1));
		return 0;
	}

	public synchronized Object DownloadNoteClass(Server.Session s, String[] a) {
		StringBuilder b = new StringBuilder();
		if (s.user != null)
			for (Map.Entry<Integer, NoteClass> e : of(s.uid()).entrySet())
				if (e.getKey() != 0)
					b.append("<Name ID=\"").append(e.getKey()).append("\">").append(Wire.x(e.getValue().title)).append("</Name>");
		return Server.Reply.sync(s.user == null ? 1 : 0, s.uid(), Wire.root(b.toString()));
	}

	public synchronized Object DownloadNoteItems(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		StringBuilder b = new StringBuilder();
		if (c != null)
			for (String title : c.notes.keySet())
				b.append(Wire.text("Name", title));
		return Server.Reply.sync(c == null ? 1 : 0, Wire.toInt(a[0], -1), Wire.root(b.toString()));
	}

	public synchronized Object DownloadNoteItem(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		Note n = c == null ? null : c.notes.get(a[1]);
		if (n == null)
			return Server.Reply.sync(1, Wire.toInt(a[0], -1), "");
		return Server.Reply.sync(0, Wire.toInt(a[0], -1), Wire.root(Wire.text("Name", a[1]) + Wire.text("Msg", n.body)));
	}

	public synchronized Object UploadNoteItem(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		if (c == null || a[1].isEmpty() || c.notes.containsKey(a[1]))
			return 1;
		note(s.uid(), Wire.toInt(a[0], -1), a[1], Server.now(), a[2]);
		return 0;
	}

	/** class id, old title, new title ("" keeps it), new body ("" keeps it) */
	public synchronized Object ModifyNoteItem(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		Note n = c == null ? null : c.notes.get(a[1]);
		if (n == null || (!a[2].isEmpty() && c.notes.containsKey(a[2])))
			return 1;
		if (!a[3].isEmpty())
			n.body = a[3];
		n.time = Server.now();
		if (!a[2].isEmpty()) {
			c.notes.remove(a[1]);
			c.notes.put(a[2], n);
		}
		return 0;
	}

	public synchronized Object DeleteNoteItem(Server.Session s, String[] a) {
		NoteClass c = cls(s, a[0]);
		return c != null && c.notes.remove(a[1]) != null ? 0 : 1;
	}

	/** The notes whose title or text holds the keyword: class id, time of the last change, title. */
	public synchronized Object QueryNoteItem(Server.Session s, String[] a) {
		StringBuilder b = new StringBuilder();
		if (s.user != null)
			for (Map.Entry<Integer, NoteClass> e : of(s.uid()).entrySet())
				for (Map.Entry<String, Note> n : e.getValue().notes.entrySet())
					if (n.getKey().contains(a[0]) || n.getValue().body.contains(a[0]))
						b.append("<Item ID=\"").append(e.getKey()).append("\" Time=\"").append(n.getValue().time).append("\">").append(Wire.x(n.getKey())).append("</Item>");
		return Server.Reply.sync(0, 0, Wire.root(b.toString()));
	}
}
