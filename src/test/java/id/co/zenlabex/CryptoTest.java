/*
 * Checks that Crypto.getFullname joins two names with one space when the array is empty.
 */
package id.co.zenlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CryptoTest {

	@Test
	void joinsFullname() {
		assertEquals("Budi Santoso", Crypto.getFullname("Budi", "Santoso", new String[0]));
	}
}
