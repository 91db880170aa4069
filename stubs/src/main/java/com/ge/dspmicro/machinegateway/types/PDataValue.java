/* Stand-in for Predix Machine SDK's PDataValue (GE's, not served): a node's value with its quality and time. */
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

public class PDataValue {
	private String nodeName;
	private UUID nodeId;
	private PEnvelope envelope;
	private PQuality quality;
	private PTimestamp timestamp = new PTimestamp();
	private URI address;

	public PDataValue(String nodeName, UUID nodeId, PEnvelope envelope, PQuality.QualityEnum quality) {
		this.nodeName = nodeName;
		this.nodeId = nodeId;
		this.envelope = envelope;
		this.quality = new PQuality(quality);
	}

	public PDataValue(UUID nodeId, PEnvelope envelope) {
		this(null, nodeId, envelope, PQuality.QualityEnum.GOOD);
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public PEnvelope getEnvelope() {
		return envelope;
	}

	public PQuality getQuality() {
		return quality;
	}

	public void setQuality(PQuality quality) {
		this.quality = quality;
	}

	public void setTimestamp(PTimestamp timestamp) {
		this.timestamp = timestamp;
	}

	public void setAddress(URI address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return nodeName + " " + nodeId + " " + address + " = " + envelope.getValue() + " " + quality.getQuality() + " " + timestamp;
	}
}
