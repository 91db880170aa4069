package com.ge.dspmicro.machineadapter.modbus.api;

/**
 * Constants of the modbus machine adapter.
 */
public interface IModbusConstants {
}
