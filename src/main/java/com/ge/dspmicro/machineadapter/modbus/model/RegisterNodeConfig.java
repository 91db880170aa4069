/*
 * JAXB binding of one register element: required name, address and register type attributes, plus
 * an optional data type, count and bit index.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A register, coil or discrete input of a unit: one node of the adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RegisterNodeConfig {
	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute(required = true)
	private int address;
	@XmlAttribute(required = true)
	private String registerType;
	/**
	 * Optional: dataType is null when absent, and count and bitIndex are 0.
	 */
	@XmlAttribute
	private String dataType;
	@XmlAttribute
	private int count;
	@XmlAttribute
	private int bitIndex;

	public String getName() {
		return name;
	}

	public int getAddress() {
		return address;
	}

	public String getRegisterType() {
		return registerType;
	}

	public String getDataType() {
		return dataType;
	}

	public int getCount() {
		return count;
	}

	public int getBitIndex() {
		return bitIndex;
	}
}
