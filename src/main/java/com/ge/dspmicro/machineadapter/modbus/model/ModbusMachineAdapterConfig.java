/*
 * Root JAXB binding of the adapter configuration, read as a modbusMachineAdapterConfig element
 * holding a list of channels and a list of subscriptions. Both lists are returned live, so callers
 * share one instance with the config.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The adapter's configuration file: its channels and its subscriptions.
 */
@XmlRootElement(name = "modbusMachineAdapterConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusMachineAdapterConfig {
	/**
	 * Channel elements sit inside a dataNodeConfigs wrapper element.
	 */
	@XmlElementWrapper(name = "dataNodeConfigs")
	@XmlElement(name = "channel")
	private List<ChannelNodeConfig> dataNodeConfigs = new ArrayList<ChannelNodeConfig>();

	/**
	 * Subscription entries sit inside a dataSubscriptionConfigs wrapper element.
	 */
	@XmlElementWrapper(name = "dataSubscriptionConfigs")
	@XmlElement(name = "dataSubscriptionConfig")
	private List<ModbusSubscriptionConfig> dataSubscriptionConfigs = new ArrayList<ModbusSubscriptionConfig>();

	public List<ChannelNodeConfig> getDataNodeConfigs() {
		return dataNodeConfigs;
	}

	public List<ModbusSubscriptionConfig> getDataSubscriptionConfigs() {
		return dataSubscriptionConfigs;
	}
}
