/*
 * Holds the state shared by both subscription kinds: a random id, the owning adapter, the name,
 * the update interval, the start point, the lifecycle state and the list of nodes to read. The
 * name is also written into a properties map that is passed to listeners with each update. After
 * the nodes are set, setupBlockReadInfo groups them into a block-read plan that getBlockReadInfo
 * hands back. Until then an empty plan built with no size limit is returned.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machineadapter.modbus.impl.ModbusBlockReadInfo;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscription;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ModbusSubscriptionBase implements ISubscription {
	
	private UUID uuid;
	protected ISubscriptionMachineAdapter adapter;
	protected String name;
	protected Map<String, String> properties;
	@Deprecated
	private int updateInterval;
	private long updateIntervalMillis;
	private TimeUnit startPointUnit;
	private int startPointOffset;
	private DataSubscriptionState state;
	private List<PDataNode> nodes;
	private ModbusBlockReadInfo blockReadInfo;
	
	
	public ModbusSubscriptionBase(ISubscriptionMachineAdapter adapter){
		// Passed unchanged to listeners on every update; setName keeps its "subscription" entry
		// equal to the name.
		this.properties = new HashMap<String, String>();
		this.startPointUnit = TimeUnit.MINUTES;
		this.state = DataSubscriptionState.NotStarted;
		this.adapter = adapter;
		blockReadInfo = new ModbusBlockReadInfo();
		// A new random id is made per instance and never changes afterward.
		this.uuid = UUID.randomUUID();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		// A null name puts a null value under "subscription".
		properties.put("subscription", name);
	}
	
	/**
	 * @deprecated use {@link #getUpdateIntervalMillis()} instead
	 */
	@Deprecated
	public int getUpdateInterval() {
		return updateInterval;
	}
	
	public long getUpdateIntervalMillis()
	{
	    return updateIntervalMillis;
	}

	/**
	 * @deprecated use {@link #setUpdateIntervalMillis(long)} instead
	 * @param updateInterval interval in seconds
	 */
	@Deprecated
	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
		// The int is widened to long before the multiply, so large second counts do not overflow;
		// 5 seconds becomes 5000 ms.
		setUpdateIntervalMillis((long)this.updateInterval * 1000);
	}
	
    public void setUpdateIntervalMillis(long updateIntervalMillis) {
        this.updateIntervalMillis = updateIntervalMillis;
    }

	public TimeUnit getStartPointUnit() {
		return startPointUnit;
	}
	public void setStartPointUnit(TimeUnit startPointUnit) {
		this.startPointUnit = startPointUnit;
	}

	public int getStartPointOffset() {
		return startPointOffset;
	}
	public void setStartPointOffset(int startPointOffset) {
		this.startPointOffset = startPointOffset;
	}
	
	public DataSubscriptionState getState() {
		return state;
	}
	public void setState(DataSubscriptionState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + getName() + "\t");
		sb.append("Interval(ms): " + updateIntervalMillis + "\t");
		sb.append("State: " + state + "\t");
		sb.append("StartPointOffset:" + startPointOffset + "\t");
		sb.append("StartPointUnit:" + startPointUnit.name() + "\t");
		sb.append("Nodes:");
		// Nodes may still be unset here, and a null list prints as no node names.
		for(PDataNode node : nodes == null ? List.<PDataNode>of() : nodes) {
			sb.append(node.getName() + "\t");
		}
		return sb.toString();
	}

	public UUID getId() {
		return uuid;
	}

	public List<PDataNode> getSubscriptionNodes() {
		return nodes;
	}

	public void setSubscriptionNodes(List<PDataNode> nodes) {
		this.nodes = nodes;
	}
	
	public ISubscriptionMachineAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ISubscriptionMachineAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void setupBlockReadInfo(int registerBlockSizeLimit)
	{
	    // Replaces the previous plan instead of adding to it. Nodes must already be set, or the
	    // loop throws NullPointerException. Every node must be a ModbusDataNode, or the cast
	    // throws ClassCastException.
	    blockReadInfo = new ModbusBlockReadInfo(registerBlockSizeLimit);
	    for(PDataNode node : getSubscriptionNodes())
            {
                ModbusDataNode modbusNode = (ModbusDataNode)node;
                blockReadInfo.add(modbusNode);
            }
	}
	
	public ModbusBlockReadInfo getBlockReadInfo()
	{
	    return blockReadInfo;
	}
}
