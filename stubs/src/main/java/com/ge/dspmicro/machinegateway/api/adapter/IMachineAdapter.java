/* Stand-in for Predix Machine SDK's IMachineAdapter (GE's, not served): what the host calls on a machine adapter. */
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;

public interface IMachineAdapter {
	MachineAdapterInfo getInfo();

	MachineAdapterState getState();

	List<PDataNode> getNodes();
}
