// Example of the part an ACE flow plays around UtilRpg.getResult; kept out of the program's jar.
import com.ibm.broker.plugin.MbElement;

import id.co.zenlabex.AS400ConnectionPoolManager;
import id.co.zenlabex.Log;
import id.co.zenlabex.UtilRpg;

public class RpgExample {

	/**
	 * @param args
	 *            the program, such as ECHO.PGM, and the JSON array of its parameters
	 */
	public static void main(String[] args) {
		// The tree is built only to be logged; getResult takes the raw arguments, so both args
		// must be given or the array access throws.
		MbElement request = new MbElement("Request", null);
		request.createElementAsLastChild("program", args[0]);
		request.createElementAsLastChild("params", args[1]);
		Log.logInfoRef("Rpg Example.request", "call {}", request);
		String reply = UtilRpg.getResult(args[0], args[1]);
		Log.logInfoJSON("Rpg Example.reply", "reply {}", reply);
		System.out.println(reply);
		// Comes after the call, because a call after shutdown answers G01 until init rebuilds the
		// pool.
		AS400ConnectionPoolManager.shutdown();
		// UtilRpg's executor is not reached by shutdown().
		System.exit(0);
	}
}
