/* Stand-in for Predix Machine SDK's IEdgeDataSubscriptionListener (GE's, not served): takes a subscription's EdgeData. */
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.Map;
import java.util.UUID;

public interface IEdgeDataSubscriptionListener {
	void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, EdgeDataList values);

	void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId);
}
