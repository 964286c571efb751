package com.fenvarix.herndonnail.integration;

import java.util.Date;

/**
 * One of the signed-in client's booked appointments, as MillList lists it.
 */
public class MillObj {
	/**
	 * Package-private; MillList in this package reads the fields directly.
	 */
	int apptId;
	String apptService, empName, apptDate, location;
	Date date;
}
