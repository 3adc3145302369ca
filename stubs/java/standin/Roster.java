/*
 * Stand-in (stubs/): the messaging server's roster. Friend groups (ActionGroup, answered by 1023
 * with dwToID = the group id), friends (DeleteFriend, MoveFriend, answered by 1025), friend
 * requests (AskFriend: 2000 to the target, kept for its next login when it is offline;
 * AgreeFriend: both become friends and the requester gets 2002), memo names (MdfUserMemo), the
 * full profile (InfoPeer, a Register element) and the business card (GetUserCard, a User
 * element). Groups, friendships and memos live in Server.User; profiles and cards here, the
 * cards as the document the app's card parser reads, by user id.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Roster extends Handler {

	static final String[] REGISTER = { "UserID", "RealName", "NickName", "ImgIdx", "BloodType", "Constellation", "Career",
			"ShengXiao", "Age", "Sex", "Money", "Member", "IsPwdProtect", "School", "HomePage", "Brief", "Email", "Address",
			"PostCode", "FixedPhone", "Mobile", "Country", "Province", "City", "PwdProtect", "Birthday", "TagTime" };

	static class Ask {
		int from, to;
		String time, text;
		boolean sent;
	}

	/** the business card of a user: a document with one User element */
	public final Map<Integer, String> cards = new ConcurrentHashMap<Integer, String>();
	/** profile fields (Register attributes) of a user */
	final Map<Integer, Map<String, String>> profiles = new ConcurrentHashMap<Integer, Map<String, String>>();
	/** friend requests not answered yet */
	final List<Ask> asks = new ArrayList<Ask>();

	/** profile <user> <attribute>=<value>...; card <user> <attribute>=<value>... */
	@Override
	protected boolean seed(String[] f) {
		if (!f[0].equals("profile") && !f[0].equals("card"))
			return false;
		int id = Integer.parseInt(f[1]);
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 2; i < f.length; i++)
			m.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
		if (f[0].equals("profile")) {
			profiles.put(id, m);
		} else {
			StringBuilder b = new StringBuilder("<User UserID=\"" + id + "\"");
			for (Map.Entry<String, String> e : m.entrySet())
				b.append(' ').append(e.getKey()).append("=\"").append(Wire.x(e.getValue())).append('"');
			cards.put(id, Wire.root(b.append("/>").toString()));
		}
		return true;
	}

	/** action 0 add, 1 rename, 2 delete; group id; name */
	public Object ActionGroup(Server.Session s, String[] a) {
		int action = Wire.toInt(a[0], -1), id = Wire.toInt(a[1], 0);
		Server.User u = s.user;
		if (action == 2) {
			u.groups.remove(id);
			for (Map.Entry<Integer, Integer> e : u.friends.entrySet())
				if (e.getValue() == id)
					e.setValue(0);
		} else if (action == 0 || action == 1) {
			u.groups.put(id, a[2]);
		} else {
			return 1;
		}
		s.push(1023, u.id, id, 0, Wire.root(Wire.text("Action", action)));
		return 0;
	}

	public Object DeleteFriend(Server.Session s, String[] a) {
		int id = Wire.toInt(a[0], 0);
		s.user.friends.remove(id);
		s.user.memos.remove(id);
		return 0;
	}

	public Object MoveFriend(Server.Session s, String[] a) {
		int id = Wire.toInt(a[0], 0);
		if (!s.user.friends.containsKey(id))
			return 1;
		s.user.friends.put(id, Wire.toInt(a[1], 0));
		s.push(1025, s.uid(), id, 0, Wire.root(Wire.text("Action", 3)));
		return 0;
	}

	public Object AskFriend(Server.Session s, String[] a) {
		int to = Wire.toInt(a[0], 0);
		if (!srv.users.containsKey(to) || to == s.uid())
			return 1;
		Ask k = new Ask();
		k.from = s.uid();
		k.to = to;
		k.time = Server.now();
		k.text = a[1];
		k.sent = srv.toUser(to, 2000, k.from, to, 0, ask(k));
		asks.add(k);
		return 0;
	}

	private String ask(Ask k) {
		return Wire.root(srv.peer(srv.users.get(k.from)) + "<Brief Time=\"" + k.time + "\">" + Wire.x(k.text) + "</Brief>");
	}

	/** requester id, the group the requester goes into */
	public Object AgreeFriend(Server.Session s, String[] a) {
		int from = Wire.toInt(a[0], 0);
		Server.User u = s.user;
		boolean asked = false;
		for (Ask k : asks)
			asked = asked || k.from == from && k.to == u.id;
		if (!asked)
			return 1;
		for (Iterator<Ask> it = asks.iterator(); it.hasNext();) {
			Ask k = it.next();
			if (k.from == from && k.to == u.id || k.from == u.id && k.to == from)
				it.remove();
		}
		Server.User r = srv.users.get(from);
		u.friends.put(from, Wire.toInt(a[1], 0));
		r.friends.put(u.id, 0);
		srv.toUser(from, 2002, u.id, from, 0, Wire.root(srv.peer(u)));
		return 0;
	}

	public Object MdfUserMemo(Server.Session s, String[] a) {
		int id = Wire.toInt(a[0], 0);
		if (!s.user.friends.containsKey(id))
			return 1;
		s.user.memos.put(id, a[1]);
		return 0;
	}

	public Object InfoPeer(Server.Session s, String[] a) {
		int id = Wire.toInt(a[0], 0);
		Server.User u = srv.users.get(id);
		if (u == null)
			return Server.Reply.sync(1, id, "");
		Map<String, String> p = new HashMap<String, String>();
		p.put("UserID", String.valueOf(id));
		p.put("NickName", u.nick);
		p.put("ImgIdx", String.valueOf(u.face));
		p.put("Brief", u.signature);
		p.put("Email", u.email);
		p.put("Mobile", u.mobile);
		if (profiles.containsKey(id))
			p.putAll(profiles.get(id));
		Object[] attrs = new Object[REGISTER.length * 2];
		for (int i = 0; i < REGISTER.length; i++) {
			attrs[2 * i] = REGISTER[i];
			attrs[2 * i + 1] = p.get(REGISTER[i]);
		}
		return Server.Reply.sync(0, id, Wire.root(Wire.el("Register", attrs)));
	}

	public Object GetUserCard(Server.Session s, String[] a) {
		int id = Wire.toInt(a[0], 0);
		String card = cards.get(id);
		// no card: nothing to show (dwToID 0), and no add or modify to tell of (dwFromID 0)
		if (card == null)
			return Server.Reply.sync(1, 0, "");
		Server.Reply r = Server.Reply.sync(0, id, card);
		r.dwFromID = s.uid();
		return r;
	}

	@Override
	protected void logon(Server.Session s) {
		for (Ask k : asks)
			if (k.to == s.uid() && !k.sent)
				k.sent = srv.toUser(k.to, 2000, k.from, k.to, 0, ask(k));
	}
}
