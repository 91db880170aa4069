/*
 * Exposes Modbus nodes and polled subscriptions, both defined in an XML file, as an OSGi
 * subscription machine adapter. Activation builds the Modbus communication object and a scheduled
 * pool from the component configuration. If the named file already exists under the data
 * directory, activation loads its nodes and the subscriptions for the configured data format. Each
 * added subscription gets a periodic scheduler task that passes a read worker to its own
 * single-thread executor with a one-slot queue, so polls that fall behind are skipped instead of
 * piling up. XML monitor callbacks reload or drop everything, and deactivation drops resources and
 * stops the scheduler.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.machineadapter.modbus.api.IModbusConstants;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscriptionBase;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscriptionEdgeData;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machinegateway.api.IDataFormat;
import com.ge.dspmicro.machinegateway.api.adapter.AbstractSubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required, and the factory designation lets each factory configuration create
 * its own adapter instance with its own id, nodes and subscriptions.
 */
@Component(name = "com.ge.dspmicro.machineadapter.modbus",
	provide = {
		ISubscriptionMachineAdapter.class,
		IMachineAdapter.class,
		IXmlListener.class,
	},
	designateFactory = ModbusMachineAdapterImpl.Config.class,
	configurationPolicy = ConfigurationPolicy.require)
public class ModbusMachineAdapterImpl extends AbstractSubscriptionMachineAdapter implements IModbusConstants, IXmlListener {
	static Logger _logger = LoggerFactory.getLogger(ModbusMachineAdapterImpl.class);
	private static ModbusResources _resources = ModbusResources.getInstance();
	// Computed once per instance; the trailing slash lets the configured file name be appended
	// directly.
	final String PREDIX_DATA_DIR =  System.getProperty("predix.data.dir") + '/';
	// Random per instance; returned as the adapter id and passed to the XML configuration when
	// nodes are built.
	private UUID uuid = UUID.randomUUID();
	private MachineAdapterInfo info;
	private MachineAdapterState adapterState;
	private ISecurityUtils securityUtils;
	// Copied from the configuration at activation and handed to the communication object.
	private Boolean nullDataRetention;
	Config config;
	// Keyed by node id and filled only with ModbusDataNode instances by the XML loader, which is
	// why the read and write methods can cast what they get back.
	private Map<UUID, PDataNode> nodeMap = new ConcurrentHashMap<UUID, PDataNode>();
	// Holds PDataValue subscriptions, while edge-data subscriptions live in the next map; both are
	// checked for duplicate ids before anything is scheduled.
	private Map<UUID, IDataSubscription> subscriptionMap = new ConcurrentHashMap<UUID, IDataSubscription>();
	private Map<UUID, IEdgeDataSubscription> subscriptionMapEdgeData = new ConcurrentHashMap<UUID, IEdgeDataSubscription>();
	private ScheduledThreadPoolExecutor scheduler;
	// One entry per scheduled subscription of either kind, keyed by subscription id; removing a
	// subscription closes and drops its entry.
	private Map<UUID, BoundedQueueWorker> scheduleMap = new ConcurrentHashMap<UUID, BoundedQueueWorker>();
	private ModbusCommunication comm;
	// Set when activation has already loaded the file, so the monitor's first add notification
	// does not load it a second time; only a delete notification clears it.
	private boolean ignoreXmlFileAdded = false;

	// These keys double as the attribute ids of the configuration interface below.
	public static final String KEY_CONFIG_FILE_PATH = "com.ge.dspmicro.machineadapter.modbus.configFile";
	public static final String KEY_ADAPTER_NAME = "com.ge.dspmicro.machineadapter.modbus.name";
	public static final String KEY_ADAPTER_DESC = "com.ge.dspmicro.machineadapter.modbus.description";
	public static final String KEY_RETAIN_NULL_DATA = "com.ge.dspmicro.machineadapter.modbus.nullDataRetentionBehavior";
	public static final String KEY_SUBSCRIPTION_THREAD_POOL_SIZE = "com.ge.dspmicro.machineadapter.modbus.subscriptionThreadPoolSize";
	public static final String KEY_NODE_COMM_THREAD_POOL_SIZE = "com.ge.dspmicro.machineadapter.modbus.nodeCommThreadPoolSize";
	public static final String KEY_NODE_COMM_MAX_TRIES = "com.ge.dspmicro.machineadapter.modbus.nodeCommMaxTries";
	public static final String KEY_FIX_RATE = "com.ge.dspmicro.machineadapter.modbus.scheduleAtFixedRate";
	public static final String KEY_DATA_FORMAT = "com.ge.dspmicro.machineadapter.modbus.data.format";
	public static final String KEY_MULTITAG_BLOCK_LIMIT = "com.ge.dspmicro.machineadapter.modbus.multitag.block.limit";


	// Metatype description of the adapter settings; the defaults and minimums here apply when a
	// property is absent from the configuration.
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
	interface Config {
		@Meta.AD(name = "%configFile.name", description = "%configFile.description", id = KEY_CONFIG_FILE_PATH, required = false, deflt = "")
		String configFile();

		@Meta.AD(name = "%adapterName.name", description = "%adapterName.description", id = KEY_ADAPTER_NAME, required = false, deflt = "Modbus Machine Adapter")
        String adapterName();

		@Meta.AD(name = "%adapterDescription.name", description = "%adapterDescription.description", id = KEY_ADAPTER_DESC, required = false, deflt = "")
		String adapterDescription();

		@Meta.AD(name = "%adapterNullDataRetentionBehavior.name", description = "%adapterNullDataRetentionBehavior.description", id = KEY_RETAIN_NULL_DATA, required = false, deflt = "false")
		boolean adapterNullDataRetentionBehavior();

		@Meta.AD(name = "%subscriptionThreadPoolSize.name", description = "%subscriptionThreadPoolSize.description", id = KEY_SUBSCRIPTION_THREAD_POOL_SIZE, required = false, deflt = "5", min = "1")
		int subscriptionThreadPoolSize();

		@Meta.AD(name = "%nodeCommThreadPoolSize.name", description = "%nodeCommThreadPoolSize.description", id = KEY_NODE_COMM_THREAD_POOL_SIZE, required = false, deflt = "20", min = "1")
		int nodeThreadPoolSize();

		/**
		 * The minimum of two is passed straight to the communication object as its try limit.
		 */
		@Meta.AD(name = "%nodeCommunicationMaxTries.name", description = "%nodeCommunicationMaxTries.description", id = KEY_NODE_COMM_MAX_TRIES, required = false, deflt = "2", min = "2")
		int nodeCommunicationMaxTries();

		@Meta.AD(name = "%scheduleAtFixedRate.name", description = "%scheduleAtFixedRate.description", id = KEY_FIX_RATE, required = false, deflt = "false")
		boolean scheduleAtFixedRate();

		@Meta.AD(name = "%dataFormat.name", description = "%dataFormat.description", id = KEY_DATA_FORMAT, required = false, deflt = "PDATAVALUE")
		IDataFormat.Type dataFormat();

		/**
		 * Bounds the block size used when a subscription groups its tags into block reads; the
		 * limit is applied to each subscription as it is loaded.
		 */
		@Meta.AD(name = "%multiTagBlockLimit.name", description = "%multiTagBlockLimit.description", id = KEY_MULTITAG_BLOCK_LIMIT, required = false, deflt = "125", min = "4", max = "125")
		int multiTagBlockLimit();
	}

	@Activate
	public void activate(ComponentContext ctx) {
		Dictionary<String, Object> props = ctx.getProperties();
		String servicePid = (String)props.get(Constants.SERVICE_PID);

		// The security reference is mandatory, so it is bound before activation runs and can be
		// used here to tie this configuration to the bundle's location.
		securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());


		// All later reads of settings go through this proxy over the component properties.
		config = (Config) MetaConfigurable.createConfigurable(Config.class, props, true);
		nullDataRetention = config.adapterNullDataRetentionBehavior();
		info = new MachineAdapterInfo(config.adapterName(), "com.ge.dspmicro.machineadapter.modbus", config.adapterDescription(),
				ctx.getBundleContext().getBundle().getVersion().toString());
		comm = new ModbusCommunication(config.nodeCommunicationMaxTries(), nullDataRetention);
		// The pool threads only run the scheduling ticks; the reads themselves happen on each
		// subscription's own executor.
		scheduler = new ScheduledThreadPoolExecutor(config.subscriptionThreadPoolSize());
		// Stays NotStarted until a file is loaded, then becomes Started, and Stopped after
		// resources are dropped.
		adapterState = MachineAdapterState.NotStarted;

		String xmlFileName = PREDIX_DATA_DIR + config.configFile();
		// With no name or no file yet, nothing is loaded here and the adapter waits for the XML
		// monitor to report the file.
		if ((config.configFile() != null) && (!config.configFile().isEmpty()) && (new File(xmlFileName).exists())) {
			loadConfigFromXMLFile(xmlFileName);
			ignoreXmlFileAdded = true;
		}
	}

	// Synchronized with dropXmlResources so a reload and a drop cannot interleave. Nodes go into
	// the node map before any subscription is added, because adding a subscription rejects any
	// node it lists that is not in that map. Each subscription is cast to the class for the
	// configured format, so the configuration must produce that class or the cast fails.
	synchronized void loadConfigFromXMLFile(String xmlFileName) {
		ModbusConfiguration configuration = new ModbusConfiguration(xmlFileName);
		List<ModbusDataNode> nodes = configuration.getNodes(uuid);
		List<ModbusSubscriptionBase> subscriptions = configuration.getSubscriptions(this, nodes);
		for (ModbusDataNode node : nodes) {
			nodeMap.put(node.getNodeId(), node);
		}
		// A format other than the two handled here adds no subscriptions, yet the state below
		// still becomes Started.
		if (config.dataFormat() == IDataFormat.Type.PDATAVALUE) {
			for (ModbusSubscriptionBase subscription : subscriptions) {
				subscription.setupBlockReadInfo(config.multiTagBlockLimit());
				addDataSubscription((ModbusSubscription) subscription);
			}
		}
		else if (config.dataFormat() == IDataFormat.Type.EDGEDATA) {
			for (ModbusSubscriptionBase subscription : subscriptions) {
				subscription.setupBlockReadInfo(config.multiTagBlockLimit());
				addEdgeDataSubscription((ModbusSubscriptionEdgeData) subscription);
			}
		}
		adapterState = MachineAdapterState.Started;
	}

	// Picks the subscription class that matches the configured data format; before activation has
	// set the configuration it throws instead.
	public ModbusSubscriptionBase createSubscription() {
	    if (config == null) {
	        throw new ModbusMachineAdapterException(_resources.getString("ModbusConfiguration.invalid.config.information", "null"));
        }
        switch (config.dataFormat()) {
            case PDATAVALUE: return new ModbusSubscription(this);
            case EDGEDATA: return new ModbusSubscriptionEdgeData(this);

            default: throw new ModbusMachineAdapterException((_resources.getString("ModbusConfiguration.invalid.config.information","unsupported Data format")));
        }
    }

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Per-subscription executors and the communication object are closed before the shared
		// scheduler is stopped.
		dropXmlResources();
		scheduler.shutdownNow();
	}

	// Closes every worker executor, removes both kinds of subscription so their listeners hear of
	// the deletion, then closes communication and clears the maps. The getters return copies, so
	// removing entries while looping over them is allowed.
	synchronized void dropXmlResources() {
		for (BoundedQueueWorker worker : scheduleMap.values()) {
			worker.close();
		}

		for (IDataSubscription subscription : this.getSubscriptions()) {
			this.removeDataSubscription(subscription.getId());
		}

        for (IEdgeDataSubscription subscription : this.getEdgeDataSubscriptions()) {
            this.removeEdgeDataSubscription(subscription.getId());
        }

		// Closed only after all subscriptions are gone, so no worker is left holding it.
		comm.close();
		nodeMap.clear();
		scheduleMap.clear();
		adapterState = MachineAdapterState.Stopped;
	}

	public UUID getId() {
		return uuid;
	}

	public MachineAdapterInfo getInfo() {
		return info;
	}

	// Returns a snapshot copy, so callers can iterate while the map changes.
	public List<PDataNode> getNodes() {
		return new ArrayList<PDataNode>(nodeMap.values());
	}

	public MachineAdapterState getState() {
		return adapterState;
	}

	// Unknown ids are logged and rejected; a known id is read directly through the communication
	// object, outside any schedule.
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
		if (!nodeMap.containsKey(nodeId)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		ModbusDataNode node = (ModbusDataNode)nodeMap.get(nodeId);

		return comm.read(node);
	}

	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		if (!nodeMap.containsKey(nodeId)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		ModbusDataNode node = (ModbusDataNode)nodeMap.get(nodeId);
		comm.write(node, value);
	}

	// Reads every node of the given subscription in one call, whether or not that subscription is
	// registered here.
	public List<PDataValue> readData(ModbusSubscription subscription) throws MachineAdapterException {
		return comm.multiRead(subscription);
	}

	public EdgeDataList readEdgeData(ModbusSubscriptionEdgeData subscription) throws MachineAdapterException {
		return comm.multiReadEdgeData(subscription);
	}

	public EdgeData readEdgeData(UUID nodeId) throws MachineAdapterException {
		if (!nodeMap.containsKey(nodeId)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		ModbusDataNode node = (ModbusDataNode)nodeMap.get(nodeId);

		return comm.readEdgeData(node);
	}

	public void writeEdgeData(UUID nodeId, EdgeData value) throws MachineAdapterException {
		if (!nodeMap.containsKey(nodeId)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		ModbusDataNode node = (ModbusDataNode)nodeMap.get(nodeId);
		comm.writeEdgeData(node, value);
	}

	@Deprecated
	public List<IDataSubscription> getSubscriptions() {
		return new ArrayList<IDataSubscription>(subscriptionMap.values());
	}

    public List<IEdgeDataSubscription> getEdgeDataSubscriptions() {
        return new ArrayList<IEdgeDataSubscription>(subscriptionMapEdgeData.values());
    }

	@Deprecated
	public UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException {
		if (subscription == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription"));
		}
		if (!(subscription instanceof ModbusSubscription)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.invalid.subscription.type", subscription.toString());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		if (subscriptionMap.containsKey(subscription.getId())) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.subscription.existing", subscription.getName());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		for (PDataNode node : subscription.getSubscriptionNodes()) {
			if (!nodeMap.containsKey(node.getNodeId())) {
				String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", node.getName());
				_logger.error(msg);
				throw new ModbusMachineAdapterException(msg);
			}
		}
		// Stored before scheduling so it is visible to lookups by the time its first poll can run.
		subscriptionMap.put(subscription.getId(), subscription);
		scheduleSubscription((ModbusSubscription) subscription);
		subscriptionAddedNotify(subscription);
		return subscription.getId();
	}

	// Same checks and order as the PDataValue version, applied to the edge-data map and class.
	public UUID addEdgeDataSubscription(IEdgeDataSubscription subscription) throws MachineAdapterException {
		if (subscription == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription"));
		}
		if (!(subscription instanceof ModbusSubscriptionEdgeData)) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.invalid.subscription.type", subscription.toString());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		if (subscriptionMapEdgeData.containsKey(subscription.getId())) {
			String msg = _resources.getString("ModbusMachineAdapterImpl.subscription.existing", subscription.getName());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		for (PDataNode node : subscription.getSubscriptionNodes()) {
			if (!nodeMap.containsKey(node.getNodeId())) {
				String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", node.getName());
				_logger.error(msg);
				throw new ModbusMachineAdapterException(msg);
			}
		}
		subscriptionMapEdgeData.put(subscription.getId(), subscription);
		scheduleSubscription((ModbusSubscriptionEdgeData) subscription);
		subscriptionAddedNotify(subscription);
		return subscription.getId();
	}

	// An unknown id is ignored. The worker executor is closed first so no further reads start,
	// then each listener is told of the deletion before the entry is removed and removal is
	// announced.
	public void removeDataSubscription(UUID subscriptionId) {
		ModbusSubscription subscription = (ModbusSubscription)subscriptionMap.get(subscriptionId);
		if (subscription != null) {
			BoundedQueueWorker schedule = scheduleMap.get(subscription.getId());
			if (schedule != null) {
				schedule.close();
			}
			scheduleMap.remove(subscription.getId());

			// Only a Started subscription is moved to Stopped; any other state is left as it is.
			if (subscription.getState() == DataSubscriptionState.Started) {
				subscription.setState(DataSubscriptionState.Stopped);
			}

            for (IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
                listener.onSubscriptionDelete(this, subscription.getId());
            }

            subscriptionMap.remove(subscriptionId);

			subscriptionRemovedNotify(subscription);
		}
	}

    public void removeEdgeDataSubscription(UUID subscriptionId) {
        ModbusSubscriptionEdgeData subscription = (ModbusSubscriptionEdgeData)subscriptionMapEdgeData.get(subscriptionId);
        if (subscription != null) {
            BoundedQueueWorker schedule = scheduleMap.get(subscription.getId());
            if (schedule != null) {
                schedule.close();
            }
            scheduleMap.remove(subscription.getId());

            if (subscription.getState() == DataSubscriptionState.Started) {
                subscription.setState(DataSubscriptionState.Stopped);
            }

            for (IEdgeDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
                listener.onSubscriptionDelete(this, subscription.getId());
            }

            subscriptionMapEdgeData.remove(subscriptionId);

            subscriptionRemovedNotify(subscription);
        }
    }

	@Deprecated
	public IDataSubscription getDataSubscription(UUID dataSubscriptionId) throws MachineAdapterException {
		if (dataSubscriptionId == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		}
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			return subscription;
		}
		String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", dataSubscriptionId);
		_logger.error(msg);
		throw new ModbusMachineAdapterException(msg);
	}

	public IEdgeDataSubscription getEdgeDataSubscription(UUID subscriptionId) {
		if (subscriptionId == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		}
		IEdgeDataSubscription subscription = subscriptionMapEdgeData.get(subscriptionId);
		if (subscription != null) {
			return subscription;
		}
		String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", subscriptionId);
		_logger.error(msg);
		throw new ModbusMachineAdapterException(msg);
	}

	@Deprecated
	public void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException {
		if (dataSubscriptionId == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		}
		if (listener == null) {
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.listener"));
		}
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			((ModbusSubscription)subscription).getDataSubscriptionListeners().add(listener);
			return;
		}
		String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", dataSubscriptionId);
		_logger.error(msg);
		throw new ModbusMachineAdapterException(msg);
	}

	@Deprecated
	public void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) {
		if (subscriptionMap.containsKey(dataSubscriptionId)) {
			((ModbusSubscription) subscriptionMap.get(dataSubscriptionId)).getDataSubscriptionListeners().remove(listener);
		}
	}

	// Delays the first run so it lands on the subscription's start offset, counted in seconds past
	// the minute or the hour. For example, with the MINUTES unit, offset 10 and the clock at 50
	// seconds past the minute, the delay is 60 - 50 + 10 = 20 seconds; at 5 seconds past it is 10
	// - 5 = 5 seconds. A negative offset, or any unit other than minutes or hours, starts at once.
	private void scheduleSubscription(ModbusSubscriptionBase subscription) {
		long initialDelay = 0;
		// Whole seconds since the epoch, so the remainders below are seconds into the current
		// minute or hour.
		long now = Calendar.getInstance().getTimeInMillis() / 1000;
		if (subscription.getStartPointOffset() >= 0) {
			if (subscription.getStartPointUnit() == TimeUnit.MINUTES) {
				if (now % 60 <= subscription.getStartPointOffset()) {
					initialDelay = subscription.getStartPointOffset() - now % 60;
				} else {
					initialDelay = 60 - (now % 60) + subscription.getStartPointOffset();
				}
			} else if (subscription.getStartPointUnit() == TimeUnit.HOURS) {
				if (now % 3600 <= subscription.getStartPointOffset()) {
					initialDelay = subscription.getStartPointOffset() - now % 3600;
				} else {
					initialDelay = 3600 - (now % 3600) + subscription.getStartPointOffset();
				}
			}
		}
		// A queue capacity of one lets at most one read wait behind the one running.
		BoundedQueueWorker task = new BoundedQueueWorker(comm, subscription, 1);
		// An earlier worker under the same id has its executor shut down before the new task is
		// scheduled.
		if (scheduleMap.containsKey(subscription.getId())) {
			scheduleMap.get(subscription.getId()).close();
		}

		// Fixed rate keeps ticks on the wall-clock grid, while fixed delay waits a full interval
		// after each tick; either way the delay is converted to milliseconds and an interval of
		// zero or less makes the call throw IllegalArgumentException.
		if (config.scheduleAtFixedRate()) {
			scheduler.scheduleAtFixedRate(task, initialDelay * 1000, subscription.getUpdateIntervalMillis(), TimeUnit.MILLISECONDS);
		} else {
			scheduler.scheduleWithFixedDelay(task, initialDelay * 1000, subscription.getUpdateIntervalMillis(), TimeUnit.MILLISECONDS);
		}
		scheduleMap.put(subscription.getId(), task);

	}

	/*
	 * Maintain only one instance of node worker in the executor queue.
	 */
	private class BoundedQueueWorker implements Runnable {
		/**
		 * Overwritten by the constructor, which raises any value below one to one.
		 */
		private int queueCapacity = 1;
		private ThreadPoolExecutor executor;
		private SubscriptionWorker subscriptionWorker;
		ModbusSubscriptionBase subscription;

		public BoundedQueueWorker(ModbusCommunication comm, ModbusSubscriptionBase subscription, int queueCapacity) {
			this.subscription = subscription;
			subscriptionWorker = new SubscriptionWorker(comm, subscription);
			this.queueCapacity = (queueCapacity < 1) ? 1 : queueCapacity;
			// One core and one maximum thread, so reads for a subscription never overlap; the
			// keep-alive does not matter because the single thread is a core thread.
			executor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(this.queueCapacity));
		}

		@Override
		public void run() {
			// Only the scheduler calls this, one tick at a time, so the queue can gain room but
			// not lose it between the check and the submit. Example: with a one-second interval
			// and a read that takes 3.5 seconds, the first tick runs, the second waits in the
			// queue, and the third and fourth are skipped. After close, submit throws
			// RejectedExecutionException, and a periodic task that throws is not run again by the
			// scheduler.
			if (executor.getQueue().remainingCapacity() > 0) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(String.format("Remain capacity: %d. New task added.", executor.getQueue().remainingCapacity()));
				}
				executor.submit(subscriptionWorker);
			} else {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Skip data pulling for subscription: " + subscription.getName());
				}
			}
		}
		/**
		 * shutdownNow interrupts a read in progress and discards any queued one.
		 */
		public void close() {
			executor.shutdownNow();
		}
	}
	// Runs on the subscription's own executor: it block-reads every node of the subscription and
	// passes the result to its listeners.
	private class SubscriptionWorker implements Runnable {
		ModbusSubscriptionBase subscription;
		ModbusCommunication communication;
		public SubscriptionWorker(ModbusCommunication comm, ModbusSubscriptionBase subscription) {
			this.communication = comm;
			this.subscription = subscription;
		}

		@Override
		public void run() {
			// The format is read from the configuration on each run, and any format other than
			// PDATAVALUE takes the edge-data path.
			if (config.dataFormat() == IDataFormat.Type.PDATAVALUE) {
				try {
					List<PDataValue> values = blockReadDataValues();
					// null: the read failed, and its error is logged
					if (values != null)
						((ModbusSubscription) subscription).notifyListeners(values);
				} catch (ModbusMachineAdapterException mae) {

				} catch (Exception e) {
					// Other exceptions from reading or notifying are logged with their stack trace
					// and go no further.
					_logger.error(e.getMessage(), e);
				}
			} else
			{
				try {
					// A null list means the read failed, so listeners are not called for that
					// tick.
					EdgeDataList edgeDataList = blockReadEdgeDataValues();
					if (edgeDataList != null)
						((ModbusSubscriptionEdgeData) subscription).notifyListeners(edgeDataList);
				} catch (ModbusMachineAdapterException mae) {

				} catch (Exception e) {
					_logger.error(e.getMessage(), e);
				}
			}

		}
		/**
		 * Returns null on any exception, which is how run knows to skip notifying for this tick.
		 */
		private List<PDataValue> blockReadDataValues() {
			try {
				return communication.multiRead((ModbusSubscription) subscription);
			} catch(ModbusMachineAdapterException mae) {
			} catch(Exception e) {
				_logger.error(e.getMessage(), e);
			}
			return null;
		}
		/**
		 * Same contract as the PDataValue read, for edge data.
		 */
		private EdgeDataList blockReadEdgeDataValues() {
			try {
				return communication.multiReadEdgeData((ModbusSubscriptionEdgeData) subscription);
			} catch(ModbusMachineAdapterException mae) {
			} catch(Exception e) {
				_logger.error(e.getMessage(), e);
			}
			return null;
		}
	}

	@Override
	public void xmlFileAdded(String xmlFile) {
		if (!ignoreXmlFileAdded) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					String xmlFileName = PREDIX_DATA_DIR + config.configFile();
					loadConfigFromXMLFile(xmlFileName);
					return null;
				}
			});
		}
	}

	@Override
	public void xmlFileUpdated(String xmlFile) {
		// The delete step clears the ignore flag, so the add step that follows always reloads the
		// file.
		xmlFileDeleted(xmlFile);
		xmlFileAdded(xmlFile);
	}

	@Override
	public void xmlFileDeleted(String xmlFile) {
		// Clearing the flag first lets a later add notification load the file again. Dropping
		// removes every node and subscription, including any added through the public add methods.
		ignoreXmlFileAdded = false;
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				dropXmlResources();
				return null;
			}
		});
	}

	@Override
	public String[] getXmlFilesList() {
		// Returns only the last part of the configured path, such as modbus.xml for
		// conf/modbus.xml, or null when no file is configured.
		if ((null != config.configFile()) && (!config.configFile().isEmpty())) {
			return new String[] { (new File(config.configFile())).getName() };
		}
		return null;
	}

	// A mandatory reference, so it is set before activation uses it.
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		// Clears the field when the service goes away.
		this.securityUtils = null;
	}

}
