/*
 * Checks that under ENV=QA getPolicy reports a missing policy as an error string instead of
 * throwing.
 */
package id.co.zenlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with ENV=QA (see the pom).
 */
class UtilRpgQaTest {

	@Test
	void readsPolicyOfEnvironment() {
		// Only the as400dv policy ships, so QA's policy is not found.
		assertEquals("error :: Policy custom not found", UtilRpg.getPolicy());
	}
}
