/* Stand-in for Predix Machine SDK's PQuality (GE's, not served): the quality of a value. */
package com.ge.dspmicro.machinegateway.types;

public class PQuality {
	public enum QualityEnum {
		GOOD, BAD
	}

	private QualityEnum quality;

	public PQuality(QualityEnum quality) {
		this.quality = quality;
	}

	public QualityEnum getQuality() {
		return quality;
	}
}
