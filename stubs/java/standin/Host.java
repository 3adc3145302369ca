/*
 * Stand-in (stubs/) for the phone: under Robolectric it starts the app the way a phone does and
 * plays its part, no more. It writes the server setting into the app's own preferences (IP and
 * Port of "QiyiccPrefsFile") so that they point at this machine, launches the manifest's launcher
 * activity, builds every activity the app starts (and destroys those it finishes), idles the main
 * looper between steps, answers activities started for a result outside the app (a picked
 * picture or file; its storage is mounted and its media store keeps a scanned file's uri),
 * serves the phone's contacts (PhoneContacts), gives a shown SurfaceView its surface (and takes
 * it back when hidden), has a microphone that records at its rate what it hears (microphone), a
 * ring-tone player and an H.264 encoder (Robolectric's shadows), shows what crashes one of the
 * app's threads, recreates the front activity when turned, and takes typed commands:
 *
 *   type <id> <text>    type into a view           tap <id|text>      tap a view, a list row, a button
 *   long <id|text>      long-press (context menu)  back               press Back
 *   item <id> <n>       tap a list's n-th item     pull <id>          pull a list down (refresh)
 *   pick <path>         answer the pending picker  cancel             cancel the pending picker
 *   wait <ms>           let the app run            screen             print the screen
 *   rotate              turn the phone             quit
 *
 * java standin.Host [ip] [port] reads them from standard input (see README); tests use the
 * same methods.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Host {

	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity starter;
		int requestCode = -1;
	}

	public final Application app;
	public final List<Entry> stack = new ArrayList<Entry>();
	/** intents for activities outside the app (pickers, camera, dialer, viewers), newest last */
	public final List<Intent> external = new ArrayList<Intent>();
	public final List<String> toasts = new ArrayList<String>();
	/** what ended one of the app's threads (on a phone, the app dies of it) */
	public final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	/** the phone's contacts app */
	public final PhoneContacts contacts;
	/** what the microphone hears: the value of every sample it records */
	public volatile short microphone;
	/** samples the microphone has recorded */
	public volatile long recorded;
	/** the SurfaceViews that have their surface */
	private final List<SurfaceView> surfaces = new ArrayList<SurfaceView>();
	private Entry pending;
	private int toastCount;
	private long clock = System.currentTimeMillis();

	public Host(String ip, int port) {
		app = RuntimeEnvironment.getApplication();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		app.getSharedPreferences("QiyiccPrefsFile", 0).edit().putString("IP", ip).putString("Port", String.valueOf(port)).commit();
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(final AudioRecord r) {
				return new ShadowAudioRecord.AudioRecordSource() {
					@Override
					public int readInShortArray(short[] a, int offset, int n, boolean blocking) {
						// Every sample read holds the value of microphone, and the read sleeps as
						// long as those samples last at the recorder's rate, where a real
						// AudioRecord returns what the hardware picked up.
						sleep(n * 1000L / r.getSampleRate());
						Arrays.fill(a, offset, offset + n, microphone);
						recorded += n;
						return n;
					}
				};
			}
		});
		// a ring tone, or any sound, plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource d) {
				// Every data source reports 1000 ms and no preparation delay, whatever it holds; a
				// real MediaPlayer reports the length of the media it was given.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2 + 4, new Encoder()));
	}

	/**
	 * The phone's H.264 encoder, as far as a test can see it: SPS and PPS once configured, then
	 * each picture out as one Annex-B unit that carries the picture as it came.
	 */
	static class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
		static final byte[] START = { 0, 0, 0, 1 };

		public void process(ByteBuffer in, ByteBuffer out) {
			// The output is the start code and then the raw input, uncompressed, where a real
			// H.264 encoder emits compressed slices.
			out.put(START).put(in);
		}

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			// The same csd-0 and csd-1 bytes are set for every format, whatever size or profile
			// the app asks for; a real encoder derives them from its configuration.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x0d }));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 }));
		}
	}

	/** The phone's media store as a camera request needs it (Intent scans a file:// output). */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * Query, insert, update and delete answer nothing here (null or 0), unlike the platform
		 * media store, which answers them from its database.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Launches the manifest's launcher activity, as the phone's launcher does. */
	public Host start() {
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Starts an activity as something outside the app would (a launcher shortcut, another app). */
	public void launch(Intent intent) {
		launch(intent, null, -1);
	}

	private void launch(Intent intent, Activity starter, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (Exception e) {
			throw new IllegalStateException("no activity for " + intent, e);
		}
		// Launch modes and FLAG_ACTIVITY_SINGLE_TOP are not looked at: the matching activity and
		// all above it always go and a new one is built, where Android with single top hands the
		// intent to the existing one's onNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).controller.get().getClass() == cls) {
					while (stack.size() > i)
						remove(stack.get(stack.size() - 1));
					break;
				}
			}
		}
		if (top() != null)
			stack.get(stack.size() - 1).controller.pause().stop();
		Entry e = new Entry();
		e.starter = starter;
		e.requestCode = requestCode;
		e.controller = Robolectric.buildActivity(cls, intent);
		stack.add(e);
		e.controller.setup();
	}

	private void remove(Entry e) {
		boolean wasTop = top() == e.controller.get();
		stack.remove(e);
		Activity a = e.controller.get();
		if (!a.isFinishing())
			a.finish();
		// a closing activity's surfaces go before it is destroyed
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces))
			if (v.getContext() == a && surfaces.remove(v))
				for (SurfaceHolder.Callback c : callbacks(v))
					c.surfaceDestroyed(v.getHolder());
		e.controller.pause().stop().destroy();
		// The starter gets onActivityResult only after the finished activity is destroyed; on a
		// phone the result comes while that activity is only paused, and its onStop and onDestroy
		// follow the starter's resume.
		if (e.starter != null && e.requestCode >= 0 && !e.starter.isDestroyed()) {
			ShadowActivity s = shadowOf(a);
			shadowOf(e.starter).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
		}
		if (wasTop && top() != null)
			stack.get(stack.size() - 1).controller.restart().resume();
	}

	/** Runs what is due on the main looper and follows the activities the app starts and finishes. */
	public void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - clock), java.util.concurrent.TimeUnit.MILLISECONDS);
		clock = now;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Activity starter = top();
			int requestCode = -1;
			if (starter != null) {
				ShadowActivity.IntentForResult r = shadowOf(starter).peekNextStartedActivityForResult();
				if (r != null && r.intent == intent) {
					shadowOf(starter).getNextStartedActivityForResult();
					requestCode = r.requestCode;
				}
			}
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				launch(intent, starter, requestCode);
			} else {
				external.add(intent);
				if (requestCode >= 0) {
					pending = new Entry();
					pending.starter = starter;
					pending.requestCode = requestCode;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		surfaces();
		for (Entry e : new ArrayList<Entry>(stack))
			if (e.controller.get().isFinishing())
				remove(e);
		surfaces();
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toastCount < shown.size(); toastCount++)
			toasts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(shown.get(toastCount)), "text")));
	}

	/** The window manager's part: the front activity's shown SurfaceViews have a surface, no other. */
	private void surfaces() {
		List<SurfaceView> shown = new ArrayList<SurfaceView>();
		if (top() != null && !top().isFinishing())
			surfaceViews(top().getWindow().getDecorView(), shown);
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces))
			if (!shown.contains(v) && surfaces.remove(v))
				for (SurfaceHolder.Callback c : callbacks(v))
					c.surfaceDestroyed(v.getHolder());
		for (SurfaceView v : shown)
			if (!surfaces.contains(v) && surfaces.add(v))
				for (SurfaceHolder.Callback c : callbacks(v)) {
					c.surfaceCreated(v.getHolder());
					// surfaceChanged always reports PixelFormat.OPAQUE and the view's current
					// size, whatever format the holder requested.
					c.surfaceChanged(v.getHolder(), PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
				}
	}

	private static List<SurfaceHolder.Callback> callbacks(SurfaceView v) {
		return new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks());
	}

	private static void surfaceViews(View v, List<SurfaceView> out) {
		if (v instanceof SurfaceView && v.isShown())
			out.add((SurfaceView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				surfaceViews(((ViewGroup) v).getChildAt(i), out);
	}

	/** Lets the app run for ms milliseconds (its timer, its threads, the server's answers). */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs the app until the text shows on the screen or among the toasts (10 s at most). */
	public void waitFor(String text) {
		long end = System.currentTimeMillis() + 10000;
		while (!screen().contains(text)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("\"" + text + "\" did not show; the screen is:\n" + screen());
			step();
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The windows in front first: showing dialogs, newest first, then the top activity. */
	public List<View> windows() {
		List<View> w = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				w.add(dialogs.get(i).getWindow().getDecorView());
		if (top() != null)
			w.add(top().getWindow().getDecorView());
		return w;
	}

	/** A shown view by id name (as in R.java) or by its text. */
	public View find(String target) {
		int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
		for (View w : windows()) {
			View v = id != 0 ? byId(w, id) : null;
			if (v == null)
				v = byText(w, target);
			if (v != null && v.isShown())
				return v;
		}
		throw new AssertionError("no view \"" + target + "\"; the screen is:\n" + screen());
	}

	/** The first shown view with that id (list rows repeat ids). */
	private static View byId(View v, int id) {
		if (!v.isShown())
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byId(((ViewGroup) v).getChildAt(i), id);
				if (r != null)
					return r;
			}
		return null;
	}

	private static View byText(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byText(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** The row of a list that holds the view, or null. */
	private static View row(View v) {
		while (v.getParent() instanceof View) {
			if (v.getParent() instanceof AdapterView)
				return v;
			v = (View) v.getParent();
		}
		return null;
	}

	public void type(String target, String text) {
		((TextView) find(target)).setText(text);
		settle(100);
	}

	public void tap(String target) {
		View v = find(target);
		View row = row(v);
		ClickableSpan[] links = v instanceof TextView && ((TextView) v).getText() instanceof Spanned
				? ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), ClickableSpan.class) : new ClickableSpan[0];
		if (links.length > 0) {
			links[0].onClick(v);
		} else if (row != null && !v.isClickable() && !row.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			v.performClick();
		}
		settle(300);
	}

	/** Taps the item at a position of a list or grid (one with no text to tap, such as an icon). */
	public void tap(String list, int position) {
		AdapterView<?> v = (AdapterView<?>) find(list);
		View item = v.getChildAt(position - v.getFirstVisiblePosition());
		v.performItemClick(item, position, v.getItemIdAtPosition(position));
		settle(300);
	}

	/** Drags a view down by twice its height from its top, as a finger pulls a list to refresh it. */
	public void pull(String target) {
		View v = find(target);
		long t = SystemClock.uptimeMillis();
		int y = 0;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		while ((y += 10) < 2 * v.getHeight())
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		settle(300);
	}

	public void longPress(String target) {
		View v = find(target);
		View row = row(v);
		if (row != null) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
			if (l == null || !l.onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos)))
				list.showContextMenuForChild(row);
		} else {
			v.performLongClick();
		}
		settle(300);
	}

	/** Turns the phone: the front activity is recreated from its saved state. */
	public void rotate() {
		// recreate keeps the configuration and ignores any configChanges the activity declares,
		// unlike a real turn, which changes the orientation.
		stack.get(stack.size() - 1).controller.recreate();
		settle(300);
	}

	public void back() {
		List<View> w = windows();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				dialogs.get(i).dispatchKeyEvent(down);
				dialogs.get(i).dispatchKeyEvent(up);
				settle(300);
				return;
			}
		}
		if (!w.isEmpty()) {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
		settle(300);
	}

	/** Answers the activity started for a result outside the app (picker, camera, crop) with a file. */
	public void pick(String path) throws Exception {
		Intent asked = external.get(external.size() - 1);
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null && out.getPath() != null)
			Files.copy(new File(path).toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The answer is a file uri; a phone's gallery and document pickers answer with a content
		// uri.
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
	}

	public void cancel() {
		answer(Activity.RESULT_CANCELED, null);
	}

	private void answer(int code, Intent data) {
		if (pending == null)
			throw new AssertionError("no picker is waiting");
		Entry p = pending;
		pending = null;
		shadowOf(p.starter).callOnActivityResult(p.requestCode, code, data);
		settle(300);
	}

	/** The current activity, the texts shown (dialogs first) and the newest toasts. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		b.append("activity: ").append(top() == null ? "(none)" : top().getClass().getName()).append('\n');
		for (View w : windows())
			texts(w, b);
		int from = Math.max(0, toasts.size() - 3);
		for (String t : toasts.subList(from, toasts.size()))
			b.append("toast: ").append(t).append('\n');
		for (Throwable t : crashes)
			b.append("crash: ").append(t).append('\n');
		return b.toString();
	}

	private void texts(View v, StringBuilder b) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString();
			if (!t.isEmpty() || v.getId() > 0) {
				String name = v.getId() > 0 ? name(v.getId()) : null;
				b.append("  ").append(name != null ? "[" + name + "] " : "").append(t.replace('\n', ' ')).append('\n');
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the app's activities, its library connections and the phone's contacts. */
	public void close() {
		while (!stack.isEmpty())
			remove(stack.get(stack.size() - 1));
		ShadowPlatform.reset();
		contacts.shutdown();
	}

	/** One typed command; false on quit. */
	public boolean command(String line, PrintStream out) throws Exception {
		String[] w = line.trim().split(" ", 3);
		String c = w[0];
		String a = w.length > 1 ? line.trim().substring(c.length()).trim() : "";
		if (c.isEmpty() || c.startsWith("#"))
			return true;
		if (c.equals("type"))
			type(w[1], w.length > 2 ? w[2] : "");
		else if (c.equals("tap"))
			tap(a);
		else if (c.equals("item"))
			tap(w[1], Integer.parseInt(w[2]));
		else if (c.equals("pull"))
			pull(a);
		else if (c.equals("long"))
			longPress(a);
		else if (c.equals("back"))
			back();
		else if (c.equals("rotate"))
			rotate();
		else if (c.equals("pick"))
			pick(a);
		else if (c.equals("cancel"))
			cancel();
		else if (c.equals("wait"))
			settle(Long.parseLong(a));
		else if (c.equals("screen"))
			out.print(screen());
		else if (c.equals("quit"))
			return false;
		else
			out.println("unknown command: " + c);
		return true;
	}

	/**
	 * The Robolectric run that hosts the app for main(); it runs in Robolectric's class loader, with
	 * native graphics, whose decoder reads a picture file as a phone's does (the legacy one can't).
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Phone {
		@Test
		public void run() throws Exception {
			PrintStream out = new PrintStream(System.out, true, "UTF-8");
			Host host = new Host(System.getProperty("standin.ip"), Integer.parseInt(System.getProperty("standin.port"))).start();
			host.settle(500);
			out.print(host.screen());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				try {
					if (!host.command(line, out))
						break;
				} catch (Throwable t) {
					out.println("error: " + t.getMessage());
				}
			}
			host.close();
		}
	}

	public static void main(String[] args) {
		System.setProperty("standin.ip", args.length > 0 ? args[0] : "127.0.0.1");
		System.setProperty("standin.port", args.length > 1 ? args[1] : "10001");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
	}
}
