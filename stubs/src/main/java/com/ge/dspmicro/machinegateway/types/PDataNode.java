/* Stand-in for Predix Machine SDK's PDataNode (GE's, not served): a named node of a machine adapter. */
package com.ge.dspmicro.machinegateway.types;

import java.util.UUID;

public class PDataNode {
	private UUID machineAdapterId;
	private String name;
	private UUID nodeId;

	public PDataNode(UUID machineAdapterId, String name, UUID nodeId) {
		this.machineAdapterId = machineAdapterId;
		this.name = name;
		this.nodeId = nodeId;
	}

	public String getName() {
		return name;
	}

	public UUID getNodeId() {
		return nodeId;
	}
}
