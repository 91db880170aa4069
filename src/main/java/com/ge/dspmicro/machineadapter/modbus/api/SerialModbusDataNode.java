/*
 * Data node reached over a serial port, with its port name, baud rate, parity, data bits, stop
 * bits and framing encoding. Setting the parity resets the stop bits, and setting the encoding
 * resets the data bits. Call those setters before setStopBits or setDataBits if explicit values
 * should stick. The node's address is built from the local host name plus the port name, and the
 * port name alone serves as the connection key.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.UUID;

public class SerialModbusDataNode extends ModbusDataNode implements Cloneable {
	private String portName;
	private int baudRate = 9600;
	private ParityType parity = ParityType.NONE;
	private int dataBits = 8;
	private int stopBits = 2;
	private String encoding = "rtu";


	public enum ParityType {
		NONE, ODD, EVEN, MARK, SPACE
	}

	public SerialModbusDataNode() {
		// Leaves every field unset except the defaults declared in this class and its parent; all
		// other values are expected to come later through setters.
		super(null, null, null, 0, 0, null, null, null);
	}

	public SerialModbusDataNode(UUID machineAdapterID, String name, UUID id, int unitId, int registerAddress,
			RegisterType registerType,
			PDataType dataType) {
		super(machineAdapterID, name, id, unitId, registerAddress, registerType, dataType, Protocol.SERIAL);
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public ParityType getParity() {
		return parity;
	}

	public void setParity(ParityType parity) {
		this.parity = parity;
		// NONE forces 2 stop bits and EVEN or ODD force 1. MARK and SPACE keep the current value.
		if(this.parity == ParityType.NONE)
			this.setStopBits(2);
		else if (this.parity==ParityType.EVEN || this.parity == ParityType.ODD)
			this.setStopBits(1);
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
		// "rtu" forces 8 data bits and "ascii" forces 7, ignoring case. Other values keep the
		// current data bits, and a null encoding throws NullPointerException.
		if(this.encoding.equalsIgnoreCase("rtu"))
			this.setDataBits(8);
		else if (this.encoding.equalsIgnoreCase("ascii"))
			this.setDataBits(7);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("SerialEncoding:"+encoding+"\t");
		sb.append("SerialPortName:" + portName + "\t");
		sb.append("SerialBaudRate:" + baudRate + "\t");
		sb.append("SerialDataBits:" + dataBits + "\t");
		sb.append("SerialParity:" + parity + "\t");
		sb.append("SerialStopBits:" + stopBits);
		return sb.toString();
	}

	/** Note: The port name will be prefixed with the local host name if available **/
	@Override
	public URI getAddress() {
		String hostname;
		try {
			// The trailing dot separates host and port name; if the local host cannot be resolved,
			// the authority is the port name alone.
			hostname = InetAddress.getLocalHost().getHostName() + ".";
		} catch (UnknownHostException e1) {
			hostname  = "";
		}
		try {
			return new URI("com.ge.dspmicro.machineadapter.modbus",  hostname + getPortName(), "/" + getUnitId() + "/" + getRegisterAddress(), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SerialModbusDataNode clone = (SerialModbusDataNode)super.clone();
		clone.baudRate = baudRate;
		clone.dataBits = dataBits;
		clone.encoding = encoding;
		clone.parity = parity;
		clone.portName = portName;
		clone.stopBits = stopBits;
		return clone;
	}

	@Override
	public String connectionKey() {
		// Nodes on the same port share one key and so one serial channel, whatever their unit ids.
		return portName;
	}
}
