/*
 * JAXB binding of one unit element inside a channel: its id attribute and its register child
 * elements.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A unit (slave id) of a channel and its registers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UnitNodeConfig {
	/**
	 * The XML attribute is named id but is bound to unitId.
	 */
	@XmlAttribute(name = "id", required = true)
	private int unitId;

	/**
	 * Each register child element adds one entry. The list starts empty.
	 */
	@XmlElement(name = "register")
	private List<RegisterNodeConfig> nodes = new ArrayList<RegisterNodeConfig>();

	public int getUnitId() {
		return unitId;
	}

	public List<RegisterNodeConfig> getNodes() {
		return nodes;
	}
}
