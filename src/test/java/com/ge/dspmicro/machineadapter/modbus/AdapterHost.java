/*
 * Sets up one ModbusMachineAdapterImpl for a test and records what it sends back. The constructor
 * writes the XML under the data directory, sets that directory as the predix.data.dir system
 * property, wires the subscription hooks and then activates the adapter with a mock OSGi context;
 * stop deactivates it with that same context. The static helpers build the configuration XML as
 * plain strings, and id maps a node name to the UUID the adapter assigned. The listener callbacks
 * only queue what arrives, so a test waits on the queues with a timeout.
 */
package com.ge.dspmicro.machineadapter.modbus;

import com.ge.dspmicro.machineadapter.modbus.impl.ModbusMachineAdapterImpl;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscription;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

/**
 * Plays the host's part for the tests, as the example does: writes the configuration file to predix.data.dir,
 * activates the adapter and keeps what the subscriptions deliver.
 */
public class AdapterHost implements IDataSubscriptionListener, IEdgeDataSubscriptionListener {
	/**
	 * Only this bare name goes into the component properties; the constructor writes the file
	 * under the directory that predix.data.dir names.
	 */
	public static final String FILE = "modbus.xml";

	public final ModbusMachineAdapterImpl adapter;
	public final ComponentContext ctx;
	/**
	 * Callbacks may run on threads other than the test's, so these are thread-safe queues that
	 * tests poll with a timeout; each entry is one delivery.
	 */
	public final BlockingQueue<List<PDataValue>> values = new LinkedBlockingQueue<>();
	public final BlockingQueue<EdgeDataList> edgeData = new LinkedBlockingQueue<>();
	public final List<UUID> deleted = new CopyOnWriteArrayList<>();

	/**
	 * Activates an adapter on the configuration, with the data format and further properties as key, value, ...
	 */
	public AdapterHost(Path dataDir, String xml, String format, String... properties) throws IOException {
		Files.writeString(dataDir.resolve(FILE), xml);
		// A JVM-wide property; each host sets it again before activating, so the host created last
		// decides its value.
		System.setProperty("predix.data.dir", dataDir.toString());
		adapter = new ModbusMachineAdapterImpl();
		adapter.setSecurityUtils((pid, location) -> {});
		adapter.setSubscriptionNotify(this::attach, this::drop);
		Map<String, Object> props = new HashMap<>();
		props.put(Constants.SERVICE_PID, "com.ge.dspmicro.machineadapter.modbus.test");
		props.put(ModbusMachineAdapterImpl.KEY_CONFIG_FILE_PATH, FILE);
		props.put(ModbusMachineAdapterImpl.KEY_DATA_FORMAT, format);
		// Pairs of key and value: ("k", "v") puts k=v and the loop ends at i=2; an odd count
		// throws ArrayIndexOutOfBoundsException on properties[i + 1].
		for (int i = 0; i < properties.length; i += 2) {
			props.put(properties[i], properties[i + 1]);
		}
		ctx = MockOsgi.newComponentContext(props);
		// Runs last, once the file, the system property and both hooks are in place; a
		// configuration error surfaces here as the constructor's exception.
		adapter.activate(ctx);
	}

	/**
	 * A configuration of one channel with unit 1, its registers and subscriptions.
	 */
	public static String config(String channel, String registers, String subscriptions) {
		// Attributes and registers go in unescaped; unit 1 matches the unit the test device
		// serves.
		return "<modbusMachineAdapterConfig><dataNodeConfigs><channel " + channel + "><unit id=\"1\">" + registers
				+ "</unit></channel></dataNodeConfigs><dataSubscriptionConfigs>" + subscriptions
				+ "</dataSubscriptionConfigs></modbusMachineAdapterConfig>";
	}

	public static String tcp(int port) {
		return "protocol=\"TCP_IP\" tcpIpAddress=\"127.0.0.1\" tcpIpPort=\"" + port + "\"";
	}

	public static String register(String name, String dataType, int address, String registerType, String more) {
		return "<register name=\"" + name + "\" dataType=\"" + dataType + "\" address=\"" + address
				+ "\" registerType=\"" + registerType + "\" " + more + "/>";
	}

	/**
	 * A subscription of the nodes that runs every 100 ms from the second of the minute, at once for -1.
	 */
	public static String subscription(String name, int startPointOffset, String... nodes) {
		StringBuilder sb = new StringBuilder("<dataSubscriptionConfig name=\"" + name
				+ "\" updateInterval=\"100\" intervalIsMillis=\"true\" startPointOffset=\"" + startPointOffset + "\">");
		for (String node : nodes) {
			sb.append("<nodeName>").append(node).append("</nodeName>");
		}
		return sb.append("</dataSubscriptionConfig>").toString();
	}

	/**
	 * The second of the minute that lies the seconds ahead.
	 */
	public static int secondsAhead(int seconds) {
		// Epoch seconds modulo 60 is the second of the minute: if now is second 58, seconds=3
		// gives 61 % 60 = 1. The point lies between seconds-1 and seconds away, by the fraction of
		// the current second already past.
		return (int) ((System.currentTimeMillis() / 1000 + seconds) % 60);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, which releases the
		// port for the device to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public UUID id(String name) {
		// Linear search where the first node with the name wins; an unknown name throws
		// IllegalArgumentException carrying the name.
		for (PDataNode node : adapter.getNodes()) {
			if (node.getName().equals(name))
				return node.getNodeId();
		}
		throw new IllegalArgumentException(name);
	}

	public void stop() {
		adapter.deactivate(ctx);
	}

	private void attach(ISubscription subscription) {
		// Any subscription that is not an IDataSubscription is cast to IEdgeDataSubscription, so
		// any other kind would throw ClassCastException.
		if (subscription instanceof IDataSubscription)
			((IDataSubscription) subscription).addDataSubscriptionListener(this);
		else
			((IEdgeDataSubscription) subscription).addDataSubscriptionListener(this);
	}

	private void drop(ISubscription subscription) {
		if (subscription instanceof IDataSubscription)
			((IDataSubscription) subscription).removeDataSubscriptionListener(this);
		else
			((IEdgeDataSubscription) subscription).removeDataSubscriptionListener(this);
	}

	@Override
	public void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, List<PDataValue> values) {
		this.values.add(values);
	}

	@Override
	public void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, EdgeDataList values) {
		edgeData.add(values);
	}

	@Override
	public void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId) {
		deleted.add(subscriptionId);
	}
}
