/*
 * Stand-in (stubs/): the messaging server's person-to-person messages. A message goes to the
 * recipient's connection (2008); to a user who is not online it is kept as a leaveword and
 * delivered at the next login (1034), or at once (506) when a leaveword finds the user online.
 * The text carries a "{time}" header, which the app strips.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Messages extends Handler {

	static class Leaveword {
		int from, to;
		String time, text;
	}

	final List<Leaveword> leavewords = new ArrayList<Leaveword>();

	public Object SendMessage(Server.Session s, String[] a) {
		int to = Wire.toInt(a[0], 0);
		String text = "{" + Server.now() + "}" + a[1];
		if (!srv.toUser(to, 2008, s.uid(), to, 0, Wire.root(Wire.text("Msg", text))))
			leave(s.uid(), to, a[1]);
		return 0;
	}

	public Object SendLeaveword(Server.Session s, String[] a) {
		leave(s.uid(), Wire.toInt(a[0], 0), a[1]);
		return 0;
	}

	private void leave(int from, int to, String text) {
		Leaveword l = new Leaveword();
		l.from = from;
		l.to = to;
		l.time = Server.now();
		l.text = text;
		if (srv.users.containsKey(to) && !srv.toUser(to, 506, from, to, 0, xml(l)))
			leavewords.add(l);
	}

	private static String xml(Leaveword l) {
		return "<root><Leaveword UserID=\"" + l.from + "\" Time=\"" + l.time + "\">" + Wire.x("{" + l.time + "}" + l.text) + "</Leaveword></root>";
	}

	@Override
	protected void logon(Server.Session s) {
		for (Iterator<Leaveword> it = leavewords.iterator(); it.hasNext();) {
			Leaveword l = it.next();
			if (l.to == s.uid()) {
				s.push(1034, l.from, l.to, 0, xml(l));
				it.remove();
			}
		}
	}
}
