/*
 * Stand-in (stubs/): the messaging server's cloud contacts. Each user's backup is the
 * "name,number\n" lines the last upload sent; a download answers them in a Msg element, or an
 * error (dwCommon 1) when the user has backed up nothing.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Contacts extends Handler {

	/** user to the "name,number\n" lines of the last backup */
	public final Map<Integer, String> backups = new ConcurrentHashMap<Integer, String>();

	@Override
	protected boolean seed(String[] f) {
		if (!f[0].equals("contact"))
			return false;
		int uid = Integer.parseInt(f[1]);
		String held = backups.get(uid);
		backups.put(uid, (held == null ? "" : held) + f[2] + "," + f[3] + "\n");
		return true;
	}

	public Object UploadContacts(Server.Session s, String[] a) {
		if (s.user == null || a[0].isEmpty())
			return 1;
		backups.put(s.uid(), a[0]);
		return 0;
	}

	public Object DownloadContacts(Server.Session s, String[] a) {
		String held = s.user == null ? null : backups.get(s.uid());
		if (held == null)
			return Server.Reply.sync(1, s.uid(), "");
		return Server.Reply.sync(0, s.uid(), Wire.root(Wire.text("Msg", held)));
	}
}
