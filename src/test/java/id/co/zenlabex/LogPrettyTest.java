package id.co.zenlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with LOGGER=pretty (see the pom).
 */
class LogPrettyTest {

	@Test
	void printsDataPretty() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Log.logInfoJSON("rest.reply", "reply", "{\"k\":{\"a\":1}}");
		} finally {
			System.setOut(out);
		}
		String line = bytes.toString();
		assertTrue(line.contains("\"data\":{\n    \"value\": {\n      \"k\": {\n        \"a\": 1\n      }\n    }\n  }"), line);
		assertEquals("{\"value\":{\"k\":{\"a\":1}}}", JsonParser.parseString(line).getAsJsonObject().get("data").toString());
	}
}
