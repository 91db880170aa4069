/*
 * Data node reached over TCP/IP with a host and a port. The host and port build both the node's
 * URI address and the connection key that groups nodes sharing one socket.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Aggregate Data object in the configuration for this modbus adapter.
 *
 */
public class TcpIpModbusDataNode extends ModbusDataNode  implements Cloneable {
	private String tcpIpAddress;
	private int tcpIpPort;

	public TcpIpModbusDataNode() {
		super(null, null, null, 0, 0, null, null, null);
	}

	public TcpIpModbusDataNode(UUID machineAdapterID, String name, UUID id, int unitId, int registerAddress,
			RegisterType registerType,
			PDataType dataType) {
		super(machineAdapterID, name, id, unitId, registerAddress, registerType, dataType, Protocol.TCP_IP);
	}

	public String getTcpIpAddress() {
		return tcpIpAddress;
	}

	public void setTcpIpAddress(String tcpIpAddress) {
		this.tcpIpAddress = tcpIpAddress;
	}

	public int getTcpIpPort() {
		return tcpIpPort;
	}

	public void setTcpIpPort(int tcpIpPort) {
		this.tcpIpPort = tcpIpPort;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("TCPIP Host:" + tcpIpAddress + "\t");
		sb.append("TCPIP Port:" + tcpIpPort);
		return sb.toString();
	}

	@Override
	public URI getAddress() {
		try {
			return new URI("com.ge.dspmicro.machineadapter.modbus",  null, getTcpIpAddress(), getTcpIpPort(), "/" + getUnitId() + "/" + getRegisterAddress(), null, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		TcpIpModbusDataNode clone = (TcpIpModbusDataNode)super.clone();
		clone.tcpIpAddress = tcpIpAddress;
		clone.tcpIpPort = tcpIpPort;
		return clone;
	}

	@Override
	public String connectionKey() {
		// Host "plc" and port 502 give the key "plc:502", so nodes on the same endpoint share a
		// connection whatever their unit ids.
		return getTcpIpAddress() + ":" + getTcpIpPort();
	}
}
