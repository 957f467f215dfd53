// Stand-in for the IBM App Connect Enterprise runtime class: in ACE the runtime provides it.
package com.ibm.broker.config.common;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
