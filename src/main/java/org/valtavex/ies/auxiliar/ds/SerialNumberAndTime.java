package org.valtavex.ies.auxiliar.ds;

import java.util.Date;

/**
 * Signer serial numbers, in hexadecimal, and signing times of a document, paired by index.
 */
public class SerialNumberAndTime {

	private String[] serialNumbers;
	private Date[] times;

	public void setSerialNumberAndTime(String[] serialNumbers, Date[] times) {
		this.serialNumbers = serialNumbers;
		this.times = times;
	}

	public String[] getSerialNumbers() {
		return serialNumbers;
	}

	public Date[] getTimes() {
		return times;
	}

}
