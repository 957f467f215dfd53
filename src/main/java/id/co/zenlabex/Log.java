/*
 * Turns broker message trees (MbElement) and strings into structured log events sent through SLF4J
 * with logstash arguments and markers, and can also append plain lines to a text file. A caller's
 * type string is normalized and split at its last dot. The prefix picks a logger under "zenlabex",
 * the last segment becomes the logType field, and the raw type goes into node. Element trees
 * become JSON through copyChilds, copy and addEntry, which recurse over children and fold repeated
 * names into arrays; getLog then wraps that JSON as a raw "data" marker. The NodeType methods
 * precompute the logger name and logType into in-out arrays for the matching Node methods, while
 * host info, the Gson instances and the file writer are set once in the static initializer.
 */
package id.co.zenlabex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ibm.broker.config.common.Base64;
import com.ibm.broker.plugin.MbDate;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbTime;
import com.ibm.broker.plugin.MbTimestamp;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.logstash.logback.argument.StructuredArguments;
import net.logstash.logback.marker.LogstashMarker;
import net.logstash.logback.marker.RawJsonAppendingMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

public abstract class Log {

	/**
	 * Shared fallback logger for types with no dot after the first character; log and the Char
	 * methods use it, but the NodeType methods never do.
	 */
	static Logger slog = LoggerFactory.getLogger("zenlabex");
	public static String hostname;
	public static String hostip;
	/**
	 * True when the ENV variable is "dev" or "development", compared ignoring case.
	 */
	public static boolean isDev;
	/**
	 * With LOGGER=pretty both fields hold the same pretty-printing instance; otherwise gson is
	 * compact and gsonPretty is pretty-printed.
	 */
	public static Gson gson;
	public static Gson gsonPretty;
	private static final Map<String, String> CLIENTS = new HashMap<>();
	private static final String LOG_FILE = "/home/appuser/logfile.log";
	/**
	 * Stays null when the file cannot be opened, which turns logtext into a no-op.
	 */
	private static BufferedWriter writer;

	static {
		// Each lookup falls back to "unknown" on its own, so the hostname can resolve while the IP
		// does not.
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostname = "unknown";
		}
		try {
			hostip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			hostip = "unknown";
		}
		String env = System.getenv("ENV");
		isDev = "dev".equalsIgnoreCase(env) || "development".equalsIgnoreCase(env);
		if ("pretty".equalsIgnoreCase(System.getenv("LOGGER"))) {
			gson = gsonPretty = new GsonBuilder().setPrettyPrinting().create();
		} else {
			gson = new GsonBuilder().create();
			gsonPretty = new GsonBuilder().setPrettyPrinting().create();
		}
		// The file is opened once, in append mode, and kept open for the life of the class.
		try {
			writer = new BufferedWriter(new FileWriter(LOG_FILE, true)); // 'true' untuk append
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the class name of the element's value; a null value throws inside the try, so it
	 * also yields null.
	 */
	public static String getJavaType(MbElement value) {
		try {
			return value.getValue().getClass().getName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each message gets a newline and is flushed at once, so lines reach the file without closing
	 * the writer; write errors are ignored.
	 */
	public static void logtext(String message) {
		if (writer == null) {
			return;
		}
	    try {
			writer.write(message);
			writer.newLine(); // Menambahkan baris baru
			writer.flush(); // Memastikan buffer ditulis ke file
		} catch (IOException e) {
		}
	}

	public static String getHostname() {
		return Log.hostname;
	}

	/**
	 * Log MbElement pada level debug.
	 *
	 * @param type
	 *            klasifikasi log. Jangan guna spaces ato huruf - dan huruf besar.
	 *            Bisa guna (..) di belakang untuk kasi info tambahan.
	 * @param msg
	 *            message untuk didisplay, saga PID atau info lain. Pakai format {}
	 *            untuk kasi param dan format tambahan
	 * @param value
	 *            value untuk debugging.
	 */
	public static void logDebugRef(String type, String msg, MbElement value) {
		Log.log(Level.DEBUG, type, msg, value, false);
	}

	public static void logInfoRef(String type, String msg, MbElement value) {
		Log.log(Level.INFO, type, msg, value, false);
	}

	public static void logWarnRef(String type, String msg, MbElement value) {
		Log.log(Level.WARN, type, msg, value, false);
	}

	public static void logErrorRef(String type, String msg, MbElement value) {
		Log.log(Level.ERROR, type, msg, value, false);
	}

	public static void logDebugJSON(String type, String msg, String value) {
		Log.log(Level.DEBUG, type, msg, value, true);
	}

	public static void logInfoJSON(String type, String msg, String value) {
		Log.log(Level.INFO, type, msg, value, true);
	}

	public static void logWarnJSON(String type, String msg, String value) {
		Log.log(Level.WARN, type, msg, value, true);
	}

	public static void logErrorJSON(String type, String msg, String value) {
		Log.log(Level.ERROR, type, msg, value, true);
	}

	/**
	 * Only the value fills "{}"; logType and node have no placeholder, so they are not in the
	 * message text. Example: type "Order.Check" logs through "zenlabex.order" with logType "check"
	 * and node "Order.Check".
	 */
	public static void logDebugChar(String type, String value) {
		String ctype = Log.normalize(type);
		int ix = ctype.lastIndexOf(".");
		Logger log;
		String ltype;
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = Log.slog;
			ltype = ctype;
		}
		if (log.isDebugEnabled()) {
			log.debug("{}", value, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type));
		}
	}

	public static void logInfoChar(String type, String value) {
		String ctype = Log.normalize(type);
		int ix = ctype.lastIndexOf(".");
		Logger log;
		String ltype;
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = Log.slog;
			ltype = ctype;
		}
		if (log.isInfoEnabled()) {
			log.info("{}", value, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type));
		}
	}

	public static void logWarnChar(String type, String value) {
		String ctype = Log.normalize(type);
		int ix = ctype.lastIndexOf(".");
		Logger log;
		String ltype;
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = Log.slog;
			ltype = ctype;
		}
		if (log.isWarnEnabled()) {
			log.warn("{}", value, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type));
		}
	}

	public static void logErrorChar(String type, String value) {
		String ctype = Log.normalize(type);
		int ix = ctype.lastIndexOf(".");
		Logger log;
		String ltype;
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = Log.slog;
			ltype = ctype;
		}
		if (log.isErrorEnabled()) {
			log.error("{}", value, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type));
		}
	}

	/**
	 * In-out arrays. type[0] is replaced by the full logger name and ltype[0] by the last segment,
	 * which is the form the logXxxNode methods take. Unlike log(), a type with no dot maps to
	 * "zenlabex.<type>" rather than the root "zenlabex" logger.
	 */
	public static Boolean logDebugNodeType(String[] type, String[] ltype) {
		String ctype = Log.normalize(type[0]);
		int ix = ctype.lastIndexOf(".");
		// For example "a.b.c" gives type[0]="zenlabex.a.b" and ltype[0]="c", while "orders" gives
		// "zenlabex.orders" and "orders".
		if (ix > 0) {
			type[0] = "zenlabex." + ctype.substring(0, ix);
			ltype[0] = ctype.substring(ix + 1);
		} else {
			type[0] = "zenlabex." + ctype;
			ltype[0] = ctype;
		}
		Logger log = LoggerFactory.getLogger(type[0]);
		return log.isDebugEnabled();
	}

	public static Boolean logInfoNodeType(String[] type, String[] ltype) {
		String ctype = Log.normalize(type[0]);
		int ix = ctype.lastIndexOf(".");
		if (ix > 0) {
			type[0] = "zenlabex." + ctype.substring(0, ix);
			ltype[0] = ctype.substring(ix + 1);
		} else {
			type[0] = "zenlabex." + ctype;
			ltype[0] = ctype;
		}
		Logger log = LoggerFactory.getLogger(type[0]);
		return log.isInfoEnabled();
	}

	public static Boolean logWarnNodeType(String[] type, String[] ltype) {
		String ctype = Log.normalize(type[0]);
		int ix = ctype.lastIndexOf(".");
		if (ix > 0) {
			type[0] = "zenlabex." + ctype.substring(0, ix);
			ltype[0] = ctype.substring(ix + 1);
		} else {
			type[0] = "zenlabex." + ctype;
			ltype[0] = ctype;
		}
		Logger log = LoggerFactory.getLogger(type[0]);
		return log.isWarnEnabled();
	}

	public static Boolean logErrorNodeType(String[] type, String[] ltype) {
		String ctype = Log.normalize(type[0]);
		int ix = ctype.lastIndexOf(".");
		if (ix > 0) {
			type[0] = "zenlabex." + ctype.substring(0, ix);
			ltype[0] = ctype.substring(ix + 1);
		} else {
			type[0] = "zenlabex." + ctype;
			ltype[0] = ctype;
		}
		Logger log = LoggerFactory.getLogger(type[0]);
		return log.isErrorEnabled();
	}

	/**
	 * brokerLabel goes into the thread's MDC under "in-is" and is not removed here, so it stays on
	 * later events from this thread until overwritten. type must already be a full logger name,
	 * such as the one written into type[0] by logDebugNodeType. value is appended unparsed as raw
	 * JSON under "data", and "{}" is filled by the logType value. Unlike the Char methods, these
	 * do no level check before calling the logger.
	 */
	public static void logDebugNode(String brokerLabel, String node, String type, String ltype, String value) {
		MDC.put("in-is", brokerLabel);
		Logger log = LoggerFactory.getLogger(type);
		log.debug("{}", StructuredArguments.v("logType", ltype), StructuredArguments.v("node", node),
				new RawJsonAppendingMarker("data", value));
	}

	public static void logInfoNode(String brokerLabel, String node, String type, String ltype, String value) {
		MDC.put("in-is", brokerLabel);
		Logger log = LoggerFactory.getLogger(type);
		log.info("{}", StructuredArguments.v("logType", ltype), StructuredArguments.v("node", node),
				new RawJsonAppendingMarker("data", value));
	}

	public static void logWarnNode(String brokerLabel, String node, String type, String ltype, String value) {
		MDC.put("in-is", brokerLabel);
		Logger log = LoggerFactory.getLogger(type);
		log.warn("{}", StructuredArguments.v("logType", ltype), StructuredArguments.v("node", node), new RawJsonAppendingMarker("data", value));
	}

	public static void logErrorNode(String brokerLabel, String node, String type, String ltype, String value) {
		MDC.put("in-is", brokerLabel);
		Logger log = LoggerFactory.getLogger(type);
		log.error("{}", StructuredArguments.v("logType", ltype), StructuredArguments.v("node", node), new RawJsonAppendingMarker("data", value));
	}

	/**
	 * Builds the "data" marker. An element and its following siblings become object fields, and a
	 * string with parsed=true is parsed as JSON, falling back to a plain string if parsing fails.
	 * Other values are stored under "value". Any exception is logged to slog, and null is returned
	 * instead of a marker.
	 */
	private static LogstashMarker getLog(Object value, boolean parsed) {
		JsonObject json = new JsonObject();
		RawJsonAppendingMarker marker;
		try {
			if (value instanceof MbElement) {
				Log.copyChilds(json, (MbElement) value);
			} else if (value instanceof String) {
				if (parsed) {
					try {
						json.add("value", JsonParser.parseString((String) value));
					} catch (Exception e) {
						json.addProperty("value", (String) value);
					}
				} else {
					json.addProperty("value", (String) value);
				}
			} else if (value instanceof Long) {
				json.addProperty("value", (Long) value);
			} else if (value instanceof Double) {
				json.addProperty("value", (Double) value);
			} else if (value instanceof String) {
				json.addProperty("value", (String) value);
			} else if (value != null) {
				json.addProperty("value", value.toString());
			} else {
				json.addProperty("value", (String) null);
			}
			// In pretty mode each line break is followed by two spaces, so the multi-line JSON
			// sits indented under the surrounding log output.
			if ("pretty".equalsIgnoreCase(System.getenv("LOGGER"))) {
				marker = new RawJsonAppendingMarker("data", gson.toJson(json).replaceAll("(\\r\\n|\\r|\\n)", "\n  "));
			} else {
				marker = new RawJsonAppendingMarker("data", gson.toJson(json));
			}
		} catch (Exception ex) {
			slog.warn(ex.getMessage(), ex);
			marker = null;
		}
		return marker;
	}

	/**
	 * Shared by the Ref and JSON wrappers. Any level other than INFO, WARN or ERROR, TRACE
	 * included, is logged as DEBUG.
	 */
	public static void log(Level level, String type, String msg, Object value, boolean parsed) {
		String ctype = Log.normalize(type);
		// The part before the last dot picks the logger "zenlabex.<prefix>" and the part after it
		// becomes logType. With no dot, or a dot only at position 0, the shared "zenlabex" logger
		// is used.
		int ix = ctype.lastIndexOf(".");
		Logger log;
		String ltype;
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = Log.slog;
			ltype = ctype;
		}
		// The enabled check comes before getLog, so the JSON conversion is skipped entirely when
		// the level is off.
		if (level == Level.INFO) {
			if (log.isInfoEnabled()) {
				// Placeholders in msg are filled in order by the logType value and then the node
				// value.
				log.info(msg, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type),
						getLog(value, parsed));
			}
		} else if (level == Level.WARN) {
			if (log.isWarnEnabled()) {
				log.warn(msg, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type),
						getLog(value, parsed));
			}
		} else if (level == Level.ERROR) {
			if (log.isErrorEnabled()) {
				log.error(msg, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type),
						getLog(value, parsed));
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(msg, StructuredArguments.v("logType", ltype), StructuredArguments.v("node", type),
						getLog(value, parsed));
			}
		}
	}

	/**
	 * Copies e and every sibling after it into obj, not only e's children, so callers pass the
	 * first element of a level; obj is returned for chaining.
	 */
	public static JsonObject copyChilds(JsonObject obj, MbElement e) throws MbException {
		while (e != null) {
			Log.copy(obj, e);
			e = e.getNextSibling();
		}
		return obj;
	}

	/**
	 * Formats are built on each call, so no SimpleDateFormat is shared between threads. Only the
	 * timestamp format is set to UTC with a literal Z; dates and times use the JVM default zone.
	 */
	public static void addEntry(JsonObject obj, String en, Object v) {
		DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		
		// A name seen once stays a single value, and a second occurrence turns it into an array.
		// Example: adding "id"=1 then "id"=2 gives {"id":[1,2]}, and a third "id"=3 makes [1,2,3].
		JsonElement ov = obj.get(en);
		if (ov == null) {
			if (v instanceof Number) {
				obj.addProperty(en, (Number) v);
			} else if (v instanceof String) {
				obj.addProperty(en, (String) v);
			} else if (v instanceof MbTimestamp) {
				obj.addProperty(en, timestampFormat.format(((MbTimestamp) v).getTime()));
			} else if (v instanceof MbDate) {
				obj.addProperty(en, dateFormat.format(((MbDate) v).getTime()));
			} else if (v instanceof MbTime) {
				obj.addProperty(en, timeFormat.format(((MbTime) v).getTime()));
			} else if (v instanceof byte[]) {
				byte[] arr = (byte[]) v;
				boolean text = true;
				for (int i = arr.length - 1; text && i >= 0; i--) {
					byte ch = arr[i];
					if (ch < ' ' || ch >= 128) {
						text = false;
					}
				}
				if (text) {
					obj.addProperty(en, new String(arr));
				} else {
					obj.addProperty(en, Base64.encode(arr));
				}
			} else if (v != null) {
				obj.addProperty(en, v.toString());
			} else {
				obj.add(en, JsonNull.INSTANCE);
			}
		} else {
			// If the existing value is not yet an array, it becomes the array's first element and
			// the array replaces it in obj.
			JsonArray ja;
			if (ov.isJsonArray()) {
				ja = (JsonArray) ov;
			} else {
				ja = new JsonArray();
				ja.add(ov);
				obj.add(en, ja);
			}
			if (v instanceof Number) {
				ja.add(new JsonPrimitive((Number) v));
			} else if (v instanceof String) {
				ja.add(new JsonPrimitive((String) v));
			} else if (v instanceof MbTimestamp) {
				ja.add(new JsonPrimitive(timestampFormat.format(((MbTimestamp) v).getTime())));
			} else if (v instanceof MbDate) {
				ja.add(new JsonPrimitive(dateFormat.format(((MbDate) v).getTime())));
			} else if (v instanceof MbTime) {
				ja.add(new JsonPrimitive(timeFormat.format(((MbTime) v).getTime())));
			} else if (v instanceof byte[]) {
				byte[] arr = (byte[]) v;
				boolean text = true;
				for (int i = arr.length - 1; text && i >= 0; i--) {
					byte ch = arr[i];
					if (ch < ' ' || ch >= 128) {
						text = false;
					}
				}
				if (text) {
					ja.add(new JsonPrimitive(new String(arr)));
				} else {
					ja.add(new JsonPrimitive(Base64.encode(arr)));
				}
			} else if (v != null) {
				ja.add(new JsonPrimitive(v.toString()));
			} else {
				ja.add(JsonNull.INSTANCE);
			}
		}
	}

	/**
	 * Converts one element. A leaf with no child goes through addEntry with its value, while an
	 * element with children becomes a nested object filled recursively. The field name is
	 * "namespace:name" when the namespace is non-empty, else the plain name.
	 */
	public static JsonObject copy(JsonObject obj, MbElement e) throws MbException {
		if (e == null) {
			return null;
		}
		MbElement c = e.getFirstChild();
		String ens = e.getNamespace();
		String en = ens != null && ens.length() > 0 ? ens + ":" + e.getName() : e.getName();
		if (c == null) {
			Log.addEntry(obj, en, e.getValue());
		} else {
			JsonObject co;
			// Repeated names become arrays of objects, as addEntry does for leaves; two "line"
			// elements give {"line":[{...},{...}]}.
			JsonElement ov = obj.get(en);
			if (ov == null) {
				co = new JsonObject();
				obj.add(en, co);
			} else {
				if (ov.isJsonArray()) {
					co = new JsonObject();
					((JsonArray) ov).add(co);
				} else {
					co = new JsonObject();
					JsonArray ja = new JsonArray();
					obj.add(en, ja);
					ja.add(ov);
					ja.add(co);
				}
			}
			// Runs at least once, since c is non-null in this branch, and recurses into each child
			// in document order.
			do {
				Log.copy(co, c);
				try {
					c = c.getNextSibling();
				} catch (Exception ex) {
					slog.warn(ex.getMessage(), ex);
					// The cursor cannot move on, so the remaining siblings are not copied.
					c = null;
				}
			} while (c != null);
		}
		return obj;
	}

	/**
	 * Characters below space, such as tabs and newlines, are dropped. Characters from 128 up
	 * become a backslash-u escape with four zero-padded lowercase hex digits; 'é' (0xE9) gives
	 * "0000e9", trimmed to "00e9".
	 */
	public static String escape(String v) {
		StringBuffer b = new StringBuffer();
		for (char ch : v.toCharArray()) {
			if (ch >= ' ') {
				if (ch >= 128) {
					b.append("\\u");
					String str = "0000" + Integer.toHexString(ch);
					b.append(str.substring(str.length() - 4));
				} else {
					b.append(ch);
				}
			}
		}
		return b.toString();
	}

	/**
	 * Reverses escape with a state machine: 0 is plain text, 10 follows a backslash, and 100 to
	 * 103 read four hex digits into code. Example: backslash-u "00e9" reads 0, 0, e, 9 into code
	 * 233 and appends 'é'. A backslash before anything but u is kept with that character, a
	 * trailing lone backslash or incomplete escape is dropped, and a non-hex digit counts as zero.
	 */
	public static String unescape(String v) {
		StringBuffer b = new StringBuffer();
		int state = 0;
		int code = 0;
		for (char ch : v.toCharArray()) {
			if (state == 0) {
				if (ch == '\\') {
					state = 10;
				} else {
					b.append(ch);
				}
			} else if (state == 10) {
				if (ch == 'u') {
					state = 100;
					code = 0;
				} else {
					b.append('\\').append(ch);
					state = 0;
				}
			} else if (state >= 100 && state <= 103) {
				code *= 16;
				if (ch >= '0' && ch <= '9') {
					code += ch - '0';
				} else if (ch >= 'A' && ch <= 'F') {
					code += ch - 'A' + 10;
				} else if (ch >= 'a' && ch <= 'f') {
					code += ch - 'a' + 10;
				}
				if (state == 103) {
					b.append((char) code);
					state = 0;
				} else {
					state += 1;
				}
			}
		}
		return b.toString();
	}

	/**
	 * Builds the key used for logger names. Letters are lowercased, digits and dots kept, and
	 * hyphens and underscores become underscores. Text in parentheses is skipped, whitespace makes
	 * the next letter uppercase, and other characters are dropped. Example: "Order
	 * Service(v2)-Main" gives "orderService_main".
	 */
	public static String normalize(String v) {
		StringBuffer b = new StringBuffer();
		int state = 0;
		for (char ch : v.toCharArray()) {
			if (state == 0) {
				if (Character.isAlphabetic(ch)) {
					b.append(Character.toLowerCase(ch));
				} else if (Character.isDigit(ch) || ch == '.') {
					b.append(ch);
				} else if (ch == '-' || ch == '_') {
					b.append('_');
				} else if (ch == '(') {
					state = 20;
				} else if (Character.isWhitespace(ch)) {
					state = 10;
				}
			} else if (state == 10) {
				if (Character.isAlphabetic(ch)) {
					b.append(Character.toUpperCase(ch));
					state = 0;
				} else if (Character.isDigit(ch) || ch == '.') {
					b.append(ch);
				} else if (Character.isDigit(ch)) {
					b.append('_').append(ch);
					state = 0;
				} else if (ch == '(') {
					state = 20;
				} else if (ch == '-' || ch == '_') {
					b.append('_');
					state = 0;
				}
			} else if (state == 20) {
				// Parentheses do not nest, so the first ')' ends skipping: "a(b(c)d)" gives "ad",
				// since the last ')' is dropped in state 0.
				if (ch == ')') {
					state = 0;
				}
			}
		}
		return b.toString();
	}

}
