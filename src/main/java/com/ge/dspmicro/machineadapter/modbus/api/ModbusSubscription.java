/*
 * Listener-based subscription that passes lists of data values to each registered listener, along
 * with the adapter and the shared properties map.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.ArrayList;
import java.util.List;

/**
 * subscription objects managed by this modbus machine adapter
 *
 */
@Deprecated
public class ModbusSubscription extends ModbusSubscriptionBase implements IDataSubscription{
	private List<IDataSubscriptionListener> listeners = new ArrayList<IDataSubscriptionListener>();

	public ModbusSubscription(ISubscriptionMachineAdapter adapter) {
		super(adapter);
	}

	public void notifyListeners(List<PDataValue> values) {
		for(IDataSubscriptionListener listener : listeners) {
			// Listeners are called in the order they were added, on the caller's thread.
			listener.onDataUpdate(adapter, properties, values);
		}
	}

	public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
		// Adding the same listener twice is ignored, so a listener receives each update once;
		// unlike the edge-data variant, a null listener is not rejected.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
		listeners.remove(listener);
	}

	public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
		return listeners;
	}
}
