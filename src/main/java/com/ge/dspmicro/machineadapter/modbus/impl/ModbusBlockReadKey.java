/*
 * Key that groups Modbus nodes by register type, protocol, connection string and unit id, so that
 * nodes sharing all four can be read as one set of blocks. Its fields are set only in the
 * constructor, and equals and hashCode use exactly these four fields, which lets it serve as a
 * hash map key.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;

/**
 * Identifies register type, protocol, connection and unit for the blocks
 */
public class ModbusBlockReadKey {
	private ModbusDataNode.RegisterType registerType;
	private ModbusDataNode.Protocol protocol;
	private String connectionKey; 
	private int unitId;
	
	public ModbusBlockReadKey(ModbusDataNode.RegisterType registerType, ModbusDataNode.Protocol protocol, String connectionKey, int unitId) {
		this.registerType = registerType;
		this.protocol = protocol;
		this.connectionKey = connectionKey;
		this.unitId = unitId;
	}
	
	public ModbusDataNode.RegisterType getRegisterType() {
		return registerType;
	}
	public ModbusDataNode.Protocol getProtocol() {
		return protocol;
	}
	public String getConnectionKey() {
		return connectionKey;
	}
	public int getUnitId() {
		return unitId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null connection key adds 0 to the hash, which agrees with equals treating two null
		// connection keys as equal.
		result = prime * result + ((connectionKey == null) ? 0 : connectionKey.hashCode());
		result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
		result = prime * result + ((registerType == null) ? 0 : registerType.hashCode());
		result = prime * result + unitId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		ModbusBlockReadKey other = (ModbusBlockReadKey) obj;
		if (connectionKey == null) {
			if (other.connectionKey != null)
				return false;
		} else if (!connectionKey.equals(other.connectionKey))
			return false;
		// Protocol and register type are enum constants, so comparing them by identity matches
		// equality.
		if (protocol != other.protocol)
			return false;
		if (registerType != other.registerType)
			return false;
		if (unitId != other.unitId)
			return false;
		return true;
	}

}
