/*
 * Stand-in (stubs/): the messaging server's chat rooms. The seed's areas and their rooms are
 * listed (3044, 3046); entering a room with a password asks for it (3002, again after a wrong
 * one), then the user is in (3022 from 0: the room's flags and who is on which mic window).
 * Messages (3010) and pictures (3042; the picture itself on RecvChatRoomPic, with a type 39
 * progress) go to the others in the room. Going on the mic takes a free window (3022 to all,
 * 3023 to the asker), leaving it frees the window (3025 to the user, 3024 to the others); what a
 * user on the mic records goes to the others and its video to those who watch it (stream lines,
 * the speaker's id in the 4th place). The room's owner is its admin: ManageChatRoom(area, room,
 * command, status, user or 0 for all) goes out as 3016 and takes effect here (the mic flags, a
 * clear mic, a kick, a word ban told again at the next entry); DestroyChatRoom dissolves the
 * room (3032).
 */
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Rooms extends Handler {

	/** video windows of a room */
	static final int WINDOWS = 4;
	/** how the receiver turns a room's video (VideoFrameView: 1, rotate -90 and mirror the front camera) */
	static final int ROTATE = 1;

	public static class Show {
		int window, width, height;
		final Set<Integer> viewers = new HashSet<Integer>();
	}

	public static class Room {
		int id, area, owner, type;
		String name, password;
		boolean free = true, f2, subscribe;
		/** members in the order they came, to their show when on the mic */
		public final LinkedHashMap<Integer, Show> members = new LinkedHashMap<Integer, Show>();
		final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
		/** word-banned user to the end of the ban (ms) */
		final Map<Integer, Long> banned = new HashMap<Integer, Long>();
	}

	final Map<Integer, String> areas = new LinkedHashMap<Integer, String>();
	public final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	private int task;

	@Override
	protected boolean seed(String[] f) {
		if (f[0].equals("area")) {
			areas.put(Integer.parseInt(f[1]), f[2]);
		} else if (f[0].equals("room")) {
			Room r = new Room();
			r.id = Integer.parseInt(f[1]);
			r.area = Integer.parseInt(f[2]);
			r.owner = Integer.parseInt(f[3]);
			r.type = Integer.parseInt(f[4]);
			r.name = f[5];
			r.password = f.length > 6 ? f[6] : "";
			rooms.put(r.id, r);
		} else {
			return false;
		}
		return true;
	}

	/** The room a request names by its second number (the first is the area). */
	private Room room(String[] a) {
		return rooms.get(Wire.toInt(a[1], 0));
	}

	/** Pushes to the members online, but the one left out. */
	private void tell(Room r, int except, int msgId, int from, int common, String xml) {
		for (int uid : r.members.keySet())
			if (uid != except)
				srv.toUser(uid, msgId, from, r.id, common, xml);
	}

	public Object DownloadChatRoomArea(Server.Session s, String[] a) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<Integer, String> e : areas.entrySet())
			b.append(Wire.el("AreaID", "ID", e.getKey(), "Name", e.getValue()));
		s.push(3044, 0, s.uid(), 0, Wire.root(b.toString()));
		return 0;
	}

	public Object DownloadChatRoomList(Server.Session s, String[] a) {
		StringBuilder b = new StringBuilder();
		for (Room r : rooms.values())
			if (r.area == Wire.toInt(a[0], 0))
				b.append(Wire.el("ChatRoom", "ID", r.id, "AreaID", r.area, "OwnerID", r.owner, "Type", r.type, "Name", r.name));
		s.push(3046, 0, s.uid(), 0, Wire.root(b.toString()));
		return 0;
	}

	public Object EnterChatRoom(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null)
			return 1;
		if (r.password.isEmpty() || r.members.containsKey(s.uid()))
			enter(s, r);
		else
			s.push(3002, 0, r.id, 0, Wire.root(Wire.el("Verify", "Password", 1, "TicketPrice", 0)));
		return 0;
	}

	public Object VerifyChatRoom(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null)
			return 1;
		if (r.password.equals(a[2]))
			enter(s, r);
		else
			s.push(3002, 0, r.id, 0, Wire.root(Wire.el("Verify", "Password", 1, "TicketPrice", 0)));
		return 0;
	}

	private void enter(Server.Session s, Room r) {
		if (!r.members.containsKey(s.uid()))
			r.members.put(s.uid(), null);
		StringBuilder b = new StringBuilder();
		b.append(Wire.text("IsSuper", 0)).append(Wire.text("IsAdmin", r.owner == s.uid() ? 1 : 0));
		b.append(Wire.text("IsFree", r.free ? 1 : 0)).append(Wire.text("F2Speak", r.f2 ? 1 : 0));
		Long ban = r.banned.get(s.uid());
		b.append(Wire.text("IsForbid", ban != null && ban > System.currentTimeMillis() ? 1 : 0)).append(Wire.text("Subscribe", r.subscribe ? 1 : 0));
		b.append(Wire.text("VideoMode", 0)).append(Wire.text("Count", WINDOWS));
		for (Map.Entry<Integer, Show> e : r.members.entrySet())
			if (e.getValue() != null)
				b.append(show(e.getKey(), e.getValue()));
		s.push(3022, 0, r.id, 0, Wire.root(b.toString()));
	}

	private String show(int uid, Show w) {
		return Wire.el("User", "ID", uid, "Show", w.window, "Width", w.width, "Height", w.height,
				"Channel", 1, "Bits", 16, "SampleRate", 8000, "Name", srv.users.get(uid).nick);
	}

	public Object LeaveChatRoom(Server.Session s, String[] a) {
		Room r = room(a);
		if (r != null)
			leave(r, s.uid());
		return 0;
	}

	private void leave(Room r, int uid) {
		offShow(r, uid);
		r.members.remove(uid);
	}

	public Object GetChatRoomUserList(Server.Session s, String[] a) {
		Room r = room(a);
		StringBuilder b = new StringBuilder();
		if (r != null)
			for (Map.Entry<Integer, Show> e : r.members.entrySet()) {
				Server.User u = srv.users.get(e.getKey());
				Map<String, String> p = srv.area(Roster.class).profiles.get(u.id);
				Show w = e.getValue();
				b.append(Wire.el("User", "ID", u.id, "Name", u.nick, "Sex", p != null && p.containsKey("Sex") ? p.get("Sex") : 1,
						"IsAdmin", u.id == r.owner ? 1 : 0, "HasAudio", w != null ? 1 : 0, "HasVideo", w != null && w.width > 0 ? 1 : 0,
						"ImgIdx", u.face, "Member", 0, "State", srv.statusOf(u)));
			}
		return Server.Reply.sync(r == null ? 1 : 0, r == null ? 0 : r.id, Wire.root(b.toString()));
	}

	public Object SendChatRoomMessage(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null || !r.members.containsKey(s.uid()))
			return 1;
		tell(r, s.uid(), 3010, s.uid(), 0, Wire.root("<ChatRoom UserID=\"0\" IsPrivate=\"0\">" + Wire.x(a[2]) + "</ChatRoom>"
				+ Wire.el("From", "ImgIdx", s.user.face, "Name", s.user.nick) + Wire.el("To", "ImgIdx", 0, "Name", "")));
		return 0;
	}

	public Object SendChatRoomPic(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null || !r.members.containsKey(s.uid()))
			return 1;
		String name = a[2].substring(a[2].lastIndexOf('/') + 1);
		r.pictures.put(name, Wire.unb64(a[3]));
		tell(r, s.uid(), 3042, s.uid(), 0, Wire.root(Wire.text("FileName", name)));
		return 0;
	}

	/** Hands the picture to the library, which writes it at the path given, and reports it done. */
	public Object RecvChatRoomPic(Server.Session s, String[] a) {
		Room r = room(a);
		byte[] data = r == null ? null : r.pictures.get(a[2]);
		if (data == null)
			return 1;
		s.file(a[3], data);
		task = task % 0xFFFF + 1;
		s.push(2026, r.id, (39 << 16) | task, -1, "Finish\r\n100\r\n" + data.length + "\r\n100%");
		return 0;
	}

	public Object AskChatRoomOnShow(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null || !r.members.containsKey(s.uid()) || r.type == 3)
			return 1;
		Show w = r.members.get(s.uid());
		if (w == null) {
			boolean[] used = new boolean[WINDOWS];
			for (Show o : r.members.values())
				if (o != null)
					used[o.window] = true;
			w = new Show();
			while (w.window < WINDOWS && used[w.window])
				w.window++;
			if (w.window == WINDOWS) {
				s.push(3023, 0, r.id, 1, "");
				return 0;
			}
		}
		// mode 1 is video (the size the camera captures), 2 audio only
		boolean video = Wire.toInt(a[2], 2) == 1;
		w.width = video ? 320 : 0;
		w.height = video ? 240 : 0;
		r.members.put(s.uid(), w);
		s.push(3023, s.uid(), r.id, 0, "");
		tell(r, 0, 3022, s.uid(), 0, Wire.root(show(s.uid(), w)));
		return 0;
	}

	public Object AskChatRoomOffShow(Server.Session s, String[] a) {
		Room r = room(a);
		if (r != null)
			offShow(r, s.uid());
		return 0;
	}

	private void offShow(Room r, int uid) {
		if (r.members.get(uid) == null)
			return;
		r.members.put(uid, null);
		srv.toUser(uid, 3025, uid, r.id, 0, "");
		tell(r, uid, 3024, uid, 0, "");
	}

	public Object SubscribeChatRoomVideo(Server.Session s, String[] a) {
		Room r = room(a);
		Show w = r == null ? null : r.members.get(Wire.toInt(a[2], 0));
		if (w == null)
			return 1;
		w.viewers.add(s.uid());
		return 0;
	}

	public Object UnSubscribeChatRoomVideo(Server.Session s, String[] a) {
		Room r = room(a);
		Show w = r == null ? null : r.members.get(Wire.toInt(a[2], 0));
		if (w != null)
			w.viewers.remove(s.uid());
		return 0;
	}

	/** The room where the user is on the mic, or null. */
	private Room onMic(int uid) {
		for (Room r : rooms.values())
			if (r.members.get(uid) != null)
				return r;
		return null;
	}

	/** index (3 a chat room), number of samples, base64 of the little-endian PCM */
	public Object PutAudioStream(Server.Session s, String[] a) {
		Room r = Wire.toInt(a[0], 0) == 3 ? onMic(s.uid()) : null;
		if (r != null)
			for (int uid : r.members.keySet()) {
				Server.Session o = srv.online.get(uid);
				if (uid != s.uid() && o != null)
					o.stream(0, 3, 0, s.uid(), 0, a[2]);
			}
		return null;
	}

	/** work mode (3 a chat room), length, base64 of an Annex-B unit (the first length bytes count) */
	public Object PutVideoStream(Server.Session s, String[] a) {
		Room r = Wire.toInt(a[0], 0) == 3 ? onMic(s.uid()) : null;
		Show w = r == null ? null : r.members.get(s.uid());
		if (w == null || w.width == 0)
			return null;
		String frame = Wire.b64(Calls.frame(Wire.unb64(a[2]), Wire.toInt(a[1], 0), w.width, w.height));
		for (int uid : w.viewers) {
			Server.Session o = srv.online.get(uid);
			if (o != null)
				o.stream(1, 3, 0, s.uid(), ROTATE, frame);
		}
		return null;
	}

	/** area, room, command (3016's CmdID), status, the user told or 0 for every member */
	public Object ManageChatRoom(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null || r.owner != s.uid())
			return 1;
		int cmd = Wire.toInt(a[2], 0), status = Wire.toInt(a[3], 0), to = Wire.toInt(a[4], 0);
		String xml = Wire.root(Wire.el("ChatRoom", "CmdID", cmd, "Status", status));
		if (to != 0)
			srv.toUser(to, 3016, s.uid(), r.id, 0, xml);
		else
			tell(r, 0, 3016, s.uid(), 0, xml);
		if (cmd == 19)
			r.free = status > 0;
		else if (cmd == 15)
			r.f2 = status > 0;
		else if (cmd == 33)
			r.subscribe = status > 0;
		else if (cmd == 21)
			r.banned.put(to, System.currentTimeMillis() + status * 60000L);
		else if (cmd == 22)
			leave(r, status);
		else if (cmd == 24)
			for (Map.Entry<Integer, Show> e : r.members.entrySet())
				e.setValue(null);
		return 0;
	}

	public Object DestroyChatRoom(Server.Session s, String[] a) {
		Room r = room(a);
		if (r == null || r.owner != s.uid())
			return 1;
		tell(r, 0, 3032, s.uid(), 0, "");
		rooms.remove(r.id);
		return 0;
	}

	@Override
	protected void logoff(Server.Session s, Server.User u) {
		synchronized (srv) {
			for (Room r : rooms.values())
				if (r.members.containsKey(u.id))
					leave(r, u.id);
		}
	}
}
