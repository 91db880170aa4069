/* Stand-in for a Modbus device: j2mod's own slave serves unit 1 with holding registers, input registers,
 * coils and discrete inputs, over TCP/IP on 127.0.0.1 or over a serial line (rtu or ascii). */
package com.ge.dspmicro.machineadapter.modbus.example;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.net.InetAddress;

public class ModbusDevice {
	public static final int UNIT_ID = 1;
	// registers, coils and discrete inputs of each kind
	private static final int SIZE = 100;

	private SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);
	private ModbusSlave slave;

	private ModbusDevice(ModbusSlave slave) throws ModbusException {
		for (int i = 0; i < SIZE; i++) {
			image.addRegister(new SimpleRegister(0));
			image.addInputRegister(new SimpleInputRegister(0));
			image.addDigitalOut(new SimpleDigitalOut(false));
			image.addDigitalIn(new SimpleDigitalIn(false));
		}
		this.slave = slave;
		slave.addProcessImage(UNIT_ID, image);
		slave.open();
	}

	/**
	 * Serves TCP/IP on 127.0.0.1 at the port.
	 */
	public static ModbusDevice tcp(int port) throws ModbusException {
		return new ModbusDevice(ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false));
	}

	/**
	 * Serves the serial port with the encoding (rtu or ascii), 9600 baud, no parity, as the adapter's defaults are.
	 */
	public static ModbusDevice serial(String portName, String encoding) throws ModbusException {
		SerialParameters params = new SerialParameters();
		params.setPortName(portName);
		params.setBaudRate(9600);
		params.setDatabits(encoding.equalsIgnoreCase("ascii") ? 7 : 8);
		params.setParity("NONE");
		params.setStopbits(2);
		params.setEncoding(encoding.toLowerCase());
		params.setEcho(false);
		return new ModbusDevice(ModbusSlaveFactory.createSerialSlave(params));
	}

	/**
	 * The device's registers, coils and discrete inputs.
	 */
	public SimpleProcessImage getProcessImage() {
		return image;
	}

	public void close() {
		ModbusSlaveFactory.close(slave);
	}

	/**
	 * Arguments: a TCP port, or a serial port name and its encoding (rtu or ascii).
	 */
	public static void main(String[] args) throws Exception {
		ModbusDevice device = args[0].matches("\\d+") ? tcp(Integer.parseInt(args[0])) : serial(args[0], args[1]);
		System.out.println("Modbus device stand-in serving unit " + UNIT_ID + " on " + String.join(" ", args));
		Runtime.getRuntime().addShutdownHook(new Thread(device::close));
		Thread.currentThread().join();
	}
}
