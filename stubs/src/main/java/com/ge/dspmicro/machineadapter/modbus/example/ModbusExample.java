/* Example of the host's part, which Predix Machine plays: it creates and activates the adapter, prints every
 * subscription value, and calls the adapter as the gateway's XML monitor does when the configuration file changes.
 * Arguments: the configuration file, relative to the system property predix.data.dir, and PDATAVALUE or EDGEDATA. */
package com.ge.dspmicro.machineadapter.modbus.example;

import com.ge.dspmicro.machineadapter.modbus.impl.ModbusMachineAdapterImpl;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscription;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;
import com.google.protobuf.TextFormat;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

public class ModbusExample implements IDataSubscriptionListener, IEdgeDataSubscriptionListener {

	public static void main(String[] args) throws Exception {
		Path dataDir = Paths.get(System.getProperty("predix.data.dir"));
		ModbusMachineAdapterImpl adapter = new ModbusMachineAdapterImpl();
		adapter.setSecurityUtils((pid, location) -> {});
		ModbusExample listener = new ModbusExample();
		adapter.setSubscriptionNotify(subscription -> listener.attach(subscription, true),
				subscription -> listener.attach(subscription, false));

		Map<String, Object> properties = new HashMap<>();
		properties.put(Constants.SERVICE_PID, "com.ge.dspmicro.machineadapter.modbus.example");
		properties.put(ModbusMachineAdapterImpl.KEY_CONFIG_FILE_PATH, args[0]);
		properties.put(ModbusMachineAdapterImpl.KEY_DATA_FORMAT, args.length > 1 ? args[1] : "PDATAVALUE");
		ComponentContext ctx = MockOsgi.newComponentContext(properties);
		adapter.activate(ctx);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> adapter.deactivate(ctx)));

		System.out.println("Adapter: " + adapter.getInfo());
		System.out.println("State: " + adapter.getState());
		for (PDataNode node : adapter.getNodes()) {
			System.out.println("Node: " + node);
		}

		// the XML monitor's part
		String file = adapter.getXmlFilesList()[0];
		WatchService watcher = FileSystems.getDefault().newWatchService();
		dataDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE);
		while (true) {
			WatchKey key = watcher.take();
			for (WatchEvent<?> event : key.pollEvents()) {
				if (!file.equals(String.valueOf(event.context()))) {
					continue;
				}
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					adapter.xmlFileAdded(file);
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
					adapter.xmlFileUpdated(file);
				} else {
					adapter.xmlFileDeleted(file);
				}
				System.out.println(event.kind().name() + " " + file + ": state " + adapter.getState() + ", "
						+ adapter.getNodes().size() + " nodes");
			}
			key.reset();
		}
	}

	void attach(ISubscription subscription, boolean added) {
		System.out.println((added ? "Subscription added: " : "Subscription removed: ") + subscription.getName());
		if (subscription instanceof IDataSubscription) {
			if (added) {
				((IDataSubscription) subscription).addDataSubscriptionListener(this);
			} else {
				((IDataSubscription) subscription).removeDataSubscriptionListener(this);
			}
		} else if (subscription instanceof IEdgeDataSubscription) {
			if (added) {
				((IEdgeDataSubscription) subscription).addDataSubscriptionListener(this);
			} else {
				((IEdgeDataSubscription) subscription).removeDataSubscriptionListener(this);
			}
		}
	}

	@Override
	public void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, List<PDataValue> values) {
		for (PDataValue value : values == null ? List.<PDataValue>of() : values) {
			System.out.println(properties.get("subscription") + ": " + value.getNodeName() + " = "
					+ value.getEnvelope().getValue() + " " + value.getQuality().getQuality());
		}
	}

	@Override
	public void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, EdgeDataList values) {
		for (EdgeData value : values == null ? List.<EdgeData>of() : values.getEdgeDataList()) {
			System.out.println(properties.get("subscription") + ": " + value.getNodeName() + " = "
					+ TextFormat.shortDebugString(value.getBody(0)) + " " + value.getQuality());
		}
	}

	@Override
	public void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId) {
		System.out.println("Subscription deleted: " + subscriptionId);
	}
}
