package com.ge.dspmicro.machineadapter.modbus.impl.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The adapter's messages, from the bundle messages.properties beside this class.
 */
public class ModbusResources {
	private static final ModbusResources _instance = new ModbusResources();

	private ResourceBundle bundle = ResourceBundle.getBundle(ModbusResources.class.getPackage().getName() + ".messages");

	public static ModbusResources getInstance() {
		return _instance;
	}

	/**
	 * The message of the key, with {0}... replaced by the arguments.
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
