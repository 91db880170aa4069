/*
 * Checks that the adapter turns the XML into typed nodes and refuses a bad file. One test loads a
 * TCP/IP channel and a serial channel and reads back every parsed setting through the node
 * getters. The other feeds three mistakes and expects one exception that names all of them.
 */
package com.ge.dspmicro.machineadapter.modbus;

import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.register;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes its file into its own temporary directory, which AdapterHost also sets as
 * predix.data.dir.
 */
class ModbusConfigurationTest {
	@TempDir
	Path dir;

	@Test
	void loadsTcpIpAndSerialChannels() throws Exception {
		// The TCP/IP channel sets no flags, so its node shows the defaults; the serial channel
		// sets each flag to the opposite value and both bases to 1.
		String xml = "<modbusMachineAdapterConfig><dataNodeConfigs>"
				+ "<channel protocol=\"TCP_IP\" tcpIpAddress=\"127.0.0.1\" tcpIpPort=\"5020\"><unit id=\"1\">"
				+ register("Temperature", "FLOAT", 10, "HOLDING", "") + "</unit></channel>"
				+ "<channel protocol=\"SERIAL\" portName=\"/dev/ttyS9\" baudRate=\"19200\" encoding=\"ascii\" parity=\"even\""
				+ " regBaseAddress=\"1\" bitBaseAddress=\"1\" defaultModbusByteOrder=\"false\" first16BitLow=\"false\""
				+ " first32BitLow=\"false\" mostSigBit=\"true\"><unit id=\"7\">"
				+ register("Label", "STRING", 3, "INPUT", "count=\"5\"") + register("Alarm", "BOOLEAN", 4, "HOLDING", "bitIndex=\"16\"")
				+ "</unit></channel></dataNodeConfigs></modbusMachineAdapterConfig>";
		// Nothing listens at either channel's address, yet the adapter reaches Started, so the
		// assertions rest on parsing alone.
		AdapterHost host = new AdapterHost(dir, xml, "PDATAVALUE");
		assertEquals(MachineAdapterState.Started, host.adapter.getState());
		Map<String, ModbusDataNode> nodes = new HashMap<>();
		for (PDataNode node : host.adapter.getNodes()) {
			// The cast holds for every node; nodes are keyed by name, so a duplicate name would
			// drop one node and fail the size check.
			nodes.put(node.getName(), (ModbusDataNode) node);
		}
		assertEquals(3, nodes.size());

		// TCP_IP yields a TcpIpModbusDataNode and SERIAL yields a SerialModbusDataNode, and each
		// carries its unit's id.
		TcpIpModbusDataNode temperature = (TcpIpModbusDataNode) nodes.get("Temperature");
		assertEquals(PDataType.FLOAT, temperature.getDataType());
		assertEquals(ModbusDataNode.RegisterType.HOLDING, temperature.getRegisterType());
		assertEquals(10, temperature.getRegisterAddress());
		assertEquals(1, temperature.getUnitId());
		assertEquals("127.0.0.1", temperature.getTcpIpAddress());
		assertEquals(5020, temperature.getTcpIpPort());
		assertEquals(0, temperature.getRegBaseAddress());
		assertTrue(temperature.isDefaultModbusByteOrder() && temperature.isFirst16BitLow() && temperature.isFirst32BitLow());
		assertFalse(temperature.isMostSigBit());

		SerialModbusDataNode label = (SerialModbusDataNode) nodes.get("Label");
		assertEquals(PDataType.STRING, label.getDataType());
		assertEquals(ModbusDataNode.RegisterType.INPUT, label.getRegisterType());
		assertEquals(5, label.getCount());
		assertEquals(7, label.getUnitId());
		assertEquals("/dev/ttyS9", label.getPortName());
		assertEquals(19200, label.getBaudRate());
		assertEquals("ascii", label.getEncoding());
		// parity="even" in lowercase maps to ParityType.EVEN, while the encoding keeps its text as
		// written.
		assertEquals(SerialModbusDataNode.ParityType.EVEN, label.getParity());
		assertEquals(1, label.getRegBaseAddress());
		assertEquals(1, label.getBitBaseAddress());
		assertFalse(label.isDefaultModbusByteOrder() || label.isFirst16BitLow() || label.isFirst32BitLow());
		assertTrue(label.isMostSigBit());
		assertEquals(16, nodes.get("Alarm").getBitIndex());
		host.stop();
	}

	@Test
	void refusesAFileWithMistakesNamingEach() throws Exception {
		// There are three mistakes in separate places: an unknown protocol, an unknown parity and
		// a register with no name attribute.
		String xml = "<modbusMachineAdapterConfig><dataNodeConfigs>"
				+ "<channel protocol=\"UDP\"><unit id=\"1\"/></channel>"
				+ "<channel protocol=\"SERIAL\" portName=\"/dev/ttyS9\" baudRate=\"9600\" encoding=\"rtu\" parity=\"X\"><unit id=\"1\">"
				+ "<register dataType=\"SHORT\" address=\"1\" registerType=\"HOLDING\"/></unit></channel>"
				+ "</dataNodeConfigs></modbusMachineAdapterConfig>";
		ModbusMachineAdapterException e = assertThrows(ModbusMachineAdapterException.class,
				() -> new AdapterHost(dir, xml, "PDATAVALUE"));
		// All three appear in one message, so loading gathers every mistake before it throws
		// rather than stopping at the first.
		assertTrue(e.getMessage().contains("protocol UDP"), e.getMessage());
		assertTrue(e.getMessage().contains("parity X"), e.getMessage());
		assertTrue(e.getMessage().contains("register has no name"), e.getMessage());
	}
}
