/* Stand-in for Predix Machine SDK's MachineAdapterException (GE's, not served): unchecked. */
package com.ge.dspmicro.machinegateway.api.adapter;

public class MachineAdapterException extends RuntimeException {
	public MachineAdapterException(String message) {
		super(message);
	}

	public MachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
