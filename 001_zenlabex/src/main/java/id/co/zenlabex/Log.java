package id.co.zenlabex;

import static net.logstash.logback.argument.StructuredArguments.v;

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

import net.logstash.logback.marker.LogstashMarker;
import net.logstash.logback.marker.RawJsonAppendingMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

public abstract class Log {
	static Logger slog = LoggerFactory.getLogger("zenlabex");

	public static String hostname;
	static {
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostname = "unknown";
		}
	}

	public static String hostip;
	static {
		try {
			hostip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			hostip = "unknown";
		}
	}

	public static boolean isDev;
	static {
		String env = System.getenv("ENV");
		// Case-insensitive, and false when ENV is unset.
		isDev = ("dev".equalsIgnoreCase(env) || "development".equalsIgnoreCase(env));
	}

	public static Gson gson;
	public static Gson gsonPretty;
	static {
		// Both fields hold the same pretty-printing instance.
		gson = gsonPretty = new GsonBuilder().setPrettyPrinting().create();
	}

	public static String getJavaType(MbElement value) {
		try {
			// Any failure, including a null value, gives null.
			return value.getValue().getClass().getName();

		} catch (Exception e) {
			return null;
		}

	}
	private static final Map<String, String> CLIENTS = new HashMap<>();
	private static final String LOG_FILE = "/home/svcuser/logfile.log";

	private static BufferedWriter writer;

	static {

		try {
			// Opened in append mode. If opening fails, writer stays null.
			writer = new BufferedWriter(new FileWriter(LOG_FILE, true));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void logtext(String message)
	{

		// Flushes after each line so the text reaches the file at once. Write errors are ignored.
		try {
			writer.write(message);
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
		}

	}

	public static String getHostname() {
		return hostname;
	}

	public static void logDebugRef(String type, String msg, MbElement value) {
		log(Level.DEBUG, type, msg, value, false);
	}

	public static void logInfoRef(String type, String msg, MbElement value) {
		log(Level.INFO, type, msg, value, false);
	}

	public static void logDebugJSON(String type, String msg, String value) {
		log(Level.DEBUG, type, msg, value, true);
	}

	public static void logInfoJSON(String type, String msg, String value) {
		log(Level.INFO, type, msg, value, true);
	}

	public static void logDebugChar(String type, String value) {
		String ctype = normalize(type);
		Logger log;
		String ltype;
		int ix = ctype.lastIndexOf(".");
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = slog;
			ltype = ctype;
		}
		if (log.isDebugEnabled()) {
			// node keeps the raw type, while logType uses the normalized form.
			log.debug("{}", value, v("logType", ltype), v("node", type));
		}

	}

	public static void logInfoChar(String type, String value) {
		String ctype = normalize(type);
		Logger log;
		String ltype;
		int ix = ctype.lastIndexOf(".");
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = slog;
			ltype = ctype;
		}

		if (log.isInfoEnabled()) {
			log.info("{}", value, v("logType", ltype), v("node", type));
		}
	}

	public static Boolean logDebugNodeType(String[] type, String[] ltype) {

		String ctype = normalize(type[0]);
		// Unlike log(), a type without a dot gives logger "zenlabex." plus the whole type. type[0]
		// and ltype[0] are overwritten so the caller can pass them to logDebugNode.
		int ix = ctype.lastIndexOf(".");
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

		String ctype = normalize(type[0]);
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

	public static void logDebugNode(String brokerlabel,String node, String type, String ltype, String value) {
		Logger log = LoggerFactory.getLogger(type);

		log.debug("{}", v("logType", ltype), v("node", node), new RawJsonAppendingMarker("data", value));
		// Set after the event is written, so this label shows only on later events from the same
		// thread.
		MDC.put("in-is", brokerlabel);
	}

	public static void logInfoNode(String brokerlabel,String node, String type, String ltype, String value) {
		Logger log = LoggerFactory.getLogger(type);

		log.info("{}", v("logType", ltype), v("node", node), new RawJsonAppendingMarker("data", value));
		MDC.put("in-is", brokerlabel);
	}

	
	public static void logWarnNode(String brokerLabel, String node, String type, String ltype, String value) {
		MDC.put("in-is", brokerLabel);
		Logger log = LoggerFactory.getLogger(type);
		log.warn("{}", v("logType", ltype), v("node", node), new RawJsonAppendingMarker("data", value));

	}

	public static void logErrorNode(String brokerLabel,String node, String type, String ltype, String value) {
        
		MDC.put("in-is", brokerLabel);
		Logger log = LoggerFactory.getLogger(type);
		log.error("{}", v("logType", ltype), v("node", node), new RawJsonAppendingMarker("data", value));

	}

	public static Boolean logWarnNodeType(String[] type, String[] ltype) {

		String ctype = normalize(type[0]);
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

		String ctype = normalize(type[0]);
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

	private static LogstashMarker getLog(Object value, boolean parsed) {

		JsonObject json = new JsonObject();

		RawJsonAppendingMarker marker;

		try {

			if (value instanceof MbElement)
				copyChilds(json, (MbElement) value);
			else if (value instanceof String) {
				if (parsed) {

					// Strings that do not parse as JSON are kept as plain strings.
					try {
						json.add("value", JsonParser.parseString((String) value));
					} catch (Exception e) {
						json.addProperty("value", (String) value);
					}

				} else
					json.addProperty("value", (String) value);

			}
			else if (value instanceof Long)
				json.addProperty("value", (Long) value);
			else if (value instanceof Double)
				json.addProperty("value", (Double) value);
			else if (value instanceof String)
				json.addProperty("value", (String) value);
			else if (value != null)
				json.addProperty("value", value.toString());
			else
				json.addProperty("value", (String) null);

			// LOGGER=pretty indents each continuation line by two spaces under the "data" field.
			if ("pretty".equalsIgnoreCase(System.getenv("LOGGER")))
				marker = new RawJsonAppendingMarker("data",
						gson.toJson(json).replaceAll("(\\r\\n|\\r|\\n)", "\n" + "  "));
			else
				marker = new RawJsonAppendingMarker("data", gson.toJson(json));

		} catch (Exception ex) {

			// On failure the marker is null and the event is still logged without data.
			slog.warn(ex.getMessage(), ex);
			marker = null;

		}
		return marker;

	}

	public static void log(Level level, String type, String msg, Object value, boolean parsed) {
		Logger log;
		String ctype = normalize(type);
		String ltype;
		// Text before the last dot names the logger, the rest is the log type. Example: "Flow.Step
		// One" becomes "flow.stepOne", logged to "zenlabex.flow" with type "stepOne". A leading dot
		// or no dot falls back to slog.
		int ix = ctype.lastIndexOf(".");
		if (ix > 0) {
			log = LoggerFactory.getLogger("zenlabex." + ctype.substring(0, ix));
			ltype = ctype.substring(ix + 1);
		} else {
			log = slog;
			ltype = ctype;
		}
		// Levels other than INFO, WARN and ERROR, such as TRACE, are logged at DEBUG. The level
		// check comes before getLog so the element tree is copied only when the event will be
		// written.
		if (level == Level.INFO) {
			if (log.isInfoEnabled())
				log.info(msg, v("logType", ltype), v("node", type), getLog(value, parsed));
		} else if (level == Level.WARN) {
			if (log.isWarnEnabled())
				log.warn(msg, v("logType", ltype), v("node", type), getLog(value, parsed));
		} else if (level == Level.ERROR) {
			if (log.isErrorEnabled())
				log.error(msg, v("logType", ltype), v("node", type), getLog(value, parsed));
		} else {
			if (log.isDebugEnabled())
				log.debug(msg, v("logType", ltype), v("node", type), getLog(value, parsed));
		}
	}

	public static JsonObject copyChilds(JsonObject obj, MbElement e) throws MbException {
		// Copies e and every following sibling into obj, not only e's children.
		MbElement c = e;
		while (c != null) {
			copy(obj, c);
			c = c.getNextSibling();
		}
		return obj;
	}

	public static void addEntry(JsonObject obj, String en, Object v) {
		// SimpleDateFormat is not thread-safe, so each call makes its own instances.
		DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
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
				// Bytes are signed, so values 0x80 and above are negative and fail the first test.
				// Only printable ASCII stays text; tabs and newlines force Base64. An empty array
				// gives "".
				for (int i = arr.length - 1; text && i >= 0; i--) {
					byte ch = arr[i];
					if (ch < 0x20 || ch >= 0x80)
						text = false;
				}
				if (text)
					obj.addProperty(en, new String(arr));
				else
					obj.addProperty(en, Base64.encode(arr));
			} else if (v != null) {
				obj.addProperty(en, v.toString());
			} else {
				obj.add(en, JsonNull.INSTANCE);
			}
		} else {
			// A repeated name turns the first value into a one-element array, then appends.
			// Example: a, a gives "a": [first, second].
			JsonArray ja;
			if (ov.isJsonArray())
				ja = (JsonArray) ov;
			else {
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
					if (ch < 0x20 || ch >= 0x80)
						text = false;
				}
				if (text)
					ja.add(new JsonPrimitive(new String(arr)));
				else
					ja.add(new JsonPrimitive(Base64.encode(arr)));
			} else if (v != null)
				ja.add(new JsonPrimitive(v.toString()));
			else
				ja.add(JsonNull.INSTANCE);
		}
	}

	public static JsonObject copy(JsonObject obj, MbElement e) throws MbException {
		if (e == null)
			return null;
		MbElement c = e.getFirstChild();
		String ens = e.getNamespace();
		// A namespace becomes a prefix, giving keys like "ns:name".
		String en = ens != null && ens.length() > 0 ? (ens + ":" + e.getName()) : e.getName();
		if (c == null) {
			addEntry(obj, en, e.getValue());
		} else {
			JsonObject co;
			JsonElement ov = obj.get(en);
			// Repeated element names with children become an array of objects, in document order.
			if (ov == null) {
				co = new JsonObject();
				obj.add(en, co);
			} else if (ov.isJsonArray()) {
				co = new JsonObject();
				((JsonArray) ov).add(co);
			} else {
				co = new JsonObject();
				JsonArray ja = new JsonArray();
				obj.add(en, ja);
				ja.add(ov);
				ja.add(co);
			}
			do {
				copy(co, c);
				try {
					c = c.getNextSibling();
				} catch (Exception ex) {
					slog.warn(ex.getMessage(), ex);
				}
			} while (c != null);
		}
		return obj;
	}

	public static String escape(String v) {
		StringBuffer sb = new StringBuffer();
		for (char ch : v.toCharArray()) {
			// Control characters below 0x20 are removed, not escaped.
			if (ch < 0x20)
				continue;
			if (ch < 0x80)
				sb.append(ch);
			else {
				sb.append("\\u");
				// Pads to four hex digits. Example: 'é' (0xe9) gives "0000e9", then "00e9".
				String hex = "0000" + Integer.toHexString(ch);
				sb.append(hex.substring(hex.length() - 4));
			}
		}
		return sb.toString();
	}

	public static String unescape(String v) {
		StringBuffer sb = new StringBuffer();
		int state = 0, code = 0;
		for (char ch : v.toCharArray()) {
			if (state == 0) {
				if (ch == '\\')
					state = 10;
				else
					sb.append(ch);
			} else if (state == 10) {
				if (ch == 'u') {
					state = 100;
					code = 0;
				} else {
					sb.append('\\').append(ch);
					state = 0;
				}
			} else if (state >= 100 && state <= 103) {
				code = code * 16;
				if (ch >= '0' && ch <= '9')
					code += ch - '0';
				else if (ch >= 'A' && ch <= 'F')
					code += ch - 'A' + 10;
				else if (ch >= 'a' && ch <= 'f')
					code += ch - 'a' + 10;
				if (state == 103) {
					sb.append((char) code);
					state = 0;
				} else
					state++;
			}
		}
		return sb.toString();
	}

	public static String normalize(String v) {
		StringBuffer sb = new StringBuffer();
		int state = 0;
		// State 0 copies lowercased letters, digits, dots and '_' (from '-' or '_'). A space moves
		// to state 10, where the next letter is uppercased. '(' skips everything up to ')'. Other
		// characters are dropped. Example: "Compute Node (1)" gives "computeNode".
		for (char ch : v.toCharArray()) {
			if (state == 0) {
				if (Character.isAlphabetic(ch))
					sb.append(Character.toLowerCase(ch));
				else if (Character.isDigit(ch) || ch == '.')
					sb.append(ch);
				else if (ch == '-' || ch == '_')
					sb.append('_');
				else if (ch == '(')
					state = 20;
				else if (Character.isWhitespace(ch))
					state = 10;
			} else if (state == 10) {
				if (Character.isAlphabetic(ch)) {
					sb.append(Character.toUpperCase(ch));
					state = 0;
				} else if (Character.isDigit(ch) || ch == '.')
					sb.append(ch);
				else if (Character.isDigit(ch)) {
					sb.append('_').append(ch);
					state = 0;
				} else if (ch == '(')
					state = 20;
				else if (ch == '-' || ch == '_') {
					sb.append('_');
					state = 0;
				}
			} else if (state == 20) {
				if (ch == ')')
					state = 0;
			}
		}
		return sb.toString();
	}
}
