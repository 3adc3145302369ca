/*
 * Stand-in (stubs/): the messaging server's clusters (group chats), the one store of clusters.
 * Each cluster has a number, an owner, a name, a description, a type, a bulletin and members
 * (the owner among them); they come from the seed file and from CreateCluster (ModifyCluster
 * changes one of its owner's). A member's list (DownloadCluster) and the members
 * (GetClusterUserList) are answered from it; a join (JoinCluster) makes the user a member and
 * is answered by 4020 with the cluster, as is the creator of a new cluster; ExitCluster ends a
 * membership; FindCluster finds clusters by number or name. A member's message
 * (SendClusterMessage, 4010) and picture (SendClusterPic, 4034; the picture is kept for
 * RecvClusterPic, which hands it back with a type-41 "Finish") go to the other members online;
 * those offline get them after the cluster list of their next login (4036 and 4034). Texts
 * carry a "{time}" header, which the app strips. A request that can't be met is refused with 1.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Clusters extends Handler {

	public static class Cluster {
		public int id, owner, type;
		public String name, description, bulletin = "";
		public final LinkedHashSet<Integer> members = new LinkedHashSet<Integer>();
		final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
	}

	/** a message (4036) or picture (4034) kept for a member who was offline */
	static class Pending {
		int to, from, cluster, msgId;
		String xml;
	}

	public final TreeMap<Integer, Cluster> clusters = new TreeMap<Integer, Cluster>();
	final List<Pending> pending = new ArrayList<Pending>();
	private int lastTask;

	/** cluster <number> <owner> <name> <description> <type> <bulletin> <member>... */
	@Override
	protected boolean seed(String[] f) {
		if (!f[0].equals("cluster"))
			return false;
		Cluster c = new Cluster();
		c.id = Integer.parseInt(f[1]);
		c.owner = Integer.parseInt(f[2]);
		c.name = f[3];
		c.description = f[4];
		c.type = Integer.parseInt(f[5]);
		c.bulletin = f[6];
		c.members.add(c.owner);
		for (int i = 7; i < f.length; i++)
			c.members.add(Integer.parseInt(f[i]));
		clusters.put(c.id, c);
		return true;
	}

	private static String xml(Cluster c) {
		return Wire.el("Cluster", "ID", c.id, "IsVerify", 0, "OwnerID", c.owner, "AreaID", 0, "Type", c.type, "Name", c.name,
				"Bulletin", c.bulletin, "Description", c.description, "FaceShow", "");
	}

	/** the cluster the user is a member of, or null */
	private Cluster of(Server.Session s, String id) {
		Cluster c = clusters.get(Wire.toInt(id, -1));
		return c != null && c.members.contains(s.uid()) ? c : null;
	}

	public Object DownloadCluster(Server.Session s, String[] a) {
		if (s.user == null)
			return Server.Reply.sync(1, 0, "");
		StringBuilder b = new StringBuilder();
		for (Cluster c : clusters.values())
			if (c.members.contains(s.uid()))
				b.append(xml(c));
		final int uid = s.uid();
		// what was kept for the user follows the list, once the app has it
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				synchronized (srv) {
					for (Iterator<Pending> it = pending.iterator(); it.hasNext();) {
						Pending p = it.next();
						if (p.to == uid && srv.toUser(uid, p.msgId, p.from, p.cluster, 0, p.xml))
							it.remove();
					}
				}
			}
		}, "Clusters");
		t.setDaemon(true);
		t.start();
		return Server.Reply.sync(0, 0, Wire.root(b.toString()));
	}

	/** page index, field ("ID" or "Name"), value */
	public Object FindCluster(Server.Session s, String[] a) {
		List<Cluster> found = new ArrayList<Cluster>();
		int id = Wire.toInt(a[2], -1);
		if (a[1].equals("ID") && id < 0 || !a[1].equals("ID") && !a[1].equals("Name"))
			return Server.Reply.sync(1, 0, "");
		for (Cluster c : clusters.values())
			if (a[1].equals("ID") ? c.id == id : c.name.toLowerCase().contains(a[2].toLowerCase()))
				found.add(c);
		int from = Math.max(0, Wire.toInt(a[0], 0)) * 30;
		StringBuilder b = new StringBuilder();
		for (int i = from; i < Math.min(found.size(), from + 30); i++)
			b.append(xml(found.get(i)));
		return Server.Reply.sync(0, 0, Wire.root(b.toString()));
	}

	/** area, cluster, join message, verify flag */
	public Object JoinCluster(Server.Session s, String[] a) {
		Cluster c = clusters.get(Wire.toInt(a[1], -1));
		if (s.user == null || c == null || !c.members.add(s.uid()))
			return 1;
		s.push(4020, c.id, s.uid(), 0, Wire.root(xml(c)));
		return 0;
	}

	/** area, cluster */
	public Object ExitCluster(Server.Session s, String[] a) {
		Cluster c = of(s, a[1]);
		if (c == null)
			return 1;
		c.members.remove(s.uid());
		return 0;
	}

	/** area, cluster */
	public Object GetClusterUserList(Server.Session s, String[] a) {
		Cluster c = clusters.get(Wire.toInt(a[1], -1));
		if (c == null)
			return Server.Reply.sync(1, 0, "");
		StringBuilder b = new StringBuilder();
		for (int id : c.members) {
			Server.User u = srv.users.get(id);
			Map<String, String> p = srv.area(Roster.class).profiles.get(id);
			b.append(Wire.el("User", "ID", id, "Name", u.nick, "Sex", p != null && p.containsKey("Sex") ? p.get("Sex") : "1",
					"IsAdmin", id == c.owner ? 1 : 0, "HasAudio", 0, "HasVideo", 0, "ImgIdx", u.face, "Member", 0, "State", srv.statusOf(u)));
		}
		return Server.Reply.sync(0, c.id, Wire.root(b.toString()));
	}

	/** To each other member: at once when online, else kept for the next login. */
	private void relay(Server.Session s, Cluster c, int msgId, int offlineId, String xml, String offlineXml) {
		for (int to : c.members) {
			if (to == s.uid() || srv.toUser(to, msgId, s.uid(), c.id, 0, xml))
				continue;
			Pending p = new Pending();
			p.to = to;
			p.from = s.uid();
			p.cluster = c.id;
			p.msgId = offlineId;
			p.xml = offlineXml;
			pending.add(p);
		}
	}

	/** cluster, text */
	public Object SendClusterMessage(Server.Session s, String[] a) {
		Cluster c = of(s, a[0]);
		if (c == null)
			return 1;
		String time = Server.now();
		String msg = Wire.root("<ChatRoom UserID=\"0\" IsPrivate=\"0\">" + Wire.x("{" + time + "}" + a[1]) + "</ChatRoom>"
				+ Wire.el("From", "ImgIdx", s.user.face, "Name", s.user.nick));
		relay(s, c, 4010, 4036, msg, "<root><Leaveword Time=\"" + time + "\">" + Wire.x(msg) + "</Leaveword></root>");
		return 0;
	}

	/** cluster, local path, content */
	public Object SendClusterPic(Server.Session s, String[] a) {
		Cluster c = of(s, a[0]);
		byte[] data = a.length > 2 ? Wire.unb64(a[2]) : new byte[0];
		if (c == null || data.length == 0)
			return 1;
		String name = a[1].substring(a[1].lastIndexOf('/') + 1);
		c.pictures.put(name, data);
		String xml = Wire.root(Wire.text("FileName", name));
		relay(s, c, 4034, 4034, xml, xml);
		return 0;
	}

	/** cluster, picture name, local path to write it at */
	public Object RecvClusterPic(Server.Session s, String[] a) {
		Cluster c = of(s, a[0]);
		byte[] data = c == null ? null : c.pictures.get(a[1]);
		if (data == null)
			return 1;
		s.file(a[2], data);
		lastTask = lastTask % 65535 + 1;
		s.push(2026, c.id, 41 << 16 | lastTask, -1, "Finish\r\n100\r\n" + data.length + "\r\n100%");
		return 0;
	}

	private static String attr(String xml, String el, String name) {
		Matcher m = Pattern.compile("<" + el + "\\b[^>]*\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	/** Name, Type, Bulletin, Description of the document's Cluster element into the cluster */
	private static void fill(Cluster c, String xml) {
		c.name = attr(xml, "Cluster", "Name");
		c.type = Wire.toInt(attr(xml, "Cluster", "Type"), 0);
		c.bulletin = String.valueOf(attr(xml, "Cluster", "Bulletin"));
		c.description = String.valueOf(attr(xml, "Cluster", "Description"));
	}

	/** a Cluster element with ID 0 and Admin elements: the user's new cluster, its admins members */
	public Object CreateCluster(Server.Session s, String[] a) {
		if (s.user == null || attr(a[0], "Cluster", "Name") == null || Wire.toInt(attr(a[0], "Cluster", "ID"), -1) != 0)
			return Server.Reply.sync(1, 0, "");
		Cluster c = new Cluster();
		c.id = clusters.isEmpty() ? 1 : clusters.lastKey() + 1;
		c.owner = s.uid();
		fill(c, a[0]);
		c.members.add(c.owner);
		for (Matcher m = Pattern.compile("<Admin\\b[^>]*\\sAdmin=\"(\\d+)\"").matcher(a[0]); m.find();)
			if (srv.users.containsKey(Integer.parseInt(m.group(1))))
				c.members.add(Integer.parseInt(m.group(1)));
		clusters.put(c.id, c);
		for (int id : c.members)
			srv.toUser(id, 4020, c.id, id, 0, Wire.root(xml(c)));
		return Server.Reply.sync(0, c.id, "");
	}

	/** a Cluster element with the ID of one the user owns */
	public Object ModifyCluster(Server.Session s, String[] a) {
		Cluster c = clusters.get(Wire.toInt(attr(a[0], "Cluster", "ID"), -1));
		if (c == null || c.owner != s.uid() || attr(a[0], "Cluster", "Name") == null)
			return Server.Reply.sync(1, 0, "");
		fill(c, a[0]);
		return Server.Reply.sync(0, c.id, "");
	}
}
