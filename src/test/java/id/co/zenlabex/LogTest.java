/*
 * Checks Log's console output and its helpers. Logging tests swap System.out for a buffer through
 * printed, parse what was captured as one JSON object through logged, and check the fields the
 * encoder writes. Other tests call copy and copyChilds directly to see how an MbElement tree
 * becomes JSON. copiesTreeRules fixes the default time zone around copiesTree and restores it
 * afterwards.
 */
package id.co.zenlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.broker.plugin.MbDate;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbTime;
import com.ibm.broker.plugin.MbTimestamp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class LogTest {

	/**
	 * What the configured encoder writes to the console while the action runs.
	 */
	static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, so each write reaches the buffer at once.
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	static JsonObject logged(Runnable action) {
		// Parsing fails when the action wrote nothing or more than one JSON value, so each logging
		// test also checks that exactly one line came out.
		return JsonParser.parseString(printed(action)).getAsJsonObject();
	}

	@Test
	void logsMessageTree() {
		MbElement order = new MbElement("Order", null);
		order.createElementAsLastChild("Id", "A1");
		order.createElementAsLastChild("Line", null).createElementAsLastChild("Qty", 2);
		// Expected trace: the node's part before the dot, normalized, gives logger
		// zenlabex.orderFlow, and the part after it gives logType checkStock; the two {} take
		// logType and node, and the tree goes to data.
		JsonObject line = logged(() -> Log.logWarnRef("Order Flow.Check Stock", "stock {} {}", order));
		assertEquals("WARN", line.get("level").getAsString());
		assertEquals("zenlabex.orderFlow", line.get("logger_name").getAsString());
		assertEquals("checkStock", line.get("logType").getAsString());
		assertEquals("Order Flow.Check Stock", line.get("node").getAsString());
		assertEquals("stock checkStock Order Flow.Check Stock", line.get("message").getAsString());
		assertEquals("{\"Order\":{\"Id\":\"A1\",\"Line\":{\"Qty\":2}}}", line.get("data").toString());
	}

	@Test
	void copiesTreeRules() throws Exception {
		// Dates and times are local; a timestamp is written in UTC.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
		try {
			copiesTree();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	void copiesTree() throws Exception {
		MbElement root = new MbElement("Root", null);
		// Repeated names merge into one JSON array in order, and a null value is kept as null.
		root.createElementAsLastChild("Item", "x");
		root.createElementAsLastChild("Item", null);
		root.createElementAsLastChild("Row", null).createElementAsLastChild("N", 1);
		root.createElementAsLastChild("Row", null).createElementAsLastChild("N", 2);
		root.createElementAsLastChild("Row", null).createElementAsLastChild("N", 3);
		root.createElementAsLastChild("Code", "c").setNamespace("ns");
		// The two byte arrays come out differently: readable text as a string, and the bytes 1, 2,
		// 200 as Base64.
		root.createElementAsLastChild("Text", "hi there".getBytes());
		root.createElementAsLastChild("Bin", new byte[] { 1, 2, (byte) 200 });
		MbDate date = new MbDate();
		date.clear();
		date.set(2026, 11, 15);
		root.createElementAsLastChild("Date", date);
		MbTime time = new MbTime();
		time.clear();
		time.set(1970, 0, 1, 13, 45, 30);
		root.createElementAsLastChild("Time", time);
		MbTimestamp stamp = new MbTimestamp();
		stamp.clear();
		// Set as local time in Jakarta, 08:05:09 is written as 01:05:09Z, seven hours earlier.
		stamp.set(2026, 11, 15, 8, 5, 9);
		root.createElementAsLastChild("Stamp", stamp);
		assertEquals("{\"Root\":{\"Item\":[\"x\",null],\"Row\":[{\"N\":1},{\"N\":2},{\"N\":3}],\"ns:Code\":\"c\","
				+ "\"Text\":\"hi there\",\"Bin\":\"AQLI\",\"Date\":\"2026-12-15\",\"Time\":\"13:45:30.000\","
				+ "\"Stamp\":\"2026-12-15T01:05:09.000Z\"}}", Log.copyChilds(new JsonObject(), root).toString());
	}

	@Test
	void stopsAtUnreadableSibling() {
		// The first child's sibling cannot be read, so copy must stop there and keep child A; the
		// preemptive timeout fails the test if copy loops instead.
		MbElement first = new MbElement("A", 1) {
			@Override
			public MbElement getNextSibling() {
				throw new IllegalStateException("sibling not readable");
			}
		};
		MbElement tree = new MbElement("Tree", null) {
			@Override
			public MbElement getFirstChild() {
				return first;
			}
		};
		JsonObject json = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Log.copy(new JsonObject(), tree));
		assertEquals("{\"Tree\":{\"A\":1}}", json.toString());
	}

	@Test
	void logsJson() {
		JsonObject line = logged(() -> Log.logInfoJSON("rest.reply", "reply", "{\"k\":[1,2]}"));
		assertEquals("{\"value\":{\"k\":[1,2]}}", line.get("data").toString());
		line = logged(() -> Log.logErrorJSON("rest.reply", "reply", "not json {"));
		assertEquals("not json {", line.getAsJsonObject("data").get("value").getAsString());
	}

	@Test
	void logsText() {
		JsonObject line = logged(() -> Log.logDebugChar("Plain", "hello"));
		assertEquals("DEBUG", line.get("level").getAsString());
		// A node with no dot gives the bare logger zenlabex, and logType is the node normalized.
		assertEquals("zenlabex", line.get("logger_name").getAsString());
		assertEquals("hello", line.get("message").getAsString());
		assertEquals("plain", line.get("logType").getAsString());
	}

	@Test
	void logsNode() {
		String[] type = { "Pay Flow.Post-Ledger" };
		String[] ltype = { null };
		// The arrays are in-out: the call replaces type[0] with the logger name and fills ltype[0]
		// with the normalized part after the dot.
		assertTrue(Log.logErrorNodeType(type, ltype));
		assertEquals("zenlabex.payFlow", type[0]);
		assertEquals("post_ledger", ltype[0]);
		JsonObject line = logged(() -> Log.logErrorNode("BRK01", "Compute", type[0], ltype[0], "{\"amount\":5}"));
		assertEquals("BRK01", line.get("in-is").getAsString());
		assertEquals("Compute", line.get("node").getAsString());
		assertEquals("{\"amount\":5}", line.get("data").toString());
		String[] single = { "Audit" };
		Log.logDebugNodeType(single, ltype);
		assertEquals("zenlabex.audit", single[0]);
	}

	@Test
	void appendsLogText() throws Exception {
		String text = "logtext " + System.nanoTime();
		Log.logtext(text);
		// logtext appends to a fixed file, so the test needs that file to be writable and reads
		// back its last line.
		List<String> lines = Files.readAllLines(Paths.get("/home/appuser/logfile.log"));
		assertEquals(text, lines.get(lines.size() - 1));
	}

	@Test
	void helpers() throws Exception {
		assertEquals("h\\u00e9llo\\u20ac", Log.escape("h\u00e9l\tlo\u20ac"));
		assertEquals("h\u00e9llo\u20ac \\n", Log.unescape(Log.escape("h\u00e9llo\u20ac \\n")));
		assertEquals(InetAddress.getLocalHost().getHostName(), Log.getHostname());
		assertEquals("java.lang.Integer", Log.getJavaType(new MbElement("N", 1)));
		assertNull(Log.getJavaType(new MbElement("N", null)));
	}

	@Test
	void normalizeStates() {
		// Words after a space are capitalized and the first letter is lowered (A 1b gives a1B),
		// the bracketed (v2) is dropped, a hyphen becomes an underscore, dots stay and other marks
		// go.
		assertEquals("orderFlow.sub_node", Log.normalize("Order Flow(v2).Sub-Node"));
		assertEquals("a1B._x", Log.normalize("A 1b. -x!"));
	}
}
