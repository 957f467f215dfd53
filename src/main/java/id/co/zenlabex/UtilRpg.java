/*
 * Calls a program on an IBM i host through the AS400 toolbox and returns its output parameters as
 * a JSON string. A static initializer reads the timeout and environment suffix from a broker
 * policy chosen by the ENV variable. Those static values and one shared thread pool serve every
 * call. getResult borrows a pooled connection and builds typed parameters from a JSON array. It
 * runs the call on the pool under a timeout and decodes each output back into a map keyed by the
 * parameter's name, with the connection handed back in its finally block.
 */
package id.co.zenlabex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.broker.plugin.MbPolicy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UtilRpg {

	/**
	 * Starts at 3000 and is replaced by the policy value; getResult passes it both to
	 * ProgramCall.setTimeOut and, as seconds, to Future.get.
	 */
	static int TimeToLeave = 3000;
	/**
	 * Placed between "RUN" and "BTN.LIB" in the program path, so with a value of X and LIB "P.PGM"
	 * the path is /QSYS.LIB/RUNXBTN.LIB/P.PGM.
	 */
	static String RpgEnvironment = "";

	static {
		try {
			final String env = System.getenv("ENV");

			MbPolicy customPolicy = null;

			// Only DEV, QA and PD pick a policy; any other ENV throws here, the catch below prints
			// it, and both fields keep their defaults.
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
				RpgEnvironment = customPolicy.getPropertyValueAsString("RpgEnvironment");
				TimeToLeave = customPolicy.getIntegerPropertyValue("TimeToLeave");
			} else {
				Log.logErrorChar("Get Policy", "Policy custom not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by every getResult call, so at most 256 programs run at once; further tasks wait in
	 * the pool's queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(256);

	public static String getResult(String LIB, String RpgCallArg) {
		AS400 as400 = null;
		Map<String, Object> data = new HashMap<>();
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// The connection is taken before the name check, so the finally block also returns it
			// when the name is rejected.
			as400 = AS400ConnectionPoolManager.getConnection();

			if (!isWithinLibrary(LIB)) {
				throw new IllegalArgumentException("Invalid program name: " + LIB);
			}

			final String CMD = "/QSYS.LIB/RUN" + RpgEnvironment + "BTN.LIB/" + LIB;

			if (as400 != null) {
				JsonNode rootNode;
				// RpgCallArg is a JSON array whose elements carry type, length, precision, value
				// and name; the array order is the program's parameter order.
				rootNode = objectMapper.readTree(RpgCallArg);
				Integer fieldLength = rootNode.size();
				ProgramParameter[] params = new ProgramParameter[fieldLength];

				for (int j = 0; j < fieldLength; j++) {
					JsonNode node = rootNode.get(j);

					String type = node.path("type").asText();
					// A missing length or precision reads as empty text, so parseInt throws and
					// the outer catch answers with G99.
					int length = Integer.parseInt(node.path("length").asText());
					int scale = Integer.parseInt(node.path("precision").asText());
					String value = node.path("value").asText();

					// An empty numeric value becomes "0" because new BigDecimal cannot parse an
					// empty string.
					if (value == null || value.isEmpty()) {
						if ("NUMERIC".equals(type) || "SIGNED".equals(type)) {
							value = "0";
						} else {
							value = "";
						}
					}

					// NUMERIC and SIGNED go in as zoned decimal; with length 5, precision 2 and
					// value 12.34 the five bytes hold 012.34.
					if ("NUMERIC".equals(type) || "SIGNED".equals(type)) {
						params[j] = new ProgramParameter(
								new AS400ZonedDecimal(length, scale).toBytes(new BigDecimal(value)), length);
					} else {
						params[j] = new ProgramParameter(new AS400Text(length).toBytes(value), length);
					}
				}

				// Set up the name of the program to call and the list of
				// parameters.
				ProgramCall pgm = new ProgramCall(as400, CMD, params);
				pgm.setTimeOut(TimeToLeave);

				boolean result = false;

				// pgm.run executes on a pool thread, so this thread can stop waiting after the
				// timeout instead of blocking on the host.
				Callable<Boolean> task = () -> {
					try {
						return pgm.run();
					} catch (Exception e) {
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						Log.logErrorChar("Create Executor 1", errors.toString());
						return false;
					}
				};

				Future<Boolean> future = null;
				try {
					future = executor.submit(task);
				} catch (Exception e) {
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					Log.logErrorChar("Create Executor 2", errors.toString());
				}

				try {
					result = future.get(TimeToLeave, TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					System.err.println("ProgramCall timed out.");
					future.cancel(true);
					// The cancel does not stop a call waiting on the host; ending it keeps the call off
					// the connection that the finally block hands back to the pool.
					as400.disconnectAllServices();
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					Log.logErrorChar("Create Executor 3", errors.toString());
					data.put("responseCode", "G99");
					data.put("responseDescription", "Core Timeout.");
					data.put("ofree",
							"00081F2   Core Timeout.                                          9990000000000000000000");

					return new ObjectMapper().writeValueAsString(data);
				}

				// params[j] still lines up with rootNode.get(j), so each output is decoded with
				// the same length and precision it was sent with.
				if (result) {
					for (int j = 0; j < fieldLength; j++) {
						JsonNode node = rootNode.get(j);

						String type = node.path("type").asText();
						int length = Integer.parseInt(node.path("length").asText());
						String name = node.path("name").asText();
						int scale = Integer.parseInt(node.path("precision").asText());

						if ("NUMERIC".equals(type) || "SIGNED".equals(type)) {
							// The zoned bytes are read back as text, so a negative sign shows as
							// the last character; with length 5 and precision 2, "0123}" becomes
							// -1230 in getSign and -12.30 after movePointLeft.
							data.put(name,
									getSign(new AS400Text(length).toObject(params[j].getOutputData()).toString()).movePointLeft(scale));
						} else {

							// Only ofree keeps its padding, so its fixed character positions
							// survive in the reply.
							if (!"ofree".equals(name)) {
								data.put(name, new AS400Text(length).toObject(params[j].getOutputData()).toString()
										.trim());
							} else {
								data.put(name, new AS400Text(length).toObject(params[j].getOutputData()).toString());
							}
						}
					}
				} else {
					// A false result from run puts the host's messages under "error" instead of
					// decoding the outputs.
					AS400Message[] msgList = pgm.getMessageList();
					data.put("error", Arrays.toString(msgList));
				}

				return new ObjectMapper().writeValueAsString(data);
			} else {
				data.put("responseCode", "G01");
				data.put("responseDescription", "Failed to establish connection to CORE.");
				data.put("ofree",
						"00081F2   Failed to establish connection to CORE.               9990000000000000000000                                                   ");
				data.put("ENV", System.getenv("ENV"));
				data.put("LANG", System.getenv("LANG"));

				return new ObjectMapper().writeValueAsString(data);
			}

		} catch (Exception ex) {
			// Any failure above, such as bad JSON, a rejected name or an unparsable number, ends
			// here; LIB carries the environment suffix, not the program name.
			data.put("responseCode", "G99");
			data.put("responseDescription", "Error :" + ex.getMessage());
			data.put("LIB", RpgEnvironment);

			String rspStr = null;
			try {
				rspStr = new ObjectMapper().writeValueAsString(data);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}

			return rspStr;
		} finally {
			// This runs after every return above, including the timeout reply.
			if (as400 != null) {
				try {
					// return pool
					AS400ConnectionPoolManager.returnConnectionToPool(as400);
				} catch (Exception ex) {
					// If the pool will not take the connection back, all its services are ended.
					as400.disconnectService(AS400.COMMAND);
					as400.disconnectAllServices();
				}
			}
		}
	}

	/**
	 * Accepts only a relative name whose segments are all non-empty and are neither "." nor "..";
	 * split with limit -1 keeps trailing empty segments, so "A/" and "A/../B" both fail.
	 */
	private static boolean isWithinLibrary(String name) {
		if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("\\")) {
			return false;
		}
		for (String part : name.split("/", -1)) {
			if (part.isEmpty() || "..".equals(part) || ".".equals(part)) {
				return false;
			}
		}
		return true;
	}

	public static String getPolicy() {
		try {
			ObjectMapper objectMapper = new ObjectMapper();

			final String env = System.getenv("ENV");
			// Unlike the static initializer, any ENV other than QA or PD falls back to the dv
			// policy instead of failing.
			MbPolicy customPolicy = MbPolicy.getPolicy("UserDefined", "{CORE_RPG_PLC}:as400" + ("QA".equals(env) ? "qa" : "PD".equals(env) ? "pd" : "dv"));

			String systemName = "";
			String userId = "";
			String password = "";

			if (customPolicy != null) {
				systemName = customPolicy.getPropertyValueAsString("As400Host");
				userId = customPolicy.getPropertyValueAsString("As400User");
				password = customPolicy.getPropertyValueAsString("As400Password");
			} else {
				throw new Exception("Policy custom not found");
			}

			Map<String, String> data = new HashMap<>();
			data.put("systemName", systemName);
			data.put("userName", userId);
			data.put("password", password);

			return objectMapper.writeValueAsString(data);
		} catch (JsonProcessingException e) {
			// Failures come back as plain text starting with "error :: ", not as JSON.
			return "error :: " + e.getMessage();
		} catch (Exception e) {
			return "error :: " + e.getMessage();
		}
	}

	public static String switchMode() {
		Map<String, Object> data = new HashMap<>();

		try {
			// Serialization can only fail in rare cases, so this returns the "000" reply, and null
			// only when writing the map fails.
			AS400ConnectionPoolManager.close();

			data.put("responseCode", "000");
			data.put("responseDescription", "Core Switch to EOD");

			return new ObjectMapper().writeValueAsString(data);
		} catch (JsonProcessingException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Log.logErrorChar("Create Executor 4", errors.toString());
		}

		return null;
	}

	// A trailing '}' or 'J'..'R' marks a negative zoned value; it stands for the last digit 0..9.
	public static BigDecimal getSign(String value) {
		Map<Character, String> charMap = new HashMap<>();

		charMap.put('}', "0");
		charMap.put('J', "1");
		charMap.put('K', "2");
		charMap.put('L', "3");
		charMap.put('M', "4");
		charMap.put('N', "5");
		charMap.put('O', "6");
		charMap.put('P', "7");
		charMap.put('Q', "8");
		charMap.put('R', "9");

		BigDecimal sign = new BigDecimal(0);
		// Only the final character is tested: "0012R" becomes "00129" and then -129, while a
		// trailing digit parses as a positive value.
		char lastChar = value.charAt(value.length() - 1);
		if (charMap.containsKey(lastChar)) {
			String replaced = value.substring(0, value.length() - 1);
			replaced += charMap.get(lastChar);
			sign = new BigDecimal(replaced).negate();
		} else {
			sign = new BigDecimal(value);
		}

		return sign;
	}
}
