/*
 * Carries the modbus adapter's failures as a MachineAdapterException, with a message and an
 * optional cause; the tests check its message text.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;

/**
 * Thrown by the modbus machine adapter.
 */
public class ModbusMachineAdapterException extends MachineAdapterException {
	private static final long serialVersionUID = 1L;

	public ModbusMachineAdapterException(String message) {
		super(message);
	}

	public ModbusMachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
