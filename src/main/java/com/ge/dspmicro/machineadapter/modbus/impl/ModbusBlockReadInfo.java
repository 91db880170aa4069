package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the Modbus nodes (registers/bits) that will be read in groups by their connection and register type.
 */
public class ModbusBlockReadInfo {
	
	/**
	 * Upper bound for any block size limit; setBlockSizeLimit clamps to it, and merges that would
	 * push a block past the current limit are not made.
	 */
	public static final int MODBUS_BLOCK_SIZE_LIMIT = 125;
	
	/**
	 * Both maps share the same keys: one holds the merged register ranges per key, the other every
	 * node added under that key.
	 */
	private Map<ModbusBlockReadKey, List<RegisterBlock>> readBlocks = new HashMap<>();
	private Map<ModbusBlockReadKey, List<ModbusDataNode>> blockNodes = new HashMap<>();
	private int blockSizeLimit;
	
	public class RegisterBlock {
		private int registerAddress = 0;
		private int registerCount = 1;
		
		public RegisterBlock(int registerAddress, int registerCount) {
			this.registerAddress = registerAddress;
			this.registerCount = registerCount;
		}

		public int getRegisterAddress() {
			return registerAddress;
		}

		public void setRegisterAddress(int registerAddress) {
			this.registerAddress = registerAddress;
		}

		public int getRegisterCount() {
			return registerCount;
		}

		public void setRegisterCount(int registerCount) {
			this.registerCount = registerCount;
		}
		
		/**
		 * True when the node's range, converted to zero-based, lies wholly inside this block.
		 * Example: block at 10 with count 5 covers 10..14; a node at 1-based address 12 with count
		 * 3 becomes 11..13 and fits.
		 */
		public boolean containsNodeBounds(ModbusDataNode node) {
			// Subtracting the base address (0 or 1) matches how add stores block addresses.
			int zeroBasedNodeAddress = node.getRegisterAddress() - node.getRegBaseAddress();
			return getRegisterAddress() <= zeroBasedNodeAddress && getRegisterAddress() + getRegisterCount() >= zeroBasedNodeAddress + node.getRegisterCount();
		}
		
	}
	
	/**
	 * Default Constructor
	 */
	public ModbusBlockReadInfo() {
		blockSizeLimit = MODBUS_BLOCK_SIZE_LIMIT;
	}
	
	/**
	 * Constructor with block size limit
	 * 
	 * @param blockSizeLimit
	 */
	public ModbusBlockReadInfo(int blockSizeLimit) {
		setBlockSizeLimit(blockSizeLimit);
	}
	
	/**
	 * The current maximum register block size set for all register blocks
	 * @return the maximum register block size
	 */
	public int getBlockSizeLimit() {
		return blockSizeLimit;
	}

	/**
	 * Sets the maximum register block size for all register blocks. The value is clamped between 1 and
	 * 		the default maximum register block size of ModbusBlockReadInfo.MODBUS_BLOCK_SIZE_LIMIT
	 * @param blockSizeLimit
	 */
	public void setBlockSizeLimit(int blockSizeLimit) {
		this.blockSizeLimit = Math.min(Math.max(1, blockSizeLimit), MODBUS_BLOCK_SIZE_LIMIT);
	}
	
	/**
	 * Adds a node, merging it into an existing register block of the same key where it fits within the block size limit.
	 * @param node
	 */
	public void add(ModbusDataNode node) {
		String connectionKey = node.connectionKey();
		// Serial connections are also keyed by encoding
		if(node instanceof SerialModbusDataNode) {
			connectionKey += ":"+((SerialModbusDataNode)node).getEncoding();
		}
		ModbusBlockReadKey mbrKey = new ModbusBlockReadKey(node.getRegisterType(), node.getProtocol(), connectionKey, node.getUnitId());
		// putIfAbsent returns null only for a new key, so the first node under a key skips the
		// merge scan.
		boolean keyAlreadyPresent = (readBlocks.putIfAbsent(mbrKey, new ArrayList<>()) != null);
		List<RegisterBlock> registerBlocks = readBlocks.get(mbrKey);
		blockNodes.putIfAbsent(mbrKey, new ArrayList<>());
		// Every node is kept, even one that falls inside an existing block.
		blockNodes.get(mbrKey).add(node);
		
		// Blocks are stored zero-based, so nodes from 0- and 1-based channels line up.
		int zeroBasedNodeAddress = node.getRegisterAddress() - node.getRegBaseAddress();
		if(keyAlreadyPresent) {
			boolean fitted = false;
			Iterator<RegisterBlock> iter = registerBlocks.iterator();
			while(iter.hasNext()) {
				RegisterBlock registerBlock = iter.next();
				// A node that starts before the block and reaches its end or beyond matches none
				// of these branches and gets a block of its own.
				if(zeroBasedNodeAddress < registerBlock.getRegisterAddress() && zeroBasedNodeAddress + node.getRegisterCount() < registerBlock.getRegisterAddress() + registerBlock.getRegisterCount()) {
					// Node starts before the block: extend the block downward
					int newRegisterCount = registerBlock.getRegisterAddress() - zeroBasedNodeAddress + registerBlock.getRegisterCount();
					// When over the limit, the scan goes on to the next block.
					if(newRegisterCount <= blockSizeLimit) {
						registerBlock.setRegisterAddress(zeroBasedNodeAddress);
						registerBlock.setRegisterCount(newRegisterCount);
						fitted = true;
						break;
					}
				}
				else if(zeroBasedNodeAddress >= registerBlock.getRegisterAddress() && zeroBasedNodeAddress + node.getRegisterCount() <= registerBlock.getRegisterAddress() + registerBlock.getRegisterCount()) {
					// Already Fits Case
					fitted = true;
					break;
				}
				else if(zeroBasedNodeAddress >= registerBlock.getRegisterAddress() && zeroBasedNodeAddress + node.getRegisterCount() > registerBlock.getRegisterAddress() + registerBlock.getRegisterCount()) {
					// Node ends past the block: extend the block upward
					int newRegisterCount = zeroBasedNodeAddress - registerBlock.getRegisterAddress() + node.getRegisterCount();
					if(newRegisterCount <= blockSizeLimit) {
						registerBlock.setRegisterCount(newRegisterCount);
						fitted = true;
						break;
					}
				}
			}
			// No block could take the node within the limit, so it starts a new one. That block
			// keeps the node's own count even if the count exceeds the limit.
			if(fitted == false) {
				registerBlocks.add(new RegisterBlock(zeroBasedNodeAddress, node.getRegisterCount()));
			}
		}
		else {
			registerBlocks.add(new RegisterBlock(zeroBasedNodeAddress, node.getRegisterCount()));
		}
	}
	
	/**
	 * The total number of register blocks added
	 * @return the number of register blocks over all keys
	 */
	public int getRegisterBlockCount() {
		int count = 0;
		for(ModbusBlockReadKey blockReadKey : readBlocks.keySet()) {
			count += readBlocks.get(blockReadKey).size();
		}
		return count;
	}

	/**
	 * A list of the grouped and combined register locations for all nodes
	 * @return the register blocks over all keys
	 */
	public List<RegisterBlock> getRegisterBlocks() {
		List<RegisterBlock> blockList = new ArrayList<>();
		for(List<RegisterBlock> list : readBlocks.values()) {
			blockList.addAll(list);
		}
		return blockList;
	}
	
	/**
	 * This is the map's live key set, not a copy.
	 */
	public Set<ModbusBlockReadKey> getBlockInfoKeys() {
		return readBlocks.keySet();
	}
	
	/**
	 * A list of the grouped and combined register locations for the nodes under the given key
	 * @param blockReadKey The key index to use to retrieve the register blocks
	 * @return the register blocks for the key
	 */
	public List<RegisterBlock> getRegisterBlocks(ModbusBlockReadKey blockReadKey) {
		// Returns null for a key that was never added.
		return readBlocks.get(blockReadKey);
	}
	
	/**
	 * Returns the list of nodes under the grouped key index
	 * @param blockReadKey The key index to use to retrieve the list of nodes
	 * @return the nodes for the key
	 */
	public List<ModbusDataNode> getNodeList(ModbusBlockReadKey blockReadKey) {
		return blockNodes.get(blockReadKey);
	}
	
}
