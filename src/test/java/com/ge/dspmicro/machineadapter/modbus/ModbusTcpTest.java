/*
 * Drives the adapter against a j2mod slave over TCP/IP on loopback, with a fresh device on a free
 * port for each test. The tests cover reads and writes in both data formats, refused writes,
 * unknown nodes, subscription delivery and removal, reload and deletion of the file, behaviour
 * once the device is gone, bit writes and start points. Values are checked both through the
 * adapter and on the device's process image.
 */
package com.ge.dspmicro.machineadapter.modbus;

import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.config;
import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.register;
import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.subscription;
import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.tcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.example.ModbusDevice;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;
import com.ge.predixmachine.datamodel.datacomm.Data;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ModbusTcpTest {
	/**
	 * Temperature takes holding registers 0-1 and Counter takes 2-3; Pump and Pressure both use
	 * address 0, but in the coil and input tables, so they do not overlap.
	 */
	static final String REGISTERS = register("Temperature", "FLOAT", 0, "HOLDING", "")
			+ register("Counter", "INTEGER", 2, "HOLDING", "")
			+ register("Label", "STRING", 4, "HOLDING", "count=\"4\"")
			+ register("Pump", "BOOLEAN", 0, "COIL", "")
			+ register("Pressure", "SHORT", 0, "INPUT", "");
	static final String COILS = register("Coil0", "BOOLEAN", 0, "COIL", "") + register("Coil1", "BOOLEAN", 1, "COIL", "");

	@TempDir
	Path dir;
	int port;
	ModbusDevice device;
	AdapterHost host;

	@BeforeEach
	void startDevice() throws Exception {
		// A new port and device for each test, so no state carries from one test to the next.
		port = AdapterHost.freePort();
		device = ModbusDevice.tcp(port);
	}

	@AfterEach
	void stop() {
		// host stays null when a test fails before creating it; the device is closed either way.
		if (host != null)
			host.stop();
		device.close();
	}

	void write(String node, Object value) {
		// Both helpers resolve the name through AdapterHost.id, which throws for an unknown name.
		host.adapter.writeData(host.id(node), new PDataValue(null, new PEnvelope(value)));
	}

	Object read(String node) {
		return host.adapter.readData(host.id(node)).getEnvelope().getValue();
	}

	@Test
	void writesThenReadsData() throws Exception {
		host = new AdapterHost(dir, config(tcp(port), REGISTERS, ""), "PDATAVALUE");
		write("Temperature", 21.5f);
		write("Counter", 123456);
		write("Label", "pump7");
		write("Pump", true);
		assertEquals(21.5f, read("Temperature"));
		assertEquals(123456, read("Counter"));
		assertEquals("pump7", read("Label"));
		assertEquals(true, read("Pump"));
		// The coil is checked on the device too, so the round trip cannot hide a write that never
		// left the adapter.
		assertTrue(device.getProcessImage().getDigitalOut(0).isSet());

		// Input registers are read-only, so the write is refused with the node's description in
		// the message.
		ModbusMachineAdapterException input = assertThrows(ModbusMachineAdapterException.class, () -> write("Pressure", (short) 1));
		assertTrue(input.getMessage().startsWith("Cannot write to an input register: Name: Pressure"), input.getMessage());
		assertTrue(input.getMessage().contains("RegisterType:INPUT"), input.getMessage());
		UUID unknown = UUID.randomUUID();
		ModbusMachineAdapterException missing = assertThrows(ModbusMachineAdapterException.class, () -> host.adapter.readData(unknown));
		assertEquals("Node " + unknown + " not found.", missing.getMessage());
	}

	@Test
	void writesThenReadsEdgeData() throws Exception {
		host = new AdapterHost(dir, config(tcp(port), REGISTERS, ""), "EDGEDATA");
		// EDGEDATA values travel as a Data body whose first entry carries the typed field.
		host.adapter.writeEdgeData(host.id("Temperature"), EdgeData.newBuilder().addBody(Data.newBuilder().setFloatData(-3.25f)).build());
		host.adapter.writeEdgeData(host.id("Label"), EdgeData.newBuilder().addBody(Data.newBuilder().setStringData("valve")).build());
		EdgeData temperature = host.adapter.readEdgeData(host.id("Temperature"));
		assertEquals(-3.25f, temperature.getBody(0).getFloatData());
		assertEquals("Temperature", temperature.getNodeName());
		assertEquals("valve", host.adapter.readEdgeData(host.id("Label")).getBody(0).getStringData());
	}

	@Test
	void dataSubscriptionDeliversAllItsNodes() throws Exception {
		// -1 starts the subscription at once, so early deliveries may come before the writes
		// below.
		host = new AdapterHost(dir, config(tcp(port), REGISTERS, subscription("all", -1, "Temperature", "Counter", "Label", "Pump", "Pressure")), "PDATAVALUE");
		write("Temperature", 7.5f);
		write("Label", "abc");
		// Set on the device directly, so only a read can bring this value to the adapter.
		device.getProcessImage().getDigitalOut(0).set(true);
		Map<String, Object> delivered = new HashMap<>();
		// Polls until a delivery shows both the coil and the written label; each wait lasts up to
		// 3 s, and a null means nothing came.
		while (!Boolean.TRUE.equals(delivered.get("Pump")) || !"abc".equals(delivered.get("Label"))) {
			List<PDataValue> values = host.values.poll(3, TimeUnit.SECONDS);
			assertNotNull(values, "no delivery");
			for (PDataValue value : values) {
				assertEquals(PQuality.QualityEnum.GOOD, value.getQuality().getQuality());
				delivered.put(value.getNodeName(), value.getEnvelope().getValue());
			}
		}
		// Counter and Pressure were never written and hold the device's initial 0; map equality
		// also checks the boxed types, Integer for INTEGER and Short for SHORT.
		assertEquals(Map.of("Temperature", 7.5f, "Counter", 0, "Label", "abc", "Pump", true, "Pressure", (short) 0), delivered);

		UUID id = host.adapter.getSubscriptions().get(0).getId();
		host.adapter.removeDataSubscription(id);
		// The delete callback has already run when removeDataSubscription returns.
		assertEquals(List.of(id), host.deleted);
		// a read already under way may still deliver
		Thread.sleep(200);
		host.values.clear();
		// 500 ms spans five 100 ms intervals, so a subscription that was still live would have
		// delivered.
		assertNull(host.values.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void edgeDataSubscriptionDeliversAnEdgeDataList() throws Exception {
		host = new AdapterHost(dir, config(tcp(port), REGISTERS, subscription("all", -1, "Counter", "Pump")), "EDGEDATA");
		write("Counter", -42);
		Map<String, Data> delivered = new HashMap<>();
		while (delivered.get("Counter") == null || delivered.get("Counter").getIntData() != -42) {
			EdgeDataList list = host.edgeData.poll(3, TimeUnit.SECONDS);
			assertNotNull(list, "no delivery");
			// Every list carries one EdgeData per subscribed node, which makes two here.
			assertEquals(2, list.getEdgeDataCount());
			for (EdgeData edgeData : list.getEdgeDataList()) {
				delivered.put(edgeData.getNodeName(), edgeData.getBody(0));
			}
		}
		assertEquals(-42, delivered.get("Counter").getIntData());
		assertEquals(Data.DataCase.BOOLEAN_DATA, delivered.get("Pump").getDataCase());
	}

	@Test
	void xmlMonitorCallsReloadAndDrop() throws Exception {
		host = new AdapterHost(dir, config(tcp(port), REGISTERS, ""), "PDATAVALUE");
		// The file is replaced by one holding a single DOUBLE at holding register 20; the test
		// calls the listener methods itself, as the XML monitor would.
		Files.writeString(dir.resolve(AdapterHost.FILE), config(tcp(port), register("Speed", "DOUBLE", 20, "HOLDING", ""), ""));
		host.adapter.xmlFileUpdated(AdapterHost.FILE);
		List<PDataNode> nodes = host.adapter.getNodes();
		assertEquals(1, nodes.size());
		assertEquals("Speed", nodes.get(0).getName());
		write("Speed", 2.5d);
		assertEquals(2.5d, read("Speed"));

		host.adapter.xmlFileDeleted(AdapterHost.FILE);
		// Deleting the file stops the adapter and drops every node.
		assertEquals(MachineAdapterState.Stopped, host.adapter.getState());
		assertTrue(host.adapter.getNodes().isEmpty());
	}

	@Test
	void nullDataRetentionGivesBadValueOrError() throws Exception {
		// Closed before the adapter starts, so every read finds nothing listening on the port.
		device.close();
		String xml = config(tcp(port), REGISTERS, "");
		host = new AdapterHost(dir, xml, "PDATAVALUE", "com.ge.dspmicro.machineadapter.modbus.nullDataRetentionBehavior", "true");
		PDataValue value = host.adapter.readData(host.id("Temperature"));
		assertEquals(PQuality.QualityEnum.BAD, value.getQuality().getQuality());
		// With retention on, a failed read yields BAD quality and a zero of the node's type, 0f
		// for FLOAT.
		assertEquals(0f, value.getEnvelope().getValue());
		host.stop();

		host = new AdapterHost(dir, xml, "PDATAVALUE", "com.ge.dspmicro.machineadapter.modbus.nullDataRetentionBehavior", "false");
		ModbusMachineAdapterException e = assertThrows(ModbusMachineAdapterException.class, () -> read("Temperature"));
		// With retention off, the same failed read throws instead.
		assertEquals("No valid data could be read from the channel.", e.getMessage());
	}

	@Test
	void booleanBitWriteSetsItsBitAndKeepsTheOthers() throws Exception {
		host = new AdapterHost(dir, config(tcp(port), register("Alarm", "BOOLEAN", 8, "HOLDING", "bitIndex=\"3\"")
				+ register("Door", "BOOLEAN", 9, "HOLDING", "bitIndex=\"5\""), ""), "PDATAVALUE",
				"com.ge.dspmicro.machineadapter.modbus.nullDataRetentionBehavior", "true");
		// Register 8 starts with bit 8 set (0x0100); setting bit 3 adds 0x0008 to give 0x0108, so
		// the write reads the register first and keeps its other bits.
		device.getProcessImage().getRegister(8).setValue(0x0100);
		host.adapter.writeData(host.id("Alarm"), new PDataValue(null, new PEnvelope(true)));
		assertEquals(0x0108, device.getProcessImage().getRegister(8).getValue());
		assertEquals(true, host.adapter.readData(host.id("Alarm")).getEnvelope().getValue());

		host.adapter.writeEdgeData(host.id("Door"), EdgeData.newBuilder().addBody(Data.newBuilder().setBooleanData(true)).build());
		// Register 9 starts at 0, so setting bit 5 gives 0x0020.
		assertEquals(0x0020, device.getProcessImage().getRegister(9).getValue());
		assertEquals(true, host.adapter.readEdgeData(host.id("Door")).getBody(0).getBooleanData());

		// once the device is gone: the bit last written is kept, and no bit is written over a register that was not read
		host.adapter.writeData(host.id("Alarm"), new PDataValue(null, new PEnvelope(false)));
		device.close();
		assertEquals(false, host.adapter.readData(host.id("Alarm")).getEnvelope().getValue());
		// Setting a bit needs the register's current value first, and that read now fails.
		ModbusMachineAdapterException e = assertThrows(ModbusMachineAdapterException.class,
				() -> host.adapter.writeData(host.id("Alarm"), new PDataValue(null, new PEnvelope(true))));
		assertEquals("No valid data could be read from the channel.", e.getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "PDATAVALUE", "EDGEDATA" })
	void everyCoilOfABlockGetsItsOwnValue(String format) throws Exception {
		// Set before the adapter starts, so the first delivery already holds it.
		device.getProcessImage().getDigitalOut(1).set(true);
		host = new AdapterHost(dir, config(tcp(port), COILS, subscription("coils", -1, "Coil0", "Coil1")), format);
		Map<String, Object> delivered = new HashMap<>();
		if (format.equals("PDATAVALUE")) {
			List<PDataValue> values = host.values.poll(3, TimeUnit.SECONDS);
			assertNotNull(values, "no delivery");
			for (PDataValue value : values) {
				delivered.put(value.getNodeName(), value.getEnvelope().getValue());
			}
		} else {
			EdgeDataList values = host.edgeData.poll(3, TimeUnit.SECONDS);
			assertNotNull(values, "no delivery");
			for (EdgeData value : values.getEdgeDataList()) {
				delivered.put(value.getNodeName(), value.getBody(0).getBooleanData());
			}
		}
		// Coil0 false beside Coil1 true shows that each coil takes its own bit from the block read
		// rather than the first one.
		assertEquals(Map.of("Coil0", false, "Coil1", true), delivered);
	}

	@Test
	void subscriptionStartsAtItsStartPoint() throws Exception {
		// secondsAhead(3) lies 2 to 3 s away: nothing may arrive in the first second, and the next
		// 4 s reach past the start point.
		host = new AdapterHost(dir, config(tcp(port), COILS, subscription("later", AdapterHost.secondsAhead(3), "Coil0")), "PDATAVALUE");
		assertNull(host.values.poll(1, TimeUnit.SECONDS), "delivered before its start point");
		assertNotNull(host.values.poll(4, TimeUnit.SECONDS), "nothing delivered after its start point");
	}
}
