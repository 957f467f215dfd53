/*
 * Keeps one process-wide pool of AS400 command connections whose host, user, password, size limits
 * and fetch timeout come from a user-defined policy chosen by the ENV variable. At class load the
 * policy is read, the password is decrypted, the pool is filled to MAX_CONNECTIONS and a later
 * top-up to MIN_CONNECTIONS is scheduled. getConnection borrows through a worker thread so the
 * wait is bounded by TimeToLeave seconds, and callers hand connections back through
 * returnConnectionToPool. shutdown tears down the pool and both executors and nulls them, which is
 * the state init needs before it rebuilds anything.
 */
package id.co.zenlabex;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.ConnectionPoolException;
import com.ibm.broker.plugin.MbPolicy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AS400ConnectionPoolManager {

	/**
	 * Shared pool; it becomes null only through shutdown, and init uses that null as its signal to
	 * rebuild.
	 */
	private static AS400ConnectionPool instance;
	/**
	 * Runs each connection fetch off the caller's thread so getConnection can stop waiting after
	 * TimeToLeave seconds.
	 */
	private static ExecutorService executor;
	private static ScheduledExecutorService scheduleExecutor;

	/**
	 * These three stay empty strings if loading the policy fails, and later pool calls then use
	 * them as given.
	 */
	static String systemName = "";
	static String userId = "";
	static String password = "";
	private static String masterKey = "<AES_MASTER_KEY>";
	static int MIN_CONNECTIONS = 1;
	static int MAX_CONNECTIONS = 80;
	/**
	 * Seconds getConnection waits for a fetch; 30 unless the policy supplies a value.
	 */
	static int TimeToLeave;
	static {
		instance = new AS400ConnectionPool();
		executor = Executors.newFixedThreadPool(256);
		scheduleExecutor = Executors.newScheduledThreadPool(5);
		TimeToLeave = 30;
		try {
			// Any ENV other than DEV, QA or PD, including unset, throws; the catch below swallows
			// it, so the class still loads, with an unfilled pool and the defaults above.
			String env = System.getenv("ENV");				
			MbPolicy customPolicy = null;
			if ("DEV".equals(env)) {
				customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400dv");
			} else if ("QA".equals(env)) {
				customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400qa");
			} else if ("PD".equals(env)) {
				customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400pd");
			} else {
				throw new Exception("Env not found");
			}
			if (customPolicy != null) {
				systemName = customPolicy.getPropertyValueAsString("As400Host");
				userId = customPolicy.getPropertyValueAsString("As400User");
				// The stored password is Base64 AES ciphertext; if decryptAES returns null, new
				// String throws, and the remaining fields and initializePool are skipped.
				password = new String(decryptAES(masterKey, customPolicy.getPropertyValueAsString("As400Password").getBytes()));
				MIN_CONNECTIONS = customPolicy.getIntegerPropertyValue("As400MinConnection");
				MAX_CONNECTIONS = customPolicy.getIntegerPropertyValue("As400MaxConnection");
				TimeToLeave = customPolicy.getIntegerPropertyValue("TimeToLeave");
				initializePool();
			} else {
				Log.logDebugChar("Get Policy", "Policy custom not found");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private AS400ConnectionPoolManager() {}

    /**
     * Does work only when instance is null, which happens only after shutdown; it reloads the
     * policy, recreates the executors and pool, and schedules a top-up to MIN_CONNECTIONS after
     * 500 ms instead of filling to the maximum.
     */
    public static synchronized void init() {
		if (instance == null) {
			try {
				String env = System.getenv("ENV");				
				MbPolicy customPolicy = null;
				if ("DEV".equals(env)) {
					customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400dv");
				} else if ("QA".equals(env)) {
					customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400qa");
				} else if ("PD".equals(env)) {
					customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400pd");
				} else {
					throw new Exception("Env not found");
				}
				if (customPolicy != null) {
					systemName = customPolicy.getPropertyValueAsString("As400Host");
					userId = customPolicy.getPropertyValueAsString("As400User");
					password = new String(decryptAES(masterKey, customPolicy.getPropertyValueAsString("As400Password").getBytes()));
					MIN_CONNECTIONS = customPolicy.getIntegerPropertyValue("As400MinConnection");
					MAX_CONNECTIONS = customPolicy.getIntegerPropertyValue("As400MaxConnection");
					TimeToLeave = customPolicy.getIntegerPropertyValue("TimeToLeave");
				} else {
					// Unlike class load, a missing policy throws here, so nothing is recreated and
					// instance stays null.
					throw new Exception("Policy custom not found");
				}
				executor = Executors.newFixedThreadPool(255);
				scheduleExecutor = Executors.newScheduledThreadPool(10);
				instance = new AS400ConnectionPool();
				scheduleExecutor.schedule(()-> ensureMinimumConnections(), 500, TimeUnit.MILLISECONDS);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The maximum is set before fill so that opening MAX_CONNECTIONS connections at once fits
	 * inside the limit.
	 */
	private static void initializePool() throws ConnectionPoolException {
		instance.setMaxConnections(MAX_CONNECTIONS);
		instance.fill(systemName,userId,password,AS400.COMMAND,MAX_CONNECTIONS);
		
		// It replaces the unused scheduler made at class load, so shutdown() reaches it.
		scheduleExecutor = Executors.newScheduledThreadPool(10);
		scheduleExecutor.schedule(()-> ensureMinimumConnections(), 5000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Probes the pool by borrowing one connection and handing it straight back; a pool exception
	 * counts as not connected.
	 */
	private static boolean isPoolConnected() {
		try {
			AS400 as400 = instance.getConnection(systemName, userId, password);
			if (as400 == null)
				return false;
			else {
				instance.returnConnectionToPool(as400);
				return true;
			}
				
		} catch (ConnectionPoolException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns null on a rejected submit, a timeout, an interrupt or a pool failure, so callers
	 * must check for null and return any non-null result. With TimeToLeave 30, the caller blocks
	 * at most 30 seconds.
	 */
	public static AS400 getConnection() {
		Future<AS400> future = null;
		Callable<AS400> task = () -> {
			try {
				AS400 as400 = instance.getConnection(systemName, userId, password);
				// A fetch that outlives TimeToLeave is cancelled, which interrupts this thread, and
				// nobody receives its connection, so it goes back to the pool.
				if (Thread.currentThread().isInterrupted()) {
					returnConnectionToPool(as400);
					return null;
				}
				return as400;
			} catch (ConnectionPoolException e1) {
				e1.printStackTrace();
				return null;
			}
		};
		try {
			future = executor.submit(task);
		} catch (Exception e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Log.logDebugChar("Create Executor", errors.toString());
		}
		// After shutdown, executor is null and submit throws; that exception is logged above and
		// the method returns null here.
		if (future == null) {
			return null;
		}
		
		AS400 as400 = null;
		try {
			as400 = future.get(TimeToLeave, TimeUnit.SECONDS);
		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Log.logDebugChar("GetConnection", errors.toString());
			// Interrupting the worker lets the check inside the task hand a late connection back
			// to the pool.
			future.cancel(true);
		}
		return as400;
	}
	
	public static void returnConnectionToPool(AS400 connection) {
		// Null is ignored, so callers can pass getConnection's result back unchecked.
		if (connection != null) {
			instance.returnConnectionToPool(connection);
		}
	}

    /**
     * Tops up idle connections for this host and user: with MIN_CONNECTIONS 5 and 2 available, it
     * fills 3. The count is read again because connections may be returned between the two reads.
     */
    private static void ensureMinimumConnections() {
        try {
			if(instance.getAvailableConnectionCount(systemName, userId) < MIN_CONNECTIONS) {
		        int toFill = MIN_CONNECTIONS - instance.getAvailableConnectionCount(systemName, userId);
		        if (toFill > 0) {
		        	instance.fill(systemName,userId,password,AS400.COMMAND,toFill);
		        }
		    }
		} catch (ConnectionPoolException e) {
			e.printStackTrace();
		}
    }
	    
	/**
	 * Each teardown step has its own catch so one failure doesn't skip the rest, and the fields
	 * are nulled so init can rebuild.
	 */
	public static synchronized void shutdown() {
        if (instance != null) {
            try {
				instance.close(); // Close the connection pool
			} catch (Throwable e) {
				e.printStackTrace();
			}
            try {
				executor.shutdown(); // Shut down the executor
			} catch (Throwable e) {
				e.printStackTrace();
			}
            try {
				scheduleExecutor.shutdown(); // Shut down the scheduled executor
			} catch (Throwable e) {
				e.printStackTrace();
			}
            instance = null;
            executor = null;
            scheduleExecutor = null;
        }
    }
	
	/**
	 * Closes only the pool; instance stays set and both executors keep running, so init will not
	 * rebuild afterwards.
	 */
	public static synchronized void close() {
        if (instance != null) {
            try {
				instance.close(); // Close the connection pool
			} catch (Throwable e) {
				e.printStackTrace();
			}
        }
    }

	/**
	 * Data must be Base64 text, and the key's UTF-8 bytes must be a valid AES key length; any
	 * failure returns null instead of throwing.
	 */
	public static byte[] decryptAES(String key, byte[] data){
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8.toString()), "AES"));
			return cipher.doFinal(Base64.getDecoder().decode(data));
		}catch (Exception e){
			return null;
		}
	}
}
