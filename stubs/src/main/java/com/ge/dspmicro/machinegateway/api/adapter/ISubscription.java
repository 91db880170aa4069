/* Stand-in for Predix Machine SDK's ISubscription (GE's, not served): a named set of nodes read on a schedule. */
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;
import java.util.UUID;

public interface ISubscription {
	UUID getId();

	String getName();

	List<PDataNode> getSubscriptionNodes();
}
