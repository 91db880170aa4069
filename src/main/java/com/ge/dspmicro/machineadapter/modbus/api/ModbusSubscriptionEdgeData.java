/*
 * Subscription variant that passes EdgeDataList batches to its listeners, along with the adapter
 * and the shared properties map.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.ArrayList;
import java.util.List;

/**
 * subscription objects managed by this modbus machine adapter
 *
 */
public class ModbusSubscriptionEdgeData extends ModbusSubscriptionBase implements IEdgeDataSubscription {
	private List<IEdgeDataSubscriptionListener> listeners = new ArrayList<IEdgeDataSubscriptionListener>();

	public ModbusSubscriptionEdgeData(ISubscriptionMachineAdapter adapter) {
		super(adapter);
	}
	
	public void addDataSubscriptionListener(IEdgeDataSubscriptionListener listener) {
		// Null listeners and duplicates are both ignored, so each listener appears at most once.
		if(null != listener && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeDataSubscriptionListener(IEdgeDataSubscriptionListener listener) {
		listeners.remove(listener);
	}

	public List<IEdgeDataSubscriptionListener> getDataSubscriptionListeners() {
		return listeners;
	}

	public void notifyListeners(EdgeDataList values) {
		for(IEdgeDataSubscriptionListener listener : listeners) {
			// Reads the adapter through getAdapter, so a later setAdapter call changes what
			// listeners receive.
			listener.onDataUpdate(this.getAdapter(), properties, values);
		}
	}
}
