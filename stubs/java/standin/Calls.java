/*
 * Stand-in (stubs/): the messaging server's audio and video calls between two users. A call
 * (AskCall) rings the other user if online and free (process_av_event 0; a video call with the
 * size of the frames the caller sends, W x H, the size the app captures at), else the caller hears
 * a refusal (3). The answer goes back to the caller: agreed (1, and to the one who agreed a video
 * call 6, which starts its camera) or refused (3). A StopCall of either end, or the loss of its
 * connection, ends the call for the other (4). While the call is agreed, each end's frames go to
 * the other: audio (PutAudioStream 1) as it came, 16-bit PCM; video (PutVideoStream 1) as the
 * RGB565 frame the other end draws, which frame() makes in place of the library's H.264 decoder.
 * A user's devices besides the connected one are seed lines, listed by GetUserDevices (Transfers).
 */
package standin;

import java.util.HashMap;
import java.util.Map;

public class Calls extends Handler {

	static final int W = 320, H = 240;

	static class Call {
		int caller, callee, media;
		boolean agreed;

		int other(int user) {
			return user == caller ? callee : caller;
		}
	}

	/** each user in a call to the call */
	final Map<Integer, Call> calls = new HashMap<Integer, Call>();
	/** seed lines: device <user> <device id> <device type> */
	final Map<Integer, String> devices = new HashMap<Integer, String>();

	@Override
	protected boolean seed(String[] f) {
		if (!f[0].equals("device"))
			return false;
		int user = Wire.toInt(f[1], 0);
		devices.put(user, devices(user) + Wire.el("Item", "DevID", f[2], "DevType", f[3]));
		return true;
	}

	/** The Items of the user's devices from the seed. */
	String devices(int user) {
		String d = devices.get(user);
		return d == null ? "" : d;
	}

	/**
	 * Stands in for the library's decoder: the RGB565 frame of w x h that the receiving side draws,
	 * holding the bytes of the Annex-B unit after its start code (cut, or filled with black).
	 */
	static byte[] frame(byte[] unit, int length, int w, int h) {
		byte[] f = new byte[w * h * 2];
		// The first 4 bytes skipped are an Annex-B start code; a real H.264 decoder would parse
		// the NAL units and output decoded pixels rather than these bytes copied as they are.
		System.arraycopy(unit, 4, f, 0, Math.max(0, Math.min(length - 4, f.length)));
		return f;
	}

	public Object AskCall(Server.Session s, String[] a) {
		int to = Wire.toInt(a[0], 0), media = Wire.toInt(a[2], 0);
		Server.Session r = srv.online.get(to);
		if (r == null || calls.containsKey(to) || calls.containsKey(s.uid())) {
			s.event(to, media, 3, 0, 0);
			return 0;
		}
		Call c = new Call();
		c.caller = s.uid();
		c.callee = to;
		c.media = media;
		calls.put(c.caller, c);
		calls.put(c.callee, c);
		r.event(c.caller, media, 0, media == 0 ? 0 : W, media == 0 ? 0 : H);
		return 0;
	}

	public Object AgreeCall(Server.Session s, String[] a) {
		Call c = calls.get(s.uid());
		if (c == null || c.callee != s.uid() || c.caller != Wire.toInt(a[0], 0) || c.agreed || !srv.isOnline(c.caller))
			return 1;
		c.agreed = true;
		srv.online.get(c.caller).event(c.callee, c.media, 1, 0, 0);
		if (c.media != 0)
			s.event(c.caller, c.media, 6, 0, 0);
		return 0;
	}

	public Object RefuseCall(Server.Session s, String[] a) {
		end(s.uid(), 3);
		return 0;
	}

	public Object StopCall(Server.Session s, String[] a) {
		end(s.uid(), 4);
		return 0;
	}

	/** Ends the user's call, telling the other end the event. */
	private void end(int user, int event) {
		Call c = calls.remove(user);
		if (c == null)
			return;
		calls.remove(c.other(user));
		Server.Session r = srv.online.get(c.other(user));
		if (r != null)
			r.event(user, c.media, event, 0, 0);
	}

	@Override
	protected void logoff(Server.Session s, Server.User u) {
		synchronized (srv) {
			end(u.id, 4);
		}
	}

	/** The other end's connection while the call is agreed, else null. */
	private Server.Session partner(Server.Session s) {
		Call c = calls.get(s.uid());
		return c != null && c.agreed ? srv.online.get(c.other(s.uid())) : null;
	}

	public Object PutAudioStream(Server.Session s, String[] a) {
		Server.Session r = partner(s);
		if (Wire.toInt(a[0], 0) == 1 && r != null)
			r.stream(0, 1, 0, 0, s.uid(), a[2]);
		return 0;
	}

	public Object PutVideoStream(Server.Session s, String[] a) {
		Server.Session r = partner(s);
		// the 5th number is the rotation the frame is drawn with: 0, as it is
		if (Wire.toInt(a[0], 0) == 1 && r != null)
			r.stream(1, 1, 0, 0, 0, Wire.b64(frame(Wire.unb64(a[2]), Wire.toInt(a[1], 0), W, H)));
		return 0;
	}

	/** The library's own settings for the video it sends: nothing for the server to do. */
	public Object SetVideoType(Server.Session s, String[] a) {
		return 0;
	}

	public Object SetSpsPps(Server.Session s, String[] a) {
		return 0;
	}
}
