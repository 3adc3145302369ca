/*
 * Stand-in (stubs/): the messaging server's searches, faces and business cards. It
 * finds users by number or nickname over the accounts (AskFind, pages of 30), lists the users
 * online (QueryOnline, pages of 10); clusters are found in Clusters. It keeps
 * each user's card (AddUserCard, MdfUserCard, into Roster's cards) and face: an uploaded face
 * file (UploadFace) or a built-in face index (ChangeShow) is answered with 1040 to the user and
 * 2010 to the friends; DownloadFace hands the file back. A request that can't be met is refused with dwCommon (or a result) != 0.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Profiles extends Handler {

	final Map<Integer, byte[]> faces = new ConcurrentHashMap<Integer, byte[]>();

	/** a field of the user's profile (Roster's), or def */
	private String profile(int uid, String field, String def) {
		Map<String, String> p = srv.area(Roster.class).profiles.get(uid);
		return p != null && p.containsKey(field) ? p.get(field) : def;
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, page) * size;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private Collection<Server.User> accounts() {
		return new TreeMap<Integer, Server.User>(srv.users).values();
	}

	private String user(Server.User u) {
		return Wire.el("User", "ID", u.id, "Sex", profile(u.id, "Sex", "1"), "HasAudio", 0, "HasVideo", 0, "ImgIdx", u.face,
				"Member", 0, "State", srv.statusOf(u), "Show", 0, "Rank", 0, "NickName", u.nick, "Address", profile(u.id, "City", ""));
	}

	/** page index, field ("UserID" or "NickName"), value */
	public Object AskFind(Server.Session s, String[] a) {
		List<Server.User> found = new ArrayList<Server.User>();
		if (a[1].equals("UserID")) {
			int id = Wire.toInt(a[2], -1);
			if (id < 0)
				return Server.Reply.sync(1, 0, "");
			if (srv.users.containsKey(id))
				found.add(srv.users.get(id));
		} else if (a[1].equals("NickName")) {
			for (Server.User u : accounts())
				if (u.nick.toLowerCase().contains(a[2].toLowerCase()))
					found.add(u);
		} else {
			return Server.Reply.sync(1, 0, "");
		}
		StringBuilder b = new StringBuilder();
		for (Server.User u : page(found, Wire.toInt(a[0], 0), 30))
			b.append(user(u));
		return Server.Reply.sync(0, 0, Wire.root(b.toString()));
	}

	/** page index; the users friends would see online (not offline, not hidden) */
	public Object QueryOnline(Server.Session s, String[] a) {
		List<Server.User> on = new ArrayList<Server.User>();
		for (Server.User u : accounts())
			if (srv.statusOf(u) != 0 && srv.statusOf(u) != 5)
				on.add(u);
		int p = Wire.toInt(a[0], 0);
		StringBuilder b = new StringBuilder(Wire.text("LastPage", (p + 1) * 10 >= on.size()) + Wire.text("AllCount", on.size()));
		for (Server.User u : page(on, p, 10))
			b.append(user(u));
		return Server.Reply.sync(0, 0, Wire.root(b.toString()));
	}

	/** the card's XML; refused (1) when the user has a card already */
	public Object AddUserCard(Server.Session s, String[] a) {
		if (s.user == null || srv.area(Roster.class).cards.containsKey(s.uid()))
			return 1;
		return card(s, a[0]);
	}

	/** the card's XML; refused (1) when the user has no card */
	public Object MdfUserCard(Server.Session s, String[] a) {
		if (s.user == null || !srv.area(Roster.class).cards.containsKey(s.uid()))
			return 1;
		return card(s, a[0]);
	}

	private int card(Server.Session s, String xml) {
		int at = xml.indexOf("<User");
		if (at < 0)
			return 1;
		// the card as the app's card parser reads it, with the owner's number
		String user = xml.substring(at, xml.indexOf('>', at)).replaceAll("\\s*/?$", "").replaceAll(" UserID=\"[^\"]*\"", "");
		srv.area(Roster.class).cards.put(s.uid(), Wire.root(user.replaceFirst("<User", "<User UserID=\"" + s.uid() + "\"") + "/>"));
		return 0;
	}

	/** local path of the face file, its content; refused when there is no picture */
	public Object UploadFace(Server.Session s, String[] a) {
		Server.User u = s.user;
		byte[] data = a.length > 1 ? Wire.unb64(a[1]) : new byte[0];
		if (u == null || data.length == 0) {
			s.push(1040, s.uid(), s.uid(), 1, "");
			return 1;
		}
		faces.put(u.id, data);
		face(s, u, 255, new File(a[0]).getName());
		return 0;
	}

	/** built-in face index (0 to 20), unused text */
	public Object ChangeShow(Server.Session s, String[] a) {
		Server.User u = s.user;
		int idx = Wire.toInt(a[0], -1);
		if (u == null || idx < 0 || idx > 20) {
			s.push(1040, s.uid(), s.uid(), 1, "");
			return 1;
		}
		faces.remove(u.id);
		face(s, u, idx, "");
		return 0;
	}

	private void face(Server.Session s, Server.User u, int idx, String file) {
		u.face = idx;
		u.faceFile = file;
		String xml = Wire.root(Wire.el("FaceShow", "ImgIdx", idx, "FileName", file));
		s.push(1040, u.id, u.id, 0, xml);
		for (Server.User f : srv.users.values())
			if (f.friends.containsKey(u.id))
				srv.toUser(f.id, 2010, u.id, f.id, 0, xml);
	}

	/** user id, local path whose name is that user's face file */
	public Object DownloadFace(Server.Session s, String[] a) {
		Server.User u = srv.users.get(Wire.toInt(a[0], -1));
		byte[] data = u == null ? null : faces.get(u.id);
		if (data == null || !new File(a[1]).getName().equals(u.faceFile))
			return 1;
		s.file(a[1], data);
		return 0;
	}
}
