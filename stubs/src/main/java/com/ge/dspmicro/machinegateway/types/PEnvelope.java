/* Stand-in for Predix Machine SDK's PEnvelope (GE's, not served): holds a node's value. */
package com.ge.dspmicro.machinegateway.types;

public class PEnvelope {
	private Object value;

	public PEnvelope(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
