/*
 * JAXB binding for one channel element: its attributes give the protocol, a TCP endpoint or serial
 * port settings, base addresses and byte and word order flags, and its nested unit elements fill
 * the unit list. Fields are bound directly and only getters exist, so values come from
 * unmarshalling.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A TCP/IP or serial channel and its units.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelNodeConfig {
	@XmlAttribute(required = true)
	private String protocol;

	/**
	 * Optional attributes left out of the XML keep Java defaults: null for strings, 0 for
	 * tcpIpPort and baudRate.
	 */
	@XmlAttribute
	private String tcpIpAddress;
	@XmlAttribute
	private int tcpIpPort;

	@XmlAttribute
	private String portName;
	@XmlAttribute
	private int baudRate;
	@XmlAttribute
	private String encoding;
	@XmlAttribute
	private String parity;

	/**
	 * These initializers run before unmarshalling sets attributes, so a missing attribute keeps
	 * the value written here.
	 */
	@XmlAttribute
	private int regBaseAddress = 0;
	@XmlAttribute
	private int bitBaseAddress = 0;
	@XmlAttribute
	private boolean defaultModbusByteOrder = true;
	@XmlAttribute
	private boolean first16BitLow = true;
	@XmlAttribute
	private boolean first32BitLow = true;
	@XmlAttribute
	private boolean mostSigBit = false;

	/**
	 * Each unit child element adds one entry. The list starts empty rather than null.
	 */
	@XmlElement(name = "unit")
	private List<UnitNodeConfig> units = new ArrayList<UnitNodeConfig>();

	public List<UnitNodeConfig> getUnits() {
		return units;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * Returns the tcpIpAddress attribute despite the differing getter case.
	 */
	public String getTcpipAddress() {
		return tcpIpAddress;
	}

	public int getTcpIpPort() {
		return tcpIpPort;
	}

	public String getPortName() {
		return portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getParity() {
		return parity;
	}

	public int getRegBaseAddress() {
		return regBaseAddress;
	}

	public int getBitBaseAddress() {
		return bitBaseAddress;
	}

	public boolean isDefaultModbusByteOrder() {
		return defaultModbusByteOrder;
	}

	public boolean isFirst16BitLow() {
		return first16BitLow;
	}

	public boolean isFirst32BitLow() {
		return first32BitLow;
	}

	public boolean isMostSigBit() {
		return mostSigBit;
	}
}
