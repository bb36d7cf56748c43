// Stand-in helper for the app's server (test code only): a tiny JSON reader and writer, so that
// the stand-in server needs nothing beyond the JDK.
package com.duowan.huanjuwan.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Objects become LinkedHashMap, arrays ArrayList, numbers Long (or Double), and so on. */
	public static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != text.length()) {
			throw new IllegalArgumentException("trailing text at " + p.i);
		}
		return v;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			do {
				ws();
				String k = string();
				ws();
				expect(':');
				m.put(k, value());
				ws();
			} while (s.charAt(i++) == ',');
			check(s.charAt(i - 1) == '}');
			return m;
		} else if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				ws();
			} while (s.charAt(i++) == ',');
			check(s.charAt(i - 1) == ']');
			return l;
		} else if (c == '"') {
			return string();
		} else if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		} else if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		} else if (s.startsWith("null", i)) {
			i += 4;
			return null;
		}
		int start = i;
		// Looser than JSON requires: any run of sign, digit, dot and exponent characters is taken,
		// and Long.valueOf or Double.valueOf alone decides, so "1e3" gives a Double and "12" a
		// Long.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String num = s.substring(start, i);
		check(num.length() > 0);
		if (num.contains(".") || num.contains("e") || num.contains("E")) {
			return Double.valueOf(num);
		}
		return Long.valueOf(num);
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Besides the quote, backslash and slash, any other escaped character also stands
				// for itself, where strict JSON rejects escapes outside a fixed set.
				default: b.append(c);
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private void expect(char c) {
		check(s.charAt(i++) == c);
	}

	private void check(boolean ok) {
		if (!ok) {
			throw new IllegalArgumentException("bad JSON at " + i);
		}
	}

	/** Writes maps, collections, strings, numbers, booleans and null. */
	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					b.append(',');
				}
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c == '\n') {
				b.append("\\n");
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}

	/** A map from alternating keys and values, in that order. */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}
}
