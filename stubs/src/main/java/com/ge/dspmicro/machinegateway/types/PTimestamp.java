/* Stand-in for Predix Machine SDK's PTimestamp (GE's, not served): the time a value was taken. */
package com.ge.dspmicro.machinegateway.types;

public class PTimestamp {
	private long millis = System.currentTimeMillis();

	@Override
	public String toString() {
		return java.time.Instant.ofEpochMilli(millis).toString();
	}
}
