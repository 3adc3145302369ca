/*
 * Stand-in (stubs/): one area of the messaging-server stand-in. Server hands a request to the
 * areas by the native method's name: a public method Object <NativeMethod>(Server.Session s,
 * String[] args) of a registered Handler (every area that has it; the first answer counts). It
 * returns null (answer 0), a Number or Boolean (the native's return value), or a Server.Reply
 * (the SyncReturn of a blocking native).
 */
package standin;

public abstract class Handler {

	protected Server srv;

	/** A line of the seed file whose kind this area owns; false if it is not this area's. */
	protected boolean seed(String[] f) {
		return false;
	}

	/** After a user's login is complete (the roster is sent): what this area pushes then. */
	protected void logon(Server.Session s) {
	}

	/** After a user's connection is lost or closed (not a quiet Disconnect). */
	protected void logoff(Server.Session s, Server.User u) {
	}
}
