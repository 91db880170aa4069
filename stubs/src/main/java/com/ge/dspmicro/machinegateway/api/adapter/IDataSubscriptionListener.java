/* Stand-in for Predix Machine SDK's IDataSubscriptionListener (GE's, not served): takes a subscription's PDataValues. */
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IDataSubscriptionListener {
	void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, List<PDataValue> values);

	void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId);
}
