/* Stand-in for Predix Machine SDK's IDataSubscription (GE's, not served): a subscription that delivers PDataValues. */
package com.ge.dspmicro.machinegateway.api.adapter;

public interface IDataSubscription extends ISubscription {
	void addDataSubscriptionListener(IDataSubscriptionListener listener);

	void removeDataSubscriptionListener(IDataSubscriptionListener listener);
}
