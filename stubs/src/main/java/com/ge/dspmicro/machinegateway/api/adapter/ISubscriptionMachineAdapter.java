/* Stand-in for Predix Machine SDK's ISubscriptionMachineAdapter (GE's, not served): a machine adapter with subscriptions. */
package com.ge.dspmicro.machinegateway.api.adapter;

public interface ISubscriptionMachineAdapter extends IMachineAdapter {
}
