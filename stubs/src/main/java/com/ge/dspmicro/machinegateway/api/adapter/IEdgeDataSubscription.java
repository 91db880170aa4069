/* Stand-in for Predix Machine SDK's IEdgeDataSubscription (GE's, not served): a subscription that delivers EdgeData. */
package com.ge.dspmicro.machinegateway.api.adapter;

public interface IEdgeDataSubscription extends ISubscription {
	void addDataSubscriptionListener(IEdgeDataSubscriptionListener listener);

	void removeDataSubscriptionListener(IEdgeDataSubscriptionListener listener);
}
