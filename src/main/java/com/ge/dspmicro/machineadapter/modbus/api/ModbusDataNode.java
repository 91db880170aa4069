/*
 * Describes one Modbus point to read: which unit and register, which register type and value type,
 * and how to order its bytes and bits. Concrete subclasses add the transport settings and supply
 * both the node's URI address and a key that groups nodes sharing one connection. The byte and bit
 * order flags and base addresses start at fixed defaults and change only through setters.
 * getRegisterCount turns the value type into the number of 16-bit registers a read must span.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.URI;
import java.util.UUID;

public abstract class ModbusDataNode extends PDataNode implements Cloneable {
	private int unitId;
	private Protocol protocol;

	/**
	 * Defaults for offset and ordering: zero base offsets, default Modbus byte order, low word
	 * first for 16- and 32-bit parts, and most-significant-bit ordering off.
	 */
	private int regBaseAddress = 0;
	private int bitBaseAddress = 0;
	private boolean defaultModbusByteOrder = true;
	private boolean first16BitLow = true;
	private boolean first32BitLow = true;
	private boolean mostSigBit = false;

	private int registerAddress;
	private RegisterType registerType;
	private PDataType dataType;
	private int count;
	/**
	 * Used by getRegisterCount as the register span for STRING values.
	 */
	private int bitIndex;

	public ModbusDataNode(UUID machineAdapterID, String name, UUID id, int unitId, int registerAddress,
			RegisterType registerType,
			PDataType dataType,
			Protocol protocol) {
		super(machineAdapterID, name, id);
		this.unitId = unitId;
		this.registerAddress = registerAddress;
		this.registerType = registerType;
		this.dataType = dataType;
		this.protocol = protocol;
	}

	@Deprecated
	public enum DataType {
		INTEGER, DECIMAL
	}

	public enum RegisterType {
		INPUT,
		HOLDING,
		DISCRETE,
		COIL;
	}

	/**
	 * Full address path of this particular node
	 */
	public abstract URI getAddress();

	/**
	 * The protocol (TCP/IP or Serial) for this node.
	 */
	public enum Protocol {
		TCP_IP, SERIAL;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public int getRegisterAddress() {
		return registerAddress;
	}

	public void setRegisterAddress(int registerAddress) {
		this.registerAddress = registerAddress;
	}

	public PDataType getDataType() {
		return dataType;
	}

	public void setDataType(PDataType dataType){
		this.dataType = dataType;
	}

	public RegisterType getRegisterType() {
		return registerType;
	}

	public void setRegisterType(RegisterType registerType) {
		this.registerType = registerType;
	}

	public void setAddress(URI address) {
		// The address is always derived from the subclass's own fields by getAddress, so setting
		// it directly is refused with UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getBitIndex() {
		return bitIndex;
	}

	public void setBitIndex(int bitIndex) {
		this.bitIndex = bitIndex;
	}

	public int getRegBaseAddress() {
		return regBaseAddress;
	}

	public void setRegBaseAddress(int regBaseAddress) {
		this.regBaseAddress = regBaseAddress;
	}

	public int getBitBaseAddress() {
		return bitBaseAddress;
	}

	public void setBitBaseAddress(int bitBaseAddress) {
		this.bitBaseAddress = bitBaseAddress;
	}

	public boolean isDefaultModbusByteOrder() {
		return defaultModbusByteOrder;
	}

	public void setDefaultModbusByteOrder(boolean defaultModbusByteOrder) {
		this.defaultModbusByteOrder = defaultModbusByteOrder;
	}

	public boolean isFirst16BitLow() {
		return first16BitLow;
	}

	public void setFirst16BitLow(boolean first16BitLow) {
		this.first16BitLow = first16BitLow;
	}

	public boolean isFirst32BitLow() {
		return first32BitLow;
	}

	public void setFirst32BitLow(boolean first32BitLow) {
		this.first32BitLow = first32BitLow;
	}

	public boolean isMostSigBit() {
		return mostSigBit;
	}

	public void setMostSigBit(boolean mostSigBit) {
		this.mostSigBit = mostSigBit;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// After the superclass copy, every Modbus field is copied onto the result, so the clone
		// has the same addressing and ordering settings; subclasses cast this result and then copy
		// their own fields.
		ModbusDataNode clone = (ModbusDataNode) super.clone();
		clone.bitBaseAddress = bitBaseAddress;
		clone.bitIndex = bitIndex;
		clone.count = count;
		clone.dataType = dataType;
		clone.defaultModbusByteOrder = defaultModbusByteOrder;
		clone.first16BitLow = first16BitLow;
		clone.first32BitLow = first32BitLow;
		clone.mostSigBit = mostSigBit;
		clone.protocol = protocol;
		clone.regBaseAddress = regBaseAddress;
		clone.registerAddress = registerAddress;
		clone.registerType = registerType;
		clone.unitId = unitId;
		return clone;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + getName() + "\t");
		sb.append("Protocol: " + protocol + "\t");
		sb.append("UnitId:" + unitId + "\t");
		sb.append("Register:" + registerAddress + "\t");
		sb.append("RegisterType:" + registerType + "\t");
		sb.append("DataType:" + dataType + "\t");
		sb.append("Count:" + count + "\t");
		sb.append("BitIndex:" + bitIndex + "\t");
		sb.append("RegisterBaseAddress:" + regBaseAddress + "\t");
		sb.append("BitBaseAddress:" + bitBaseAddress + "\t");
		sb.append("DefaultModbusByteOrder:" + this.isDefaultModbusByteOrder() + "\t");
		sb.append("First16BitLow:" + this.isFirst16BitLow() + "\t");
		sb.append("First32BitLow:" + this.isFirst32BitLow() + "\t");
		sb.append("MSB:" + isMostSigBit() + "\t");
		return sb.toString();
	}

	/**
	 * Distinct key for the underlying communication channel of this modbus data node
	 */
	public abstract String connectionKey();

	/**
	 * gets the number of modbus registers for the data node's data type
	 */
	public int getRegisterCount() {
		// dataType must be non-null, because a switch on a null enum throws NullPointerException.
		// For example, a FLOAT spans 2 registers and a DOUBLE spans 4.
		switch (dataType) {
		case BYTE:
		case SHORT:
		case BOOLEAN:
			return 1;
		case INTEGER:
		case FLOAT:
			return 2;
		case LONG:
		case DOUBLE:
			return 4;
		case STRING:
			// A string spans count registers; with count at 0 or negative it still spans 1.
			return (count > 0 ? count : 1);
		}
		// Any type not named in the cases above is treated as one register.
		return 1;
	}

}
