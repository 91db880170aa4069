/*
 * JAXB-bound bean for one data subscription: attributes of a dataSubscriptionConfig element fill
 * the name, update interval, millisecond flag and start-point fields, and each nodeName child adds
 * one list entry.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataSubscriptionConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusSubscriptionConfig {
	@XmlAttribute(required = true)
	private String name;

	@XmlAttribute(required = true)
	private long updateInterval;
	/**
	 * An omitted attribute leaves the Java default of false.
	 */
	@XmlAttribute
	private boolean intervalIsMillis;
	
	/**
	 * These initial values stay when the attribute is omitted: no startPointUnit gives "MINUTES",
	 * no startPointOffset gives 0.
	 */
	@XmlAttribute
	private String startPointUnit = "MINUTES";
	@XmlAttribute
	private int startPointOffset = 0;
	
	@XmlElement(name = "nodeName")
	private List<String> nodeNames;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}

	public boolean getIntervalIsMillis() {
		return intervalIsMillis;
	}

	public void setUpdateInterval(long updateInterval) {
		this.updateInterval = updateInterval;
	}

	public void setIntervalIsMillis(boolean isMillis) {
		this.intervalIsMillis = isMillis;
	}

	public String getStartPointUnit() {
		return startPointUnit;
	}

	public void setStartPointUnit(String startPointUnit) {
		this.startPointUnit = startPointUnit;
	}

	public int getStartPointOffset() {
		return startPointOffset;
	}

	public void setStartPointOffset(int startPointOffset) {
		this.startPointOffset = startPointOffset;
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes to it alter this config.
	 */
	public List<String> getNodeNames() {
		return nodeNames;
	}

	public void setNodeNames(List<String> nodeNames) {
		this.nodeNames = nodeNames;
	}
}
