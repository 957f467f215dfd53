// Stand-in for the IBM App Connect Enterprise runtime class: in ACE the runtime provides it.
package com.ibm.broker.plugin;

public class MbException extends Exception {

	public MbException(String message) {
		super(message);
	}
}
