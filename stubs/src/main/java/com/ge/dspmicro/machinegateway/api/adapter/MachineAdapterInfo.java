/* Stand-in for Predix Machine SDK's MachineAdapterInfo (GE's, not served): an adapter's name, id, description and version. */
package com.ge.dspmicro.machinegateway.api.adapter;

public class MachineAdapterInfo {
	private String name;
	private String id;
	private String description;
	private String version;

	public MachineAdapterInfo(String name, String id, String description, String version) {
		this.name = name;
		this.id = id;
		this.description = description;
		this.version = version;
	}

	@Override
	public String toString() {
		return name + " (" + id + " " + version + "): " + description;
	}
}
