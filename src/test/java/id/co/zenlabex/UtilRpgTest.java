/*
 * Calls UtilRpg and AS400ConnectionPoolManager end to end against HostServer, which is started
 * once before all tests, and reads the pool through reflection. The Order values set the sequence:
 * the full idle pool is checked first, the calls at order 3 share it, closesPool empties it,
 * switchesMode shows it signing on again, and shutdownThenInitRebuildsPool tears it down last
 * among the ordered tests. The unordered tests run after all of these, because JUnit gives them a
 * higher default order.
 */
package id.co.zenlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.ConnectionPoolListener;

import ibmi.HostServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs against the IBM i stand-in, which serves RUNDVBTN/ECHO, with the as400dv policy (ENV=DEV).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UtilRpgTest {

	/**
	 * Each entry checks one rule in callsProgram: acct loses its leading blanks, amount keeps two
	 * decimals, balance stays negative, empty comes back as 0, and ofree comes back padded with
	 * blanks to 16.
	 */
	static final String PARAMS = "[{\"name\":\"acct\",\"type\":\"CHAR\",\"length\":\"12\",\"precision\":\"0\",\"value\":\"  AB-01\"},"
			+ "{\"name\":\"amount\",\"type\":\"NUMERIC\",\"length\":\"9\",\"precision\":\"2\",\"value\":\"1500.25\"},"
			+ "{\"name\":\"balance\",\"type\":\"SIGNED\",\"length\":\"7\",\"precision\":\"0\",\"value\":\"-4213\"},"
			+ "{\"name\":\"empty\",\"type\":\"NUMERIC\",\"length\":\"3\",\"precision\":\"0\",\"value\":\"\"},"
			+ "{\"name\":\"ofree\",\"type\":\"CHAR\",\"length\":\"16\",\"precision\":\"0\",\"value\":\"00081F2 ok\"}]";

	@BeforeAll
	static void startHost() throws Exception {
		// Returns at once, with the listeners on their own threads; only RUNDVBTN/ECHO is served,
		// so any other program fails on the host.
		HostServer.main(new String[] { "RUNDVBTN/ECHO" });
	}

	static JsonNode call(String program) throws Exception {
		return new ObjectMapper().readTree(UtilRpg.getResult(program, PARAMS));
	}

	static AS400ConnectionPool pool() throws Exception {
		// The test breaks if the manager's static instance field is renamed or holds anything but
		// the pool.
		Field instance = AS400ConnectionPoolManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return (AS400ConnectionPool) instance.get(null);
	}

	@Test
	@Order(1)
	void fillsPoolAtClassLoad() throws Exception {
		assertEquals("zenDev2026", AS400ConnectionPoolManager.password);
		// Three idle connections exist before any call, so loading the manager class alone fills
		// the pool.
		assertEquals(3, pool().getAvailableConnectionCount("localhost", "ZENDEV"));
	}

	@Test
	@Order(2)
	void lendsConnection() throws Exception {
		AS400 as400 = AS400ConnectionPoolManager.getConnection();
		assertTrue(as400.isConnected(AS400.COMMAND));
		assertEquals(2, pool().getAvailableConnectionCount("localhost", "ZENDEV"));
		AS400ConnectionPoolManager.returnConnectionToPool(as400);
		assertEquals(3, pool().getAvailableConnectionCount("localhost", "ZENDEV"));
	}

	@Test
	@Order(3)
	void callsProgram() throws Exception {
		JsonNode reply = call("ECHO.PGM");
		assertEquals("AB-01", reply.get("acct").asText());
		assertEquals(new BigDecimal("1500.25"), reply.get("amount").decimalValue());
		assertEquals(new BigDecimal("-4213"), reply.get("balance").decimalValue());
		assertEquals(0, reply.get("empty").intValue());
		assertEquals("00081F2 ok      ", reply.get("ofree").asText());
	}

	@Test
	@Order(3)
	void slowFetchReturnsConnectionToPool() throws Exception {
		// Holds the fetching thread past TimeToLeave after the pool has lent it a connection.
		ConnectionPoolListener slow = (ConnectionPoolListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConnectionPoolListener.class }, (proxy, method, args) -> {
					// Stalls only connectionReleased, for about 1.5 seconds, looping because
					// parkNanos can wake early; equals answers identity so that
					// removeConnectionPoolListener finds this proxy.
					long end = System.nanoTime() + 1_500_000_000L;
					while ("connectionReleased".equals(method.getName()) && System.nanoTime() < end) {
						LockSupport.parkNanos(end - System.nanoTime());
					}
					return "equals".equals(method.getName()) ? proxy == args[0] : null;
				});
		int timeToLeave = AS400ConnectionPoolManager.TimeToLeave;
		// At 1, getConnection gives up while the listener still holds the thread and returns null;
		// finally restores the limit and removes the listener for the later tests.
		AS400ConnectionPoolManager.TimeToLeave = 1;
		pool().addConnectionPoolListener(slow);
		try {
			assertNull(AS400ConnectionPoolManager.getConnection());
		} finally {
			pool().removeConnectionPoolListener(slow);
			AS400ConnectionPoolManager.TimeToLeave = timeToLeave;
		}
		// Gives the stalled fetch time to end; zero active connections shows its late connection
		// went back rather than staying lent.
		Thread.sleep(1000);
		assertEquals(0, pool().getActiveConnectionCount("localhost", "ZENDEV"));
	}

	@Test
	@Order(3)
	void failingCallGivesMessages() throws Exception {
		String error = call("NOPGM.PGM").get("error").asText();
		assertTrue(error.contains("CPF9811") && error.contains("Program NOPGM in library RUNDVBTN not found."), error);
	}

	@Test
	@Order(3)
	void programOutsideLibraryGivesG99() throws Exception {
		// A name with a path part is refused with G99, and the name is echoed in the description.
		JsonNode reply = call("../X.PGM");
		assertEquals("G99", reply.get("responseCode").asText());
		assertEquals("Error :Invalid program name: ../X.PGM", reply.get("responseDescription").asText());
	}

	@Test
	@Order(3)
	void hostNotAnsweringGivesG01() throws Exception {
		String host = AS400ConnectionPoolManager.systemName;
		// Nothing listens on this address, so the call fails to connect and answers G01; finally
		// restores the host for the later tests.
		AS400ConnectionPoolManager.systemName = "127.0.0.2";
		try {
			assertEquals("G01", call("ECHO.PGM").get("responseCode").asText());
		} finally {
			AS400ConnectionPoolManager.systemName = host;
		}
	}

	@Test
	void answersPolicy() throws Exception {
		JsonNode policy = new ObjectMapper().readTree(UtilRpg.getPolicy());
		assertEquals("localhost", policy.get("systemName").asText());
		assertEquals("ZENDEV", policy.get("userName").asText());
		// The policy holds the password encrypted; decrypting it must give the same value the
		// manager holds.
		assertEquals("zenDev2026", new String(AS400ConnectionPoolManager.decryptAES("<AES_MASTER_KEY>",
				policy.get("password").asText().getBytes())));
	}

	@Test
	void decryptWithWrongKeyGivesNull() {
		assertNull(AS400ConnectionPoolManager.decryptAES("0123456789abcdef", "ueTk0A6dfRISF5biRXTY5A==".getBytes()));
	}

	@Test
	void readsZonedSign() {
		// Zoned sign: a last character of } or J to R stands for a negative final digit 0 to 9, so
		// 0012J reads as -121.
		assertEquals(new BigDecimal("123"), UtilRpg.getSign("00123"));
		String letters = "}JKLMNOPQR";
		for (int digit = 0; digit < 10; digit++) {
			assertEquals(new BigDecimal("-12" + digit), UtilRpg.getSign("0012" + letters.charAt(digit)));
		}
	}

	@Test
	@Order(4)
	void closesPool() throws Exception {
		AS400 as400 = AS400ConnectionPoolManager.getConnection();
		AS400ConnectionPoolManager.returnConnectionToPool(as400);
		// close disconnects even a connection already returned to the pool and leaves none
		// available.
		AS400ConnectionPoolManager.close();
		assertFalse(as400.isConnected());
		assertEquals(0, pool().getAvailableConnectionCount("localhost", "ZENDEV"));
	}

	@Test
	@Order(5)
	void switchesMode() throws Exception {
		JsonNode reply = new ObjectMapper().readTree(UtilRpg.switchMode());
		assertEquals("000", reply.get("responseCode").asText());
		assertEquals("Core Switch to EOD", reply.get("responseDescription").asText());
		// The closed pool signs on again for the next call.
		assertEquals("AB-01", call("ECHO.PGM").get("acct").asText());
	}

	@Test
	@Order(6)
	void shutdownThenInitRebuildsPool() throws Exception {
		AS400ConnectionPoolManager.shutdown();
		// A call after shutdown answers G01 instead of throwing; only init brings calls back.
		assertEquals("G01", call("ECHO.PGM").get("responseCode").asText());
		AS400ConnectionPoolManager.init();
		assertEquals("AB-01", call("ECHO.PGM").get("acct").asText());
	}
}
