/* Stand-in for Predix Machine SDK's MachineAdapterState (GE's, not served). */
package com.ge.dspmicro.machinegateway.api.adapter;

public enum MachineAdapterState {
	NotStarted, Started, Stopped
}
