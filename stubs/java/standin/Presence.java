/*
 * Stand-in (stubs/): the messaging server's presence and directory. A user's status and signature
 * (ChangeStatus: status index, signature, hide flag) are kept and told to the online friends
 * (2040; a hidden user is told as offline); the bulletins of the
 * seed are pushed after login (500); the enterprise directory goes down a branch at a time
 * (DownloadEnterprise answered by 1014: the branch's sub-branches, then its people).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class Presence extends Handler {

	/** seed lines: bulletin <id> <type> <brief> <url>; branch <id> <parent> <name>; staff <branch> <user> <sex> */
	final List<String[]> bulletins = new ArrayList<String[]>();
	final List<String[]> branches = new ArrayList<String[]>();
	final List<String[]> staff = new ArrayList<String[]>();

	@Override
	protected boolean seed(String[] f) {
		List<String[]> l = f[0].equals("bulletin") ? bulletins : f[0].equals("branch") ? branches : f[0].equals("staff") ? staff : null;
		if (l != null)
			l.add(f);
		return l != null;
	}

	@Override
	protected void logon(Server.Session s) {
		StringBuilder b = new StringBuilder();
		for (String[] f : bulletins)
			b.append(Wire.el("Bulletin", "ID", f[1], "Type", f[2], "Brief", f[3], "URL", f[4]));
		if (b.length() > 0)
			s.push(500, 0, s.uid(), 0, Wire.root(b.toString()));
	}

	/** Sends to the user's online friends. */
	private void tell(Server.User u, int msgId, int common, String xml) {
		for (Server.User f : srv.users.values())
			if (f.friends.containsKey(u.id))
				srv.toUser(f.id, msgId, u.id, f.id, common, xml);
	}

	public Object ChangeStatus(Server.Session s, String[] a) {
		Server.User u = s.user;
		int seen = srv.statusOf(u);
		u.status = Wire.toInt(a[0], u.status);
		u.signature = a[1];
		u.hidden = Boolean.parseBoolean(a[2]);
		int now = srv.statusOf(u);
		// dwCommon 1 when the status friends see changed, 0 for the signature alone
		tell(u, 2040, seen != now ? 1 : 0, Wire.root(Wire.el("Status", "Code", now, "Msg", u.signature)));
		return 0;
	}

	public Object DownloadEnterprise(Server.Session s, String[] a) {
		int id = Wire.toInt(a[0], 0);
		StringBuilder b = new StringBuilder();
		for (String[] f : branches)
			if (Wire.toInt(f[2], 0) == id)
				b.append(Wire.el("Enterprise", "PID", f[2], "ID", f[1], "Name", f[3]));
		s.push(1014, 0, id, 3, Wire.root(b.toString()));
		if (id == 0)
			return 0;
		b.setLength(0);
		for (String[] f : staff) {
			Server.User p = srv.users.get(Wire.toInt(f[2], 0));
			if (Wire.toInt(f[1], 0) == id)
				b.append(Wire.el("Peer", "ID", p.id, "NickName", p.nick, "ImgIdx", p.face, "State", srv.statusOf(p),
						"Sex", f[3], "HasAudio", 0, "HasVideo", 0));
		}
		s.push(1014, 0, id, 5, Wire.root(b.toString()));
		return 0;
	}
}
