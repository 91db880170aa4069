/* Stand-in for Predix Machine SDK's DataSubscriptionState (GE's, not served). */
package com.ge.dspmicro.machinegateway.api.adapter;

public enum DataSubscriptionState {
	NotStarted, Started, Stopped
}
