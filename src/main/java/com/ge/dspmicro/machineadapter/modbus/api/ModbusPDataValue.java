/*
 * Wraps a node's current envelope as a data value with GOOD quality, using the node's name, id and
 * derived URI address.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

@Deprecated
public class ModbusPDataValue extends PDataValue {
    public ModbusPDataValue(ModbusDataNode node, PEnvelope value) {
		super(node.getName(), node.getNodeId(), value, PQuality.QualityEnum.GOOD);
		setAddress(node.getAddress());
	}
}
