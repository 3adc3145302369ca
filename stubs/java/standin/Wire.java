/*
 * Stand-in (stubs/): the line format between the native-library stand-in (ShadowPlatform),
 * the messaging-server stand-in (Server) and its client (ServerClient). Plain UTF-8 text lines,
 * fields separated by tabs, so that a person with nc can play a user:
 *
 *   request   <seq>\t<NativeMethod>\t<arg>...        seq "-" asks for no answer
 *   answer    R\t<seq>\t<value>\t<wMsgID>\t<dwFromID>\t<dwFromDev>\t<dwToID>\t<dwToDev>\t<wSessionID>\t<dwCommon>\t<xml>
 *   push      M\t<wMsgID>\t<dwFromID>\t<dwFromDev>\t<dwToID>\t<dwToDev>\t<wSessionID>\t<dwCommon>\t<xml>
 *   AV event  E\t<userId>\t<mediaType>\t<event>\t<value1>\t<value2>
 *   AV stream S\t<mediaType>\t<event>\t<format>\t<clusterId>\t<userId>\t<base64 data>
 *   file      F\t<local path>\t<base64 content>      (the library writes a received file)
 *
 * Backslash, tab, CR and LF inside a field are written \\ \t \r \n.
 */
package standin;

import java.util.ArrayList;
import java.util.Base64;

public class Wire {

	public static String esc(Object o) {
		String s = String.valueOf(o);
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '\t': b.append("\\t"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	public static String unesc(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String line(Object... fields) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				b.append('\t');
			b.append(esc(fields[i]));
		}
		return b.toString();
	}

	public static String[] split(String line) {
		ArrayList<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == '\t') {
				out.add(unesc(line.substring(start, i)));
				start = i + 1;
			}
		}
		return out.toArray(new String[0]);
	}

	public static String b64(byte[] data) {
		return data == null ? "" : Base64.getEncoder().encodeToString(data);
	}

	public static byte[] unb64(String s) {
		return Base64.getDecoder().decode(s);
	}

	/** XML text and attribute escaping for the documents the app parses. */
	public static String x(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One empty element: el("Peer", "ID", 200, "NickName", "bob") gives <Peer ID="200" NickName="bob"/>. */
	public static String el(String name, Object... attrs) {
		StringBuilder b = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			b.append(' ').append(attrs[i]).append("=\"").append(x(attrs[i + 1] == null ? "" : attrs[i + 1])).append('"');
		return b.append("/>").toString();
	}

	/** One element with text: text("Msg", "a & b") gives <Msg>a &amp; b</Msg>. */
	public static String text(String name, Object text) {
		return "<" + name + ">" + x(text) + "</" + name + ">";
	}

	public static String root(String inner) {
		return "<root>" + inner + "</root>";
	}

	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
