// Stand-in for the IBM App Connect Enterprise runtime class: in ACE the runtime provides it.
package com.ibm.broker.plugin;

import java.util.GregorianCalendar;

/**
 * A calendar; set its fields with the Calendar setters.
 */
public class MbTimestamp extends GregorianCalendar {
}
