/*
 * Pins two rules below the node level: how ModbusBlockReadInfo groups nodes into register blocks,
 * and how the byte and word order flags assemble 32-bit and 64-bit values. The block test feeds
 * nodes straight to ModbusBlockReadInfo. The order test presets a device's registers and reads
 * them through a running adapter.
 */
package com.ge.dspmicro.machineadapter.modbus;

import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.register;
import static com.ge.dspmicro.machineadapter.modbus.AdapterHost.tcp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.RegisterType;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.example.ModbusDevice;
import com.ge.dspmicro.machineadapter.modbus.impl.ModbusBlockReadInfo;
import com.ge.dspmicro.machineadapter.modbus.impl.ModbusBlockReadInfo.RegisterBlock;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModbusRulesTest {
	@TempDir
	Path dir;

	static TcpIpModbusDataNode node(int address, RegisterType registerType, PDataType dataType) {
		// All nodes share unit 1, the address and port 502, so they differ only in register
		// address, register type and data type.
		TcpIpModbusDataNode node = new TcpIpModbusDataNode(null, "n" + address, UUID.randomUUID(), 1, address, registerType, dataType);
		node.setTcpIpAddress("127.0.0.1");
		node.setTcpIpPort(502);
		return node;
	}

	static List<String> blocks(int limit) {
		ModbusBlockReadInfo info = new ModbusBlockReadInfo(limit);
		// FLOAT at 4 spans 4-5, FLOAT at 0 spans 0-1 and INTEGER at 2 spans 2-3, so the three
		// holding nodes cover 0-5 without a gap.
		info.add(node(4, RegisterType.HOLDING, PDataType.FLOAT));
		info.add(node(0, RegisterType.HOLDING, PDataType.FLOAT));
		info.add(node(2, RegisterType.HOLDING, PDataType.INTEGER));
		info.add(node(3, RegisterType.COIL, PDataType.BOOLEAN));
		// Sorted by start address so the result can be compared against a fixed list.
		return info.getRegisterBlocks().stream().sorted(Comparator.comparing(RegisterBlock::getRegisterAddress))
				.map(block -> block.getRegisterAddress() + "+" + block.getRegisterCount()).collect(Collectors.toList());
	}

	@Test
	void blockReadInfoMergesNeighboursOfOneKeyAndSplitsAtTheLimit() {
		// the coil has a key of its own
		assertEquals(List.of("0+6", "3+1"), blocks(125));
		// With a limit of 4, registers 0-5 (six in all) cannot form one block; the expected split
		// is 0+2 and 2+4.
		assertEquals(List.of("0+2", "2+4", "3+1"), blocks(4));
	}

	static String channel(int port, String flags, String register) {
		return "<channel " + tcp(port) + " " + flags + "><unit id=\"1\">" + register + "</unit></channel>";
	}

	@Test
	void byteAndWordOrderOfIntegerAndDouble() throws Exception {
		int port = AdapterHost.freePort();
		ModbusDevice device = ModbusDevice.tcp(port);
		// Each pair is 0x12345678 in a different order: 0-1 low word first, 2-3 high word first,
		// and 4-5 high word first with the bytes of each word swapped (0x3412 gives 0x1234).
		int[] words = { 0x5678, 0x1234, 0x1234, 0x5678, 0x3412, 0x7856 };
		long bits = Double.doubleToLongBits(1234.5678);
		// w[0] holds the highest 16 bits of the double and w[3] the lowest.
		int[] w = { (int) (bits >>> 48) & 0xFFFF, (int) (bits >>> 32) & 0xFFFF, (int) (bits >>> 16) & 0xFFFF, (int) bits & 0xFFFF };
		// Registers 10-13 hold the words lowest first; 14-17 hold the low 32-bit half first, but
		// each half has its high word first (w2, w3, then w0, w1).
		int[] doubles = { w[3], w[2], w[1], w[0], w[2], w[3], w[0], w[1] };
		for (int i = 0; i < words.length; i++) {
			device.getProcessImage().getRegister(i).setValue(words[i]);
		}
		for (int i = 0; i < doubles.length; i++) {
			device.getProcessImage().getRegister(10 + i).setValue(doubles[i]);
		}
		// Each node gets a channel of its own, so each can carry its own flags while all of them
		// talk to the same device.
		String xml = "<modbusMachineAdapterConfig><dataNodeConfigs>"
				+ channel(port, "", register("lowWordFirst", "INTEGER", 0, "HOLDING", ""))
				+ channel(port, "first16BitLow=\"false\"", register("highWordFirst", "INTEGER", 2, "HOLDING", ""))
				+ channel(port, "first16BitLow=\"false\" defaultModbusByteOrder=\"false\"", register("bytesSwapped", "INTEGER", 4, "HOLDING", ""))
				+ channel(port, "", register("lowWordsFirst", "DOUBLE", 10, "HOLDING", ""))
				+ channel(port, "first16BitLow=\"false\"", register("low32First", "DOUBLE", 14, "HOLDING", ""))
				+ "</dataNodeConfigs></modbusMachineAdapterConfig>";
		AdapterHost host = new AdapterHost(dir, xml, "PDATAVALUE");
		try {
			for (String name : List.of("lowWordFirst", "highWordFirst", "bytesSwapped")) {
				assertEquals(0x12345678, host.adapter.readData(host.id(name)).getEnvelope().getValue(), name);
			}
			for (String name : List.of("lowWordsFirst", "low32First")) {
				assertEquals(1234.5678, host.adapter.readData(host.id(name)).getEnvelope().getValue(), name);
			}
		} finally {
			host.stop();
			device.close();
		}
	}
}
