/*
 * Checks the pretty LOGGER mode: logInfoJSON writes the data field indented over several lines,
 * yet the printed line still parses as JSON and its data holds the same value as the compact
 * output.
 */
package id.co.zenlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with LOGGER=pretty (see the pom).
 */
class LogPrettyTest {

	@Test
	void printsDataPretty() {
		String line = LogTest.printed(() -> Log.logInfoJSON("rest.reply", "reply", "{\"k\":{\"a\":1}}"));
		assertTrue(line.contains("\"data\":{\n    \"value\": {\n      \"k\": {\n        \"a\": 1\n      }\n    }\n  }"), line);
		assertEquals("{\"value\":{\"k\":{\"a\":1}}}", JsonParser.parseString(line).getAsJsonObject().get("data").toString());
	}
}
