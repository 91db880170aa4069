/*
 * Runs the adapter over a real serial line: socat joins two pseudo-terminals, the j2mod slave
 * serves one end and the adapter's channel opens the other. For each encoding the test writes a
 * float and a coil, reads both back and checks the coil on the device side. It then waits for one
 * subscription delivery that holds both values.
 */
package com.ge.dspmicro.machineadapter.modbus;

import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.config;
import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.register;
import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.subscription;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.machineadapter.modbus.example.ModbusDevice;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The adapter on one end of a socat pty pair, the device stand-in on the other.
 */
class ModbusSerialTest {
	static final String REGISTERS = register("Temperature", "FLOAT", 0, "HOLDING", "") + register("Pump", "BOOLEAN", 3, "COIL", "");

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "rtu", "ascii" })
	void writesReadsAndSubscribes(String encoding) throws Exception {
		Path adapterEnd = dir.resolve("ttyA");
		Path deviceEnd = dir.resolve("ttyB");
		// Needs socat on the PATH, or start throws IOException; raw and echo=0 keep the line from
		// altering or echoing the frames.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + adapterEnd, "pty,raw,echo=0,link=" + deviceEnd)
				.inheritIO().start();
		ModbusDevice device = null;
		AdapterHost host = null;
		try {
			// Waits up to 50 × 100 ms = 5 s for both links; if they never appear, the loop simply
			// ends and the next step runs anyway.
			for (int i = 0; i < 50 && !(Files.exists(adapterEnd) && Files.exists(deviceEnd)); i++) {
				Thread.sleep(100);
			}
			device = ModbusDevice.serial(deviceEnd.toString(), encoding);
			// Only baud rate, encoding and parity are set here; the device side uses 9600 baud, no
			// parity, 2 stop bits and 7 data bits for ascii or 8 for rtu, so the adapter's
			// defaults must match.
			String channel = "protocol=\"SERIAL\" portName=\"" + adapterEnd + "\" baudRate=\"9600\" encoding=\"" + encoding
					+ "\" parity=\"NONE\"";
			// the subscription starts after the writes: the first write is the first call on the port
			host = new AdapterHost(dir, config(channel, REGISTERS, subscription("serial", AdapterHost.secondsAhead(3), "Temperature", "Pump")),
					"PDATAVALUE");
			host.adapter.writeData(host.id("Temperature"), new PDataValue(null, new PEnvelope(36.6f)));
			host.adapter.writeData(host.id("Pump"), new PDataValue(null, new PEnvelope(true)));
			assertEquals(36.6f, host.adapter.readData(host.id("Temperature")).getEnvelope().getValue());
			assertEquals(true, host.adapter.readData(host.id("Pump")).getEnvelope().getValue());
			assertTrue(device.getProcessImage().getDigitalOut(3).isSet());

			// The start point lies 2 to 3 s ahead and the interval is 100 ms, so 6 s leaves room;
			// the first delivery already holds both written values.
			List<PDataValue> values = host.values.poll(6, TimeUnit.SECONDS);
			assertNotNull(values, "no delivery");
			Map<String, Object> delivered = new HashMap<>();
			for (PDataValue value : values) {
				delivered.put(value.getNodeName(), value.getEnvelope().getValue());
			}
			assertEquals(Map.of("Temperature", 36.6f, "Pump", true), delivered);
		} finally {
			if (host != null)
				host.stop();
			if (device != null)
				device.close();
			socat.destroy();
			// socat removes its links as it ends, and the temporary folder is removed after the test
			socat.waitFor();
		}
	}
}
