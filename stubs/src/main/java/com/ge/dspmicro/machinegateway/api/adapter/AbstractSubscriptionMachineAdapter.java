/* Stand-in for Predix Machine SDK's AbstractSubscriptionMachineAdapter (GE's, not served):
 * tells the host about each subscription added or removed, so the host can attach or drop its listener. */
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.function.Consumer;

public abstract class AbstractSubscriptionMachineAdapter implements ISubscriptionMachineAdapter {
	private Consumer<ISubscription> added = subscription -> {};
	private Consumer<ISubscription> removed = subscription -> {};

	/**
	 * The host's part: what to do with each subscription added and removed.
	 */
	public void setSubscriptionNotify(Consumer<ISubscription> added, Consumer<ISubscription> removed) {
		this.added = added;
		this.removed = removed;
	}

	protected void subscriptionAddedNotify(ISubscription subscription) {
		added.accept(subscription);
	}

	protected void subscriptionRemovedNotify(ISubscription subscription) {
		removed.accept(subscription);
	}
}
