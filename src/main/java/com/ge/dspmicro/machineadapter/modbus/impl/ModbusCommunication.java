/*
 * Reads and writes Modbus holding, input, discrete-input and coil registers over TCP/IP or serial
 * links, and turns register bytes into typed values in two shapes: PDataValue envelopes and
 * protobuf EdgeData messages. Connections are opened lazily and kept in maps keyed by
 * "address:port" for TCP and by port name for serial. A lock object per key lets only one request
 * at a time run on a connection. Every read and write makes up to maxTries attempts, and a failure
 * on a connection that already existed closes it and drops it from the map so the next attempt
 * reconnects. Multi-reads fetch whole register blocks and then slice out each node's value, while
 * single reads and writes go straight to one node. Good values land in two caches keyed by node
 * id, and when null-data retention is on a failed read reports the cached value, or a zero
 * default, with BAD quality.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.Protocol;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.RegisterType;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusPDataValue;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscriptionEdgeData;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.impl.ModbusBlockReadInfo.RegisterBlock;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;
import com.ge.dspmicro.machinegateway.types.PQuality.QualityEnum;
import com.ge.dspmicro.machinegateway.types.PTimestamp;
import com.ge.predixmachine.datamodel.datacomm.Data;
import com.ge.predixmachine.datamodel.datacomm.Data.DataCase;
import com.ge.predixmachine.datamodel.datacomm.DataCategory;
import com.ge.predixmachine.datamodel.datacomm.DataQuality;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ModbusResponse;
import com.ghgande.j2mod.modbus.msg.ReadCoilsRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleCoilsRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleCoilsResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.ghgande.j2mod.modbus.util.ModbusUtil;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.google.protobuf.util.Timestamps;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the actual reading/writing to Modbus TCP/IP or Serial devices.
 */
public class ModbusCommunication {

    /**
     * Bit width of one Modbus register. It sizes the BitVector used to unpack or repack a single
     * boolean stored inside a holding register.
     */
    public static final int NUM_REGISTER_BITS = 16;
    /**
     * Shared by all instances. Debug output is built only after isDebugEnabled is checked, so
     * string formatting costs nothing when debug is off.
     */
    private static Logger _logger = LoggerFactory.getLogger(ModbusCommunication.class);
    /**
     * Message bundle shared by all instances. Every log and exception text in this class is looked
     * up here by key, with the node or value passed as arguments.
     */
    private static ModbusResources _resources = ModbusResources.getInstance();

    /**
     * Open TCP connections keyed "address:port". obtainTcpIpConnection adds an entry on first use,
     * and a failed request on a connection that was already cached removes and closes it. close()
     * replaces the whole map.
     */
    private Map<String, TCPMasterConnection> tcpipConnectionMap = new ConcurrentHashMap<>();
    /**
     * Open serial connections keyed by port name. They are managed like the TCP map: created by
     * obtainSerialConnection, and removed and closed after a failed request on an existing
     * connection.
     */
    private Map<String, SerialConnection> serialConnectionMap = new ConcurrentHashMap<>();

    // One lock object per connection key, so only one request runs on a connection at a time.
    private Map<String,Object> connKeyLockMap = new HashMap<>();

    /**
     * Value types accepted for holding-register writes. handleIllegalWriteRequest checks the
     * node's declared type against this list, and prepareWriteRequest checks the runtime type of
     * the value being written.
     */
    private List<PDataType> supportedHoldingDataTypes = Arrays.asList(PDataType.BOOLEAN,
            PDataType.BYTE, PDataType.SHORT, PDataType.INTEGER, PDataType.LONG, PDataType.FLOAT,
            PDataType.DOUBLE, PDataType.STRING);
    /**
     * EdgeData counterpart of the holding-type list, expressed as protobuf Data oneof cases. BYTE
     * and SHORT have no case of their own and travel as INT_DATA.
     */
    private List<DataCase> supportedHoldingDataCases =
            Arrays.asList(DataCase.BOOLEAN_DATA, DataCase.INT_DATA, DataCase.FLOAT_DATA,
            DataCase.LONG_DATA, DataCase.DOUBLE_DATA, DataCase.STRING_DATA);

    /**
     * Last good PDataValue per node id, filled by successful reads and writes. generateErrorValue
     * reuses its envelope, so a failed read repeats the last known value with BAD quality instead
     * of a zero default.
     */
    private Map<UUID, PDataValue> cache = new ConcurrentHashMap<>();
    /**
     * Last good EdgeData per node id, filled by the EdgeData read, multi-read and write paths.
     */
    private Map<UUID, EdgeData> edgeDataCache = new ConcurrentHashMap<>();

    /**
     * Static, so transaction ids count up across all instances. Every TCP read request takes the
     * next value through getAndIncrement.
     */
    private static AtomicInteger tid = new AtomicInteger(0);
    /**
     * Total attempts per request, not extra retries: 2 means one first try and one retry. The
     * constructor can only raise this value.
     */
    private int maxTries = 2;
    /**
     * When true, a failed read yields a BAD-quality placeholder instead of throwing, and nodes
     * with no name are let through the name check in read, readEdgeData, write and writeEdgeData.
     */
    private Boolean nullDataRetention;

    /**
     * Creates a ModbusCommunication object and sets configuration properties.
     *
     * @param maxRetries maximum number of attempts to read or write a register; values of 2 or less keep the default of 2.
     * @param nullBehavior NULL reading behavior
     */
    public ModbusCommunication(int maxRetries, Boolean nullBehavior) {
        // Only values above the default replace it. For example, 5 gives five attempts, while 0, 1
        // or 2 keep two attempts.
        if (maxRetries > 2) {
            this.maxTries = maxRetries;
        }
        this.nullDataRetention = nullBehavior;
    }

    /**
     * Performs a multi-read of all nodes in the subscription's block read info.
     *
     * @param subscription the current subscription of nodes to be read carried out by the
     *        ModbusSubscriber
     * @return a list of all data values for a subscription, read as a block
     */
    public List<PDataValue> multiRead(ModbusSubscription subscription) {
        // Values are collected key by key in the order of the key set. Each key's nodes are
        // appended after that key's reads finish.
        List<PDataValue> subscriptionValues = new ArrayList<>();
        ModbusBlockReadInfo blockReadInfo = subscription.getBlockReadInfo();
        // Each key groups nodes that share one protocol, address or port, and unit id, so all
        // register blocks under a key go to the same device connection.
        Set<ModbusBlockReadKey> readBlockKeys = blockReadInfo.getBlockInfoKeys();
        // For a given subscription, one or more protocol/ip/port/unitId (e.g. connection keys) are
        // associated.
        for (ModbusBlockReadKey key : readBlockKeys) {
            // Each block read key can have one or more register blocks associated. These are the
            // actual
            // register reads.
            List<RegisterBlock> registerBlocks = blockReadInfo.getRegisterBlocks(key);
            // Each block read key has one or more PDataValues (or PNodes), each one corresponding
            // to a single modbus register to be read.
            List<ModbusDataNode> nodes = blockReadInfo.getNodeList(key);

            // the first node of the block decides whether the block is read over TCP/IP or serial
            ModbusDataNode exampleNode = nodes.get(0);

            // There is one output value per register block, the value is and object or bitvector that
            // the value(s)
            // for the individual modbus nodes can be extracted from.
            Map<RegisterBlock, Object> registers = new HashMap<>();

            // perform the read
            if(exampleNode instanceof TcpIpModbusDataNode){
                // The returned map is keyed by register block. A block whose attempts all failed
                // has no entry, and its nodes later take the null path in
                // readRegisterBlocksByNode.
                registers = tcpFetchDataByRegisterBlocks(registerBlocks, nodes);
            }else if(exampleNode instanceof SerialModbusDataNode){
                // For any other node class, registers stays the empty map, so every node of this
                // key finds no block data and is either dropped or given an error value.
                registers = serialFetchDataByRegisterBlocks(registerBlocks, nodes);

            }
            // for each node get the corresponding values from the block for that node and return
            // list of
            // PDataValue to be queued.
            List<PDataValue> nodeValuesFromRegisterBlock =
                    readRegisterBlocksByNode(registerBlocks, nodes, registers);
            // Nodes whose block failed add an error value only when nullDataRetention is on.
            // Otherwise they are absent, so the result can be shorter than the node list.
            subscriptionValues.addAll(nodeValuesFromRegisterBlock);
        }
        // A failed block never throws here. Retry failures are only logged by handleExceptionTcp
        // or handleExceptionSerial, so callers see failures only as missing or BAD-quality values.
        return subscriptionValues;
    }

    /**
     * Performs a multi-read of all nodes in the subscription's block read info for EdgeData.
     *
     * @param subscription the current subscription of nodes to be read carried out by the
     *        ModbusSubscriber
     * @return a list of all edge data values for a subscription, read as a block
     */
    public EdgeDataList multiReadEdgeData(ModbusSubscriptionEdgeData subscription){
        // Follows the same key-by-key flow as multiRead, but it produces EdgeData messages and
        // collects them in one EdgeDataList builder.
        EdgeDataList.Builder subscriptionValuesBuilder = EdgeDataList.newBuilder();
        ModbusBlockReadInfo blockReadInfo = subscription.getBlockReadInfo();
        Set<ModbusBlockReadKey> readBlockKeys = blockReadInfo.getBlockInfoKeys();
        // For a given subscription, one or more protocol/ip/port/unitId (e.g. connection keys) are
        // associated.
        for (ModbusBlockReadKey key : readBlockKeys) {
            // Each block read key can have one or more register blocks associated. These are the
            // actual
            // register reads.
            List<RegisterBlock> registerBlocks = blockReadInfo.getRegisterBlocks(key);
            // Each block read key has one or more PDataValues (or PNodes), each one corresponding
            // to a single modbus register to be read.
            List<ModbusDataNode> nodes = blockReadInfo.getNodeList(key);

            // the first node of the block decides whether the block is read over TCP/IP or serial
            ModbusDataNode exampleNode = nodes.get(0);

            // There is one output value per register block, the value is and object or bitvector
            // that the value(s)
            // for the individual modbus nodes can be extracted from.
            Map<RegisterBlock, Object> registers = new HashMap<>();

            // perform the read
            if(exampleNode instanceof TcpIpModbusDataNode){
                // The block fetch is shared with multiRead. Only the step that converts blocks to
                // node values differs.
                registers = tcpFetchDataByRegisterBlocks(registerBlocks, nodes);
            }else if(exampleNode instanceof SerialModbusDataNode){
                registers = serialFetchDataByRegisterBlocks(registerBlocks, nodes);

            }

            // Each node yields an EdgeData with GOOD quality, or, for a failed block with
            // retention on, a BAD one holding a zero of the node's type.
            List<EdgeData> values = readRegisterBlocksByNodeEdgeData(
                                                  registerBlocks, 
                                                  nodes, 
                                                  registers);
            subscriptionValuesBuilder.addAllEdgeData(values);
        }
        // The list is built once after all keys have been read, so it holds every key's values in
        // key-set order.
        return subscriptionValuesBuilder.build();
    }
    
    /**
     * Reads each register block of one key in turn, with up to maxTries attempts per block. The
     * first node supplies connection details, register type and unit id for all of them. A block
     * that fails every attempt is skipped, and the remaining blocks are still read.
     */
    private Map<RegisterBlock, Object> tcpFetchDataByRegisterBlocks(
                                                           List<RegisterBlock> registerBlocks,
                                                           List<ModbusDataNode> nodes) {
        // the first node of the block supplies address, port and unit id for the whole block
        TcpIpModbusDataNode exampleNode = (TcpIpModbusDataNode) nodes.get(0);
        
        // perform the read
        logModbusTcpReadWriteAttempt(exampleNode);
        // The key leaves out the unit id, so nodes with different unit ids behind the same address
        // and port share one connection and one lock.
        String connKey = exampleNode.getTcpIpAddress() + ":" + exampleNode.getTcpIpPort();
        Map<RegisterBlock, Object> registers = new HashMap<>();

        // There is one output value per register block, the value is and object or bitvector that
        // the value(s)
        // for the individual modbus nodes can be extracted from.
        boolean newConnection = false;
        // Each block gets its own retry counter, so a failure on one block does not use up
        // attempts for the next.
        for(RegisterBlock registerBlock : registerBlocks){
            int retry = 0;
            while (retry < maxTries) {
                try {
                    // Recomputed before every attempt. A true value means this attempt had to open
                    // the connection, and then handleExceptionTcp does not close anything.
                    newConnection = !tcpipConnectionMap.containsKey(connKey);
                    ModbusResponse response =
                            executeModbusTcpIpRead(exampleNode,
                                                           connKey,
                                                           registerBlock.getRegisterAddress(),
                                                           registerBlock.getRegisterCount());
                    // A response whose class does not match the register type throws
                    // ClassCastException inside mapResultsToRegisterBlock. The catch below then
                    // treats it as a failed attempt.
                    mapResultsToRegisterBlock(registers,
                                              registerBlock,
                                              response,
                                              exampleNode.getRegisterType());
                    // Leaves only the retry loop, so the next block is still read.
                    break;
                } catch (Exception ex) {
                    // The retry value is passed before the increment, so the handler sees maxTries
                    // - 1 on the final attempt and logs the failure only then.
                    handleExceptionTcp(exampleNode, connKey, newConnection, retry);
                    retry++;
                }
            }
        }
        return registers;
    }
    
    /**
     * Serial version of tcpFetchDataByRegisterBlocks. It locks and caches by port name, and it
     * catches Throwable, so errors thrown by the serial layer are retried as well.
     */
    private Map<RegisterBlock, Object> serialFetchDataByRegisterBlocks(
                                                          List<RegisterBlock> registerBlocks,
                                                          List<ModbusDataNode> nodes){
        SerialModbusDataNode exampleNode = (SerialModbusDataNode) nodes.get(0);
        
        // perform the read
        logReadWriteAttempt(exampleNode);
        Map<RegisterBlock, Object> registers = new HashMap<>();

        // There is one output value per register block, the value is and object or bitvector that
        // the value(s)
        // for the individual modbus nodes can be extracted from.
        boolean newConnection = false;
        for(RegisterBlock registerBlock : registerBlocks){
            int retry = 0;
            while (retry < maxTries) {
                try {
                    // True when this attempt has to open the port. In that case
                    // handleExceptionSerial leaves the map alone.
                    newConnection =
                            !serialConnectionMap.containsKey(exampleNode.getPortName());
                            ModbusResponse response =
                                    executeModbusSerialRead(exampleNode,
                                                           registerBlock.getRegisterAddress(),
                                                           registerBlock.getRegisterCount());

                    mapResultsToRegisterBlock(registers,
                                              registerBlock,
                                              response,
                                              exampleNode.getRegisterType());
                    break;
                } catch (Throwable thr) {
                    // The Throwable is passed along so the final-attempt log entry includes its
                    // stack trace.
                    handleExceptionSerial(exampleNode, newConnection, retry, thr);
                    retry++;
                }
            }
        }
        return registers;
    }
    

    /**
     * Stores each block's raw payload: InputRegister[] for holding and input, BitVector for
     * discrete and coil. The readRegisterBlocksByNode methods cast it back according to the node's
     * register type. An unlisted register type stores nothing, which looks like a failed block
     * later on.
     */
    private void mapResultsToRegisterBlock(Map<RegisterBlock, Object> registers,
                                           RegisterBlock registerBlock,
                                           ModbusResponse response,
                                           RegisterType registerType) {
        switch (registerType) {
            case HOLDING:
                registers.put(registerBlock, responseToHoldingRegisters(response));
                break;
            case INPUT:
                registers.put(registerBlock, responseToInputRegisters(response));
                break;
            case DISCRETE:
                registers.put(registerBlock, responseToDiscreteBitVector(response));
                break;
            case COIL:
                registers.put(registerBlock, responseToCoilsBitVector(response));
                break;
            default:
                break;
        }
    }

    /**
     * Turns fetched block payloads into one PDataValue per node. For each node it takes the first
     * block whose bounds contain it, slices out the node's registers or bit, converts them, caches
     * good values, and substitutes an error value for missing data when retention is on.
     */
    private List<PDataValue> readRegisterBlocksByNode(
                                                      List<RegisterBlock> registerBlocks,
                                                      List<ModbusDataNode> nodes,
                                                      Map<RegisterBlock, Object> registers) {
        List<PDataValue> values = new ArrayList<>();
        // For each node, check all register blocks to find the one that contains the node/register
        for (ModbusDataNode node : nodes) {
            for (RegisterBlock registerBlock : registerBlocks) {
                // Every path inside this branch ends with break, so each node produces at most one
                // value even if several blocks contain it.
                if (registerBlock.containsNodeBounds(node)) {
                    // found the corresponding register block for the node/register
                    // registers.get(registerBlock) holds the values read for the block,
                    // either a BitVector or an InputRegister[].
                    // Extract the node's value from it using the node's starting index
                    // within the register block.
                    int nodeIndexInBlock = (node.getRegisterAddress() - node.getRegBaseAddress()) -
                            registerBlock.getRegisterAddress();
                            PEnvelope envelope = null;
                            switch (node.getRegisterType()) {
                                case HOLDING:
                                case INPUT:
                                    // Holding and input blocks both arrive as InputRegister[]. The
                                    // cast relies on mapResultsToRegisterBlock having stored that
                                    // shape for these types.
                                    InputRegister[] blockValues =
                                    (InputRegister[]) registers.get(registerBlock);
                                    if (blockValues != null) {
                                        // Takes the node's own registers. For example, an offset
                                        // of 2 and a register count of 2 copy elements 2 and 3 of
                                        // the block.
                                        InputRegister[] nodeValues =
                                                Arrays.copyOfRange(blockValues,
                                                        nodeIndexInBlock, nodeIndexInBlock +
                                                        node.getRegisterCount());
                                        envelope = new PEnvelope(registersToObject(nodeValues, node));
                                    }
                                    break;
                                case DISCRETE:
                                case COIL:
                                    BitVector bitBlockValues =
                                    (BitVector) registers.get(registerBlock);
                                    // For bit types, the offset is the bit position in the block's
                                    // BitVector. blockBitVectorToObject returns null for a
                                    // position beyond the vector's size, and that leads to the
                                    // null-envelope branch.
                                    if (bitBlockValues != null) {
                                        envelope = new PEnvelope(
                                        blockBitVectorToObject(bitBlockValues, nodeIndexInBlock));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A null envelope means the block has no entry because its read
                            // failed, or the bit position was out of range.
                            if (null == envelope) {
                                if(nullDataRetention){
                                    // generateErrorValue repeats the cached value if there is one,
                                    // or else a zero default, always with BAD quality and a fresh
                                    // timestamp.
                                    PDataValue errorDefaultValue = generateErrorValue(node);
                                    values.add(errorDefaultValue);
                                }
                                // Stops searching blocks for this node, whether or not an error
                                // value was added.
                                break;
                            }
                            PDataValue dataValue = new ModbusPDataValue(node, envelope);
                            // Only good values are cached, so later error values reuse the most
                            // recent successful read.
                            this.cache.put(node.getNodeId(), dataValue);
                            values.add(dataValue);
                            break;
                }
            }
        }
        return values;
    }
    
    /**
     * EdgeData counterpart of readRegisterBlocksByNode. It locates the node in a block, slices and
     * converts its data into a protobuf Data, and wraps that with GOOD or BAD quality.
     */
    private List<EdgeData> readRegisterBlocksByNodeEdgeData(
                                                            List<RegisterBlock> registerBlocks,
                                                            List<ModbusDataNode> nodes,
                                                            Map<RegisterBlock, Object> registers) {
        List<EdgeData> values = new ArrayList<>();
        // For each node, check all register blocks to find the one that contains the node/register
        for (ModbusDataNode node : nodes) {
            for (RegisterBlock registerBlock : registerBlocks) {
                if (registerBlock.containsNodeBounds(node)) {
                    // found the corresponding register block for the node/register
                    // registers.get(registerBlock) holds the values read for the block,
                    // either a BitVector or an InputRegister[].
                    // Extract the node's value from it using the node's starting index
                    // within the register block.
                    int nodeIndexInBlock = (node.getRegisterAddress() - node.getRegBaseAddress()) -
                            registerBlock.getRegisterAddress();
                    Data dataObject = null;
                    switch (node.getRegisterType()) {
                        case HOLDING:
                        case INPUT:
                        // Holding and input blocks were stored as InputRegister[] by
                        // mapResultsToRegisterBlock, so the cast matches these register types.
                        InputRegister[] blockValues =
                            (InputRegister[]) registers.get(registerBlock);
                            if (blockValues != null) {
                                InputRegister[] nodeValues =
                                Arrays.copyOfRange(blockValues,
                                               nodeIndexInBlock, nodeIndexInBlock +
                                               node.getRegisterCount());
                                dataObject = registersToDataObject(nodeValues, node);
                            }
                            break;
                        case DISCRETE:
                        case COIL:
                        BitVector bitBlockValues =
                            (BitVector) registers.get(registerBlock);
                            if (bitBlockValues != null) {
                                // Returns null when the bit position is not within the vector.
                                // That makes the node take the null-data branch below.
                                dataObject = blockBitVectorToDataObject(bitBlockValues,
                                                                nodeIndexInBlock);
                            }
                            break;
                        default:
                            break;
                    }
                    // Data is null when the block failed or the bit position is out of range.
                    if (null == dataObject) {
                        if(nullDataRetention){
                            // The BAD placeholder is always a zero of the node's type. Unlike the
                            // PDataValue path, no cached value is reused.
                            EdgeData modbusData = setupModbusEdgeData(node,
                                                      generateErrorValueDataObject(node.getDataType()),
                                                      DataQuality.BAD);
                            values.add(modbusData);
                        }
                        continue;
                    }
                    EdgeData edgeDataValue = setupModbusEdgeData(node, dataObject, DataQuality.GOOD);
                    // Caches only GOOD results, keyed by node id.
                    this.edgeDataCache.put(node.getNodeId(), edgeDataValue);
                    values.add(edgeDataValue);
                }
            }
        }
        return values;
    }
    
    /**
     * Runs after each failed block attempt. Under the key's lock, so no other request is
     * mid-flight on it, it removes and closes a connection that existed before the attempt. On the
     * last attempt it logs the failure. It never throws, so the caller moves on to the next block.
     */
    private void handleExceptionTcp(TcpIpModbusDataNode node, String connKey, boolean newConnection, int retry) {
        if (!newConnection) {
            synchronized (this.getLockObject(connKey)) {
                TCPMasterConnection con = this.tcpipConnectionMap.remove(connKey);
                if (con != null) {
                    con.close();
                }
            }
        }
        // True only on the final attempt, because the caller passes the counter before
        // incrementing it.
        if (retry == maxTries - 1) {
            // we failed!
            _logger.error(_resources.getString("ModbusCommunication.failed.read.tcpip", node.toString()));
            // Without retention, the failing nodes will be missing from the result, and this extra
            // message records that.
            if(!this.nullDataRetention){
                _logger.error(_resources.getString("ModbusConfiguration.channel.invalid.data"));
            }
        }
    }
    
    /**
     * Serial counterpart of handleExceptionTcp. It locks and removes by port name, and on the last
     * attempt it logs the failure together with the Throwable.
     */
    private void handleExceptionSerial(SerialModbusDataNode node, boolean newConnection, int retry, Throwable thr) {
        if (!newConnection) {
            synchronized (this.getLockObject(node.getPortName())) {
                SerialConnection con = this.serialConnectionMap.remove(node.getPortName());
                if (con != null) {
                    con.close();
                }
            }
        }
        if (retry == maxTries - 1) {
            // we failed!
            _logger.error(_resources.getString("ModbusCommunication.failed.read.serial", node.toString()), thr);
            if(!this.nullDataRetention){
                _logger.error(_resources.getString("ModbusConfiguration.channel.invalid.data"));
            }
        }
    }

    /**
     * Single-node read returning a PDataValue. It checks the name, then dispatches on the protocol
     * tag. The node's class must match its tag, because the cast that follows throws
     * ClassCastException otherwise.
     */
    public PDataValue read(ModbusDataNode node) {
        // An unnamed node is rejected only when retention is off. With retention on it is read
        // like any other node.
        if ((node.getName() == null || node.getName().equals("")) && !nullDataRetention) {
            String message = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(message);
            throw new ModbusMachineAdapterException(message);
        }
        if (node.getProtocol() == Protocol.TCP_IP) {
            return read((TcpIpModbusDataNode) node);
        } else if (node.getProtocol() == Protocol.SERIAL) {
            return read((SerialModbusDataNode) node);
        } else {
            String message = _resources.getString("ModbusConfiguration.channel.invalid.protocol",
                    node.getProtocol());
            _logger.error(message);
            // Protocols other than TCP_IP and SERIAL are rejected before any connection is
            // touched.
            throw new ModbusMachineAdapterException(message);
        }
    }

    /**
     * TCP single read. A success returns at once and updates the cache. Each failure drops a
     * connection that existed before the attempt. After maxTries failures it throws, or, with
     * retention on, returns an error value.
     */
    private PDataValue read(TcpIpModbusDataNode node) throws ModbusMachineAdapterException {
        logModbusTcpReadWriteAttempt(node);
        Throwable problem = null;
        boolean newConnection = false;
        String connKey = node.getTcpIpAddress() + ":" + node.getTcpIpPort();

        int retry = 0;
        while (retry < maxTries) {
            try {
                newConnection = !tcpipConnectionMap.containsKey(connKey);
                // The device address is made zero-based by subtracting the node's base address.
                // For example, 40010 with base 40001 sends 9.
                ModbusResponse response = executeModbusTcpIpRead(node, connKey,
                        (node.getRegisterAddress() - node.getRegBaseAddress()), node.getRegisterCount());
                // processReadResponse casts the response to the type expected for the register
                // type. A mismatch throws here and counts as a failed attempt.
                Object ret = processReadResponse(node, response);
                PDataValue retDataValue = new ModbusPDataValue(node, new PEnvelope(ret));
                this.cache.put(node.getNodeId(), retDataValue);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Modbus Data Read: " + retDataValue.toString());
                }
                return retDataValue;
            } catch (Throwable thr) {
                // If this attempt had to open the connection, nothing reliable was added to the
                // map, so only a connection that was already cached is closed and removed.
                if (!newConnection) {
                    synchronized (this.getLockObject(connKey)) {
                        TCPMasterConnection con = this.tcpipConnectionMap.remove(connKey);
                        if (con != null) {
                            con.close();
                        }
                    }
                }
                // Only the most recent failure is kept. It is attached to the error log after the
                // last attempt.
                problem = thr;
                retry++;
            }
        }
        // we failed!
        _logger.error(_resources.getString("ModbusCommunication.failed.read.tcpip", node.toString()), problem);
        if(!this.nullDataRetention){
            String message = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(message);
            throw new ModbusMachineAdapterException(message);
        }
        // The returned value has BAD quality and carries the last cached value or a type default.
        return generateErrorValue(node);
    }

    /**
     * Serial single read with the same retry, cache and failure rules as the TCP read, using the
     * port name as both the connection key and the lock key.
     */
    private PDataValue read(SerialModbusDataNode node) throws ModbusMachineAdapterException {
        logReadWriteAttempt(node);
        Throwable problem = null;
        boolean newConnection = false;

        int retry = 0;
        while (retry < maxTries) {
            try {
                // Checked before each attempt, so a port reopened by an earlier attempt counts as
                // existing and is closed again if this attempt also fails.
                newConnection = !serialConnectionMap.containsKey(node.getPortName());
                ModbusResponse response = executeModbusSerialRead(node,
                                                              (node.getRegisterAddress() -
                                                               node.getRegBaseAddress()),
                                                              node.getRegisterCount());
                PDataValue retDataValue = new
                        ModbusPDataValue(node, 
                                         new
                                         PEnvelope(processReadResponse(node, response)));
                this.cache.put(node.getNodeId(), retDataValue);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Modbus Data Read: " + retDataValue.toString());
                }
                return retDataValue;
            } catch (Throwable thr) {
                if (!newConnection) {
                    synchronized (this.getLockObject(node.getPortName())) {
                        SerialConnection con = this.serialConnectionMap.remove(node.getPortName());
                        if (con != null) {
                            con.close();
                        }
                    }
                }
                problem = thr;
                retry++;
            }
        }
        // we failed!
        _logger.error(_resources.getString("ModbusCommunication.failed.read.serial", 
                                   node.toString()), 
                      problem);
        if(!this.nullDataRetention){
            String message = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(message);
            throw new ModbusMachineAdapterException(message);
        }       
        // Reached only when retention is on. Without it, the branch above has already thrown.
        return generateErrorValue(node);
    }

    /**
     * Reads and returns the EdgeData value for the given ModbusDataNode
     * based on the register type and range of nodes.
     *
     * @param node the specified node to be read
     * @return the EdgeData value
     */
    public EdgeData readEdgeData(ModbusDataNode node){
        // Same name check as read: an unnamed node is refused unless retention is on.
        if((node.getName() == null || node.getName().equals("")) && !nullDataRetention){
            String msg = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        // Dispatches by protocol tag, and the node's class must match that tag for the cast to
        // succeed.
        if(node.getProtocol() == ModbusDataNode.Protocol.TCP_IP){
            return readEdgeData((TcpIpModbusDataNode) node);
        }else if(node.getProtocol() == ModbusDataNode.Protocol.SERIAL){
            return readEdgeData((SerialModbusDataNode) node);
        }else{
            String msg = _resources.getString("ModbusConfiguration.channel.invalid.protocol",
                                              node.getProtocol());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
    }

    /**
     * TCP single read returning EdgeData. It has the same attempt and connection handling as the
     * PDataValue read, but it converts with processReadResponseToDataObject and caches in
     * edgeDataCache.
     */
    private EdgeData readEdgeData(TcpIpModbusDataNode node) throws ModbusMachineAdapterException{
        logModbusTcpReadWriteAttempt(node);
        Throwable problem = null;
        boolean newConnection = false;
        String connKey = node.getTcpIpAddress() + ":" + node.getTcpIpPort();

        int retry = 0;
        while(retry < this.maxTries){
            try{
                newConnection = !tcpipConnectionMap.containsKey(connKey);
                ModbusResponse response =
                        executeModbusTcpIpRead(node,
                                connKey, (node.getRegisterAddress() -
                                        node.getRegBaseAddress()),
                                        node.getRegisterCount());
                // setupModbusEdgeData requires non-null data, so a register type that
                // processReadResponseToDataObject does not handle throws here and is retried like
                // any failure.
                EdgeData edgeData = setupModbusEdgeData(node,
                            processReadResponseToDataObject(node, response),
                            DataQuality.GOOD);
                this.edgeDataCache.put(node.getNodeId(), edgeData);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Modbus Data Read: " + edgeData.toString());
                }
                return edgeData;
            }catch(Throwable ex){
                if(!newConnection){
                    synchronized(this.getLockObject(connKey)){
                        TCPMasterConnection con = this.tcpipConnectionMap.remove(connKey);
                        if (con != null) {
                            con.close();
                        }
                    }
                }
                problem = ex;
                retry++;
            }
        }
        // we failed!
        _logger.error(_resources.getString("ModbusCommunication.failed.read.tcpip", node.toString()),
                      problem);
        if(!this.nullDataRetention){
            String message = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(message);
            throw new ModbusMachineAdapterException(message);
        }
        // The failure result is a BAD-quality zero of the node's type. The EdgeData cache is not
        // consulted for a previous value.
        return setupModbusEdgeData(node, 
                                   generateErrorValueDataObject(node.getDataType()), 
                                   DataQuality.BAD);
    }
    
    /**
     * Serial single read returning EdgeData. Unlike the other read paths, its final failure log
     * does not include the Throwable.
     */
    private EdgeData readEdgeData(SerialModbusDataNode node) throws ModbusMachineAdapterException{
        logReadWriteAttempt(node);
        boolean newConnection = false;

        int retry = 0;
        while(retry < this.maxTries){
            try{
                newConnection = !serialConnectionMap.containsKey(node.getPortName());
                ModbusResponse response =
                        executeModbusSerialRead(node,
                                                (node.getRegisterAddress() -
                                                 node.getRegBaseAddress()),
                                                node.getRegisterCount());
                EdgeData edgeData = setupModbusEdgeData(node,
                        processReadResponseToDataObject(node, response),
                        DataQuality.GOOD);
                this.edgeDataCache.put(node.getNodeId(), edgeData);

                return edgeData;
            }catch(Throwable thr){
                if(!newConnection){
                    synchronized(this.getLockObject(node.getPortName())){
                        SerialConnection con = this.serialConnectionMap.remove(node.getPortName());
                        if (con != null) {
                            con.close();
                        }
                    }
                }
                retry++;
            }
        }
        String msg = _resources.getString("ModbusCommunication.failed.read.serial", node.toString());
        _logger.error(msg);
        if(!this.nullDataRetention){
            String message = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(message);
            throw new ModbusMachineAdapterException(message);
        }
        return setupModbusEdgeData(node, 
                                   generateErrorValueDataObject(node.getDataType()),
                                   DataQuality.BAD);
    }

    /**
     * Runs one read transaction on the key's connection. Obtaining or creating the connection,
     * sending the request and receiving the response all happen under the key's lock, so a second
     * thread using the same address and port waits until the response arrives.
     */
    private ModbusResponse executeModbusTcpIpRead(TcpIpModbusDataNode node, String connKey,
            int zeroBasedRegisterAddress, int registerCount)
            throws UnknownHostException, Exception, ModbusException {
                ModbusResponse response;
                synchronized (this.getLockObject(connKey)) {
                    // Opens and caches the connection if the key has none. This happens inside the
                    // lock, so two threads cannot both create one for the same key.
                    TCPMasterConnection con = obtainTcpIpConnection(node, connKey);
                    RegisterType registerType = node.getRegisterType();
                    // For coils and discrete inputs, registerCount is passed as the number of bits
                    // to read.
                    ModbusRequest req = prepareReadRequest(zeroBasedRegisterAddress,
                            registerCount, registerType,
                            node.getUnitId());
                    // Each request gets the next shared transaction id, which distinguishes its
                    // response from others on the connection.
                    req.setTransactionID(tid.getAndIncrement());
                    ModbusTCPTransaction trans = createTcpTransaction(con);
                    trans.setRequest(req);
                    // Blocks until a response arrives or the library throws. A thrown exception
                    // reaches the caller's retry loop.
                    trans.execute();
                    response = trans.getResponse();
                }
                return response;
            }

    /**
     * Serial counterpart of executeModbusTcpIpRead. It locks on the port name and sends the
     * request without the TCP header.
     */
    private ModbusResponse executeModbusSerialRead(SerialModbusDataNode node, 
                                                   int zeroBasedRegisterAddress,
                                                   int registerCount) 
                                                           throws ModbusException, IOException {
        ModbusResponse response;
        synchronized (this.getLockObject(node.getPortName())) {
            // The encoding string is lowercased before it reaches SerialParameters. It only
            // matters when this call opens a new port.
            SerialConnection con =
                    obtainSerialConnection(node, node.getEncoding().toLowerCase());
            ModbusRequest req =
                    prepareReadRequest(zeroBasedRegisterAddress, registerCount,
                                       node.getRegisterType(), node.getUnitId());
            // serial requests are sent without the Modbus TCP header
            req.setHeadless();

            ModbusSerialTransaction trans = createSerialTransaction(con);
            trans.setRequest(req);
            trans.execute();
            response = trans.getResponse();
        }
        return response;
    }

    /**
     * Every TCP read and write gets its transaction from this public, overridable method, so a
     * subclass can substitute its own transaction object.
     */
    public ModbusTCPTransaction createTcpTransaction(TCPMasterConnection con) {
        return new ModbusTCPTransaction(con);
    }

    /**
     * Serial counterpart of createTcpTransaction, used for every serial read and write.
     */
    public ModbusSerialTransaction createSerialTransaction(SerialConnection con) {
        return new ModbusSerialTransaction(con);
    }

    /**
     * Builds the BAD-quality result for a failed PDataValue read. For example, a never-read
     * INTEGER node yields 0 with BAD quality, and a node last read as 42 yields 42 with BAD
     * quality and a fresh timestamp.
     */
    private PDataValue generateErrorValue(ModbusDataNode node) {
        PDataValue value = cache.get(node.getNodeId());
        if (value == null) {
            // With no cached value, a plain PDataValue carries the type default, plus the node's
            // name and address.
            value = new PDataValue(node.getNodeId(), new PEnvelope(getDefaultErrorValue(node.getDataType())));
            value.setNodeName(node.getName());
            value.setAddress(node.getAddress());
        } else {
            // a copy: the cached value may have been handed on already
            value = new ModbusPDataValue(node, value.getEnvelope());
        }
        value.setQuality(new PQuality(QualityEnum.BAD));
        value.setTimestamp(new PTimestamp());
        return value;
    }

    /**
     * Zero-like default for each data type. STRING gets "0" rather than an empty string. An
     * unlisted type gives null, which ends up as the envelope value.
     */
    private Object getDefaultErrorValue(PDataType datatype) {
        switch (datatype) {
            case BOOLEAN:
                return Boolean.FALSE;
            case BYTE:
                return (byte) 0;
            case SHORT:
                return (short) 0;
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case FLOAT:
                return 0f;
            case DOUBLE:
                return 0d;
            case STRING:
                return "0";
            default:
                return null;
        }
    }

    /**
     * Protobuf counterpart of getDefaultErrorValue. BYTE, SHORT and INTEGER all map to intData 0,
     * because Data has no narrower integer case.
     */
    private Data generateErrorValueDataObject(PDataType datatype){
        switch (datatype) {
            case BOOLEAN:
                return Data.newBuilder().setBooleanData(false).build();
            case BYTE:
            case SHORT:
            case INTEGER:
                return Data.newBuilder().setIntData(0).build();
            case LONG:
                return Data.newBuilder().setLongData(0).build();
            case FLOAT:
                return Data.newBuilder().setFloatData(0f).build();
            case DOUBLE:
                return Data.newBuilder().setDoubleData(0d).build();
            case STRING:
                return Data.newBuilder().setStringData("0").build();
            default:
                return null;
        }
    }
    
    /**
     * Wraps one Data value in an EdgeData with category REAL and the current time in milliseconds.
     * requireNonNull makes a null node id or null data throw NullPointerException before the
     * message is built.
     */
    private EdgeData setupModbusEdgeData(ModbusDataNode node, 
                                         Data modbusData,
                                         DataQuality quality){
        EdgeData.Builder builder = EdgeData.newBuilder();
        builder.setNodeId(Objects.requireNonNull(node.getNodeId()).toString())
                    .setQuality(quality)
                    .setCategory(DataCategory.REAL)
                    .addBody(Objects.requireNonNull(modbusData))
                    .setTimestamp(Timestamps.fromMillis(System.currentTimeMillis()));
        
        // The protobuf builder does not accept null strings, so a missing name leaves the field
        // unset.
        if(node.getName() != null){
            builder.setNodeName(node.getName());
        }
        
        // Adds the node's address and data type name as custom string entries.
        Map<String, String> params = modbusNodeParamMap(node);
        
        if(!params.isEmpty()){
            builder.putAllCustom(params);
        }
        return builder.build();
    }
    
    /**
     * The address is rendered with toString, and the data type is rendered with its enum constant
     * name.
     */
    private Map<String, String> modbusNodeParamMap(ModbusDataNode node){
        Map<String, String> params = new HashMap<>();
        if(null != node.getAddress()){
            params.put("address", node.getAddress().toString());
        }
        if(null != node.getDataType().name()){
            params.put("datatype", node.getDataType().name());
        }
        return params;
    }

    /**
     * Formats host, port, unit id, register and type only when debug logging is enabled.
     */
    private void logModbusTcpReadWriteAttempt(TcpIpModbusDataNode node) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format("Protocol:%s\t Host:%s\t Port:%d\t UnitId:%d\t Reg:%d\t Type:%s", 
                                        node.getProtocol().toString(),
                                        node.getTcpIpAddress(), node.getTcpIpPort(),
                                        node.getUnitId(), node.getRegisterAddress(), 
                                        node.getDataType().toString()));
        }
    }

    /**
     * Serial counterpart of logModbusTcpReadWriteAttempt, which logs the port name instead of host
     * and port.
     */
    private void logReadWriteAttempt(SerialModbusDataNode node) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format("Protocol:%s\t SerialPort:%s\t UnitId:%d\t Reg:%d\t Type:%s",
                                        node.getProtocol().toString(), 
                                        node.getPortName(),
                                        node.getUnitId(), node.getRegisterAddress(),
                                        node.getDataType().toString()));
        }
    }

    /**
     * Closes every cached connection, then replaces both maps with new empty ones so later calls
     * reconnect. The lock map and both value caches are kept.
     */
    public void close() {
        for (SerialConnection serialConn : this.serialConnectionMap.values()) {
            serialConn.close();
        }
        for (TCPMasterConnection tcpipConn : this.tcpipConnectionMap.values()) {
            tcpipConn.close();
        }
        this.tcpipConnectionMap = new ConcurrentHashMap<>();
        this.serialConnectionMap = new ConcurrentHashMap<>();
    }

    /**
     * Chooses the j2mod read function for the register type: holding, input, discrete-input or
     * coil. For the bit types, the count is a number of bits. An unknown type throws
     * ModbusMachineAdapterException, which the calling retry loops catch like any other failure.
     */
    private ModbusRequest prepareReadRequest(int zeroBasedRegisterAddress, int registerCount,
            RegisterType registerType, int unitId) {
        ModbusRequest req = null;
        switch (registerType) {
            case HOLDING:
                req = new ReadMultipleRegistersRequest(zeroBasedRegisterAddress, registerCount);
                break;
            case INPUT:
                req = new ReadInputRegistersRequest(zeroBasedRegisterAddress, registerCount);
                break;
            case DISCRETE:
                req = new ReadInputDiscretesRequest(zeroBasedRegisterAddress, registerCount);
                break;
            case COIL:
                req = new ReadCoilsRequest(zeroBasedRegisterAddress, registerCount);
                break;
            default:
                String msg = _resources.getString("ModbusConfiguration.register.invalid.register.type", registerType);
                _logger.error(msg);
                throw new ModbusMachineAdapterException(msg);
        }
        // Always true here, because the default branch throws. The unit id addresses the device
        // behind the connection.
        if (req != null) {
            req.setUnitID(unitId);
        }
        return req;
    }

    /**
     * Converts a single-node read response into a Java value. Register types go through
     * registersToObject. For the bit types, only the first bit of the response is returned,
     * because bitVectorToObject is always called with 1.
     */
    private Object processReadResponse(ModbusDataNode node, ModbusResponse response) {
        switch (node.getRegisterType()) {
            case HOLDING:
                ReadMultipleRegistersResponse resHolding = (ReadMultipleRegistersResponse) response;
                return registersToObject(resHolding.getRegisters(), node);
            case INPUT:
                ReadInputRegistersResponse resInput = (ReadInputRegistersResponse) response;
                return registersToObject(resInput.getRegisters(), node);
            case DISCRETE:
                ReadInputDiscretesResponse resDiscrete = (ReadInputDiscretesResponse) response;
                return bitVectorToObject(resDiscrete.getDiscretes(), 1);
            case COIL:
                ReadCoilsResponse resCoils = (ReadCoilsResponse) response;
                return bitVectorToObject(resCoils.getCoils(), 1);
            default:
                break;
        }
        // Reached only for an unlisted register type. The null becomes the envelope value.
        return null;
    }
    
    /**
     * Protobuf version of processReadResponse. It returns a Data message, or null for an unlisted
     * type, which makes setupModbusEdgeData throw.
     */
    private Data processReadResponseToDataObject(ModbusDataNode node, ModbusResponse response) {
        switch (node.getRegisterType()) {
            case HOLDING:
                ReadMultipleRegistersResponse resHolding = (ReadMultipleRegistersResponse) response;
                return registersToDataObject(resHolding.getRegisters(), node);
            case INPUT:
                ReadInputRegistersResponse resInput = (ReadInputRegistersResponse) response;
                return registersToDataObject(resInput.getRegisters(), node);
            case DISCRETE:
                ReadInputDiscretesResponse resDiscrete = (ReadInputDiscretesResponse) response;
                return bitVectorToDataObject(resDiscrete.getDiscretes(), 1);
            case COIL:
                ReadCoilsResponse resCoils = (ReadCoilsResponse) response;
                return bitVectorToDataObject(resCoils.getCoils(), 1);
            default:
                break;
        }
        return null;
    }

    /**
     * Extracts the block payload for holding registers. The cast throws ClassCastException if the
     * response is of another function type.
     */
    private InputRegister[] responseToHoldingRegisters(ModbusResponse response) {
        ReadMultipleRegistersResponse resHolding = (ReadMultipleRegistersResponse) response;
        return resHolding.getRegisters();
    }

    /**
     * Input-register counterpart of responseToHoldingRegisters.
     */
    private InputRegister[] responseToInputRegisters(ModbusResponse response) {
        ReadInputRegistersResponse resInput = (ReadInputRegistersResponse) response;
        return resInput.getRegisters();
    }

    /**
     * Returns the discrete-input bits of a block response as a BitVector indexed from the block
     * start.
     */
    private BitVector responseToDiscreteBitVector(ModbusResponse response) {
        ReadInputDiscretesResponse resDiscrete = (ReadInputDiscretesResponse) response;
        return resDiscrete.getDiscretes();
    }

    /**
     * Returns the coil bits of a block response as a BitVector indexed from the block start.
     */
    private BitVector responseToCoilsBitVector(ModbusResponse response) {
        ReadCoilsResponse resCoils = (ReadCoilsResponse) response;
        return resCoils.getCoils();
    }
    
    /**
     * Returns the cached connection for the key, or resolves the host, connects, and caches the
     * new one. Callers hold the key's lock, so the check and the creation cannot race. If the
     * connect fails, it throws before anything is cached.
     */
    private TCPMasterConnection obtainTcpIpConnection(TcpIpModbusDataNode node, String connKey)
            throws UnknownHostException, Exception {
                TCPMasterConnection con = this.tcpipConnectionMap.get(connKey);
                if (con == null) {
                    // create a new connection
                    con = new TCPMasterConnection(InetAddress.getByName(node.getTcpIpAddress()));
                    con.setPort(node.getTcpIpPort());
                    con.connect();
                    // put it in the map
                    this.tcpipConnectionMap.put(connKey, con);
                }
                return con;
            }
    
    /**
     * Returns the cached serial connection, or opens the port with the node's baud rate, data
     * bits, parity, stop bits and encoding, with echo off. If open fails, nothing is cached.
     */
    private SerialConnection obtainSerialConnection(SerialModbusDataNode node, String encoding) throws IOException {
        SerialConnection con = this.serialConnectionMap.get(node.getPortName());
        
        if(con == null){
            //create a new connection
            SerialParameters params = new SerialParameters();
            params.setPortName(node.getPortName());
            params.setBaudRate(node.getBaudRate());
            params.setDatabits(node.getDataBits());
            // The parity enum's constant name is passed as the string that SerialParameters
            // parses.
            params.setParity(node.getParity().name());
            params.setStopbits(node.getStopBits());
            params.setEncoding(encoding);
            params.setEcho(false);

            con = new SerialConnection(params);
            con.open();

            // put it in the map
            serialConnectionMap.put(node.getPortName(), con);
        }
        return con;
    }
        
        
    /**
     * Writes a modbus request to any node by calling the write method based on the modbus node protocol.
     *
     * @param node the node to be written to
     * @param value the value to write to the node
     * @return the number of bytes written
     */
    public int write(ModbusDataNode node,
                     PDataValue value){
        // The value, its envelope and the wrapped object must all be present. Otherwise it throws
        // before any device access.
        if(value == null || value.getEnvelope() == null || value.getEnvelope().getValue() == null){
            String msg = _resources.getString("ModbusCommunication.value.not.set", node.getName());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        
        // As with reads, an unnamed node is refused unless retention is on.
        if((node.getName() == null || node.getName().equals("")) && !nullDataRetention){
            String msg = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        
        // These start as the caller's objects and are replaced only in the boolean-holding case
        // below.
        ModbusDataNode nodeCopy = node;
        PDataValue valueCopy = value;
        
        // A boolean in a holding register is one bit of a 16-bit register. The whole register is
        // read as a SHORT, that one bit is changed, and the full register is written back, so its
        // other bits are kept.
        if (node.getRegisterType() == RegisterType.HOLDING && node.getDataType() == PDataType.BOOLEAN) {
            // boolean value(s) are unpacked into short(s) when read from holding registers
            // need to rebuild boolean
            nodeCopy = cloneNodeSetShortType(node);

            // need to read other bits and keep them the same
            PDataValue origValue = read(nodeCopy);
            // read returns BAD only when retention is on, and otherwise it throws itself. Either
            // way the write stops before touching the device.
            if (origValue.getQuality().getQuality() == QualityEnum.BAD) {
                // the register's other bits are not known, so they cannot be kept
                String msg = _resources.getString("ModbusConfiguration.channel.invalid.data");
                _logger.error(msg);
                throw new ModbusMachineAdapterException(msg);
            }
            // The SHORT copy makes registersToObject return a Short, so this unboxing cast
            // matches.
            short readValue = (short) origValue.getEnvelope().getValue();
            boolean valueToWrite = (boolean) valueCopy.getEnvelope().getValue();

            // Returns null when the target bit already has the requested value. Otherwise it
            // returns the 16 register bits with that one bit changed.
            BitVector bv = stuffBitToWriteIntoReadValue(node, readValue, valueToWrite);
            if (null == bv) {
                // old and new values are the same, so no HW write needs to be done.
                this.cache.put(node.getNodeId(), value);
                return 0;
            }

            // The node id is left null because only the envelope is read by prepareWriteRequest
            // and getRegisters.
            valueCopy = new PDataValue(null,
                                       new PEnvelope(ModbusUtil.registerToShort(bv.getBytes())));
        }
        
        int ret;
        if(node.getProtocol() == ModbusDataNode.Protocol.TCP_IP){
            // Passing the SHORT copy for a boolean-holding node makes getRegisters encode exactly
            // one 16-bit register.
            ret = write((TcpIpModbusDataNode) nodeCopy, valueCopy);            
        }else if(node.getProtocol() == ModbusDataNode.Protocol.SERIAL){
            ret = write((SerialModbusDataNode) nodeCopy, valueCopy);
        }else{
            String msg = _resources.getString("ModbusConfiguration.channel.invalid.protocol",
                                              node.getProtocol());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        // the value written, in place of the register's short that a BOOLEAN's copy cached under the node's id
        this.cache.put(node.getNodeId(), value);
        // The result is the byte count for holding writes or the bit count for coil writes, as
        // reported by processWriteResponse.
        return ret;
    }

    /**
     * TCP write. Unlike reads, the key's lock is held across all attempts, so no read can use the
     * connection between retries. ModbusMachineAdapterException, which comes from validation, is
     * rethrown at once. Other failures drop a connection that existed before the attempt and
     * retry. After maxTries it always throws, whatever the retention setting.
     */
    private int write(TcpIpModbusDataNode node,
                      PDataValue value) 
                              throws ModbusMachineAdapterException {
        logModbusTcpReadWriteAttempt(node);

        boolean newConnection = false;
        String connKey = node.getTcpIpAddress() + ":" + node.getTcpIpPort();

        synchronized (this.getLockObject(connKey)) {
            int retry = 0;
            while (retry < maxTries) {
                try {
                    // True means this attempt had to open the connection, and then a failure
                    // leaves the map alone.
                    newConnection = !tcpipConnectionMap.containsKey(connKey);
                    TCPMasterConnection con = obtainTcpIpConnection(node, connKey);
                    ModbusRequest req = prepareWriteRequest(node, value);
                    int ret = executeModbusTcpIpWrite(node, req, con);
                    // Caches the value actually sent. For a boolean-holding write this is the
                    // SHORT register value, which the public write then overwrites with the
                    // caller's boolean.
                    this.cache.put(node.getNodeId(), value);
                    return ret;
                } catch (ModbusMachineAdapterException e) {
                    throw e;
                } catch (Exception e) {
                    if (!newConnection) {
                        // The lock is already held, so the connection is removed directly without
                        // taking the lock again.
                        TCPMasterConnection con = this.tcpipConnectionMap.remove(connKey);
                        if (con != null) {
                            con.close();
                        }
                    }
                    retry++;
                }
            }
        }
        // we failed!
        String msg = _resources.getString("ModbusCommunication.failed.write.tcpip", 
                                          node.toString());
        _logger.error(msg);
        throw new ModbusMachineAdapterException(msg);
    }
    
    /**
     * Serial counterpart of the TCP write. It locks by port name for all attempts and catches
     * Throwable for retries, but still rethrows validation exceptions at once.
     */
    private int write(SerialModbusDataNode node,
                      PDataValue value) 
                              throws ModbusMachineAdapterException {
        logReadWriteAttempt(node);

        boolean newConnection = false;

        synchronized (this.getLockObject(node.getPortName())) {
            int retry = 0;
            while (retry < maxTries) {
                try {
                    newConnection = !serialConnectionMap.containsKey(node.getPortName());
                    SerialConnection con = obtainSerialConnection(node, node.getEncoding().toLowerCase());
                    ModbusRequest req = prepareWriteRequest(node, value);
                    int ret = executeModbusSerialWrite(node, con, req);
                    this.cache.put(node.getNodeId(), value);
                    return ret;
                } catch (ModbusMachineAdapterException e) {
                    throw e;
                } catch (Throwable e) {
                    if (!newConnection) {
                        SerialConnection con =
                                this.serialConnectionMap.remove(node.getPortName());
                        if (con != null) {
                            con.close();
                        }
                    }
                    retry++;
                }
            }
        }
        // we failed!
        String msg = _resources.getString("ModbusCommunication.failed.write.serial", 
                                          node.toString());
        _logger.error(msg);
        throw new ModbusMachineAdapterException(msg);
    }
    
    /**
     * Writes an edge data request to any node by calling the write method based on the modbus node protocol.
     *
     * @param node the node to be written to
     * @param value the edge data containing the value to write to the node
     * @return the number of bytes written
     */
    public int writeEdgeData(ModbusDataNode node, EdgeData value) {
        // The value to write is taken from the first body element, so a message with no body is
        // refused before any device access.
        if(value == null || value.getBodyCount() == 0 ||
                                        value.getBody(0) == null){
            String msg = _resources.getString("ModbusCommunication.value.not.set", node.getName());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        
        // Same unnamed-node rule as the PDataValue write.
        if((node.getName() == null || node.getName().equals("")) && !nullDataRetention){
            String msg = _resources.getString("ModbusConfiguration.channel.invalid.data");
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        
        ModbusDataNode nodeCopy = node;
        EdgeData valueCopy = value;
        // EdgeData version of the read-modify-write for a boolean inside a holding register. It
        // reads the register as a SHORT, changes one bit, and writes the whole register.
        if (node.getRegisterType() == RegisterType.HOLDING && 
                        node.getDataType() == PDataType.BOOLEAN) {
            // boolean value(s) are unpacked into short(s) when read from holding registers
            // need to rebuild boolean
            nodeCopy = cloneNodeSetShortType(node);
            
            // A BAD result appears only with retention on. Otherwise readEdgeData has already
            // thrown.
            EdgeData origValue = readEdgeData(nodeCopy);
            if (origValue.getQuality() == DataQuality.BAD) {
                // the register's other bits are not known, so they cannot be kept
                String msg = _resources.getString("ModbusConfiguration.channel.invalid.data");
                _logger.error(msg);
                throw new ModbusMachineAdapterException(msg);
            }
            // The SHORT copy's read yields intData, which is narrowed back to the 16-bit register
            // value.
            short readValue = (short)origValue.getBody(0).getIntData();
            boolean valueToWrite = valueCopy.getBody(0).getBooleanData();

            BitVector bv = stuffBitToWriteIntoReadValue(node, readValue, valueToWrite);
            // An unchanged bit returns 0 with no device write and no cache change.
            if (null == bv) {
                // old and new values are the same, so no HW write needs to be done.
                return 0;
            }
            // registerToShort rebuilds the signed register value from the BitVector's two bytes.
            Data dataToWrite = Data.newBuilder().setIntData(ModbusUtil.registerToShort(bv.getBytes())).build();
            // Wraps the register value with the SHORT copy, so the write path treats it as one
            // 16-bit register.
            valueCopy = setupModbusEdgeData(nodeCopy, dataToWrite, DataQuality.GOOD);
        }
        
        if(node.getProtocol() == ModbusDataNode.Protocol.TCP_IP){
            return write((TcpIpModbusDataNode) nodeCopy, valueCopy);            
        }else if(node.getProtocol() == ModbusDataNode.Protocol.SERIAL){
            return write((SerialModbusDataNode) nodeCopy, valueCopy);
        }else{
            String msg = _resources.getString("ModbusConfiguration.channel.invalid.protocol",
                                              node.getProtocol());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
    }
    
    /**
     * EdgeData TCP write. It uses the same lock-across-attempts, retry and rethrow rules as the
     * PDataValue TCP write, and caches the sent EdgeData in edgeDataCache.
     */
    private int write(TcpIpModbusDataNode node, 
                      EdgeData value) 
                             throws ModbusMachineAdapterException {
        logModbusTcpReadWriteAttempt(node);
        
        boolean newConnection = false;
        String connKey = node.getTcpIpAddress() + ":" + node.getTcpIpPort();
        synchronized(this.getLockObject(connKey)){
            int retry = 0;
            while(retry < maxTries){
                try{
                    newConnection = !tcpipConnectionMap.containsKey(connKey);
                    TCPMasterConnection con = obtainTcpIpConnection(node, connKey);
                    ModbusRequest req = prepareWriteRequest(node, value);
                    int ret = executeModbusTcpIpWrite(node, req, con);
                    // For a boolean-holding write this caches the rebuilt register message sent to
                    // the device, not the caller's boolean message.
                    this.edgeDataCache.put(node.getNodeId(), value);
                    return ret;
                }catch(ModbusMachineAdapterException e){
                    throw e;
                }catch(Exception e){
                    if(!newConnection){
                        TCPMasterConnection con = this.tcpipConnectionMap.remove(connKey);
                        if (con != null) {
                            con.close();
                        }
                    }
                    retry++;
                }
            }
        }
        //we failed!
        String msg = _resources.getString("ModbusCommunication.failed.write.tcpip", 
                                          node.toString());
        _logger.error(msg);
        throw new ModbusMachineAdapterException(msg);
    }
    
    /**
     * EdgeData serial write, following the same rules as the PDataValue serial write.
     */
    private int write(SerialModbusDataNode node, 
                      EdgeData value) 
                             throws ModbusMachineAdapterException {
        logReadWriteAttempt(node);
        
        boolean newConnection = false;
        
        synchronized(this.getLockObject(node.getPortName())){
            int retry = 0;
            while(retry < maxTries){
                try{
                    newConnection = !serialConnectionMap.containsKey(node.getPortName());
                    SerialConnection con = obtainSerialConnection(node, node.getEncoding().toLowerCase());
                    ModbusRequest req = prepareWriteRequest(node, value);
                    int ret = executeModbusSerialWrite(node, con, req);
                    this.edgeDataCache.put(node.getNodeId(), value);
                    return ret;
                }catch(ModbusMachineAdapterException e){
                    throw e;
                }catch(Throwable e){
                    if(!newConnection){
                        SerialConnection con = this.serialConnectionMap.remove(node.getPortName());
                        if(con != null){
                            con.close();
                        }
                    }
                    retry++;
                }
            }
        }
        //we failed!
        String msg = _resources.getString("ModbusCommunication.failed.write.serial", 
                                          node.toString());
        _logger.error(msg);
        throw new ModbusMachineAdapterException(msg);
    }
    
    /**
     * Runs one write transaction on an already obtained connection. The caller holds the key's
     * lock, and a failure here reaches the caller's retry loop.
     */
    private int executeModbusTcpIpWrite(TcpIpModbusDataNode node, ModbusRequest req, 
                                        TCPMasterConnection con) throws ModbusException {
                                            ModbusTCPTransaction trans = createTcpTransaction(con);
                                            trans.setRequest(req);
                                            trans.execute();
                                            return processWriteResponse(node, trans.getResponse());
                                        }
    
    /**
     * Serial counterpart of executeModbusTcpIpWrite. It marks the request headless before sending.
     */
    private int executeModbusSerialWrite(SerialModbusDataNode node, 
                                         SerialConnection con, 
                                         ModbusRequest req 
                                         ) throws ModbusException {
                                             // serial requests are sent without the Modbus TCP header
                                             req.setHeadless();

                                             ModbusSerialTransaction trans = createSerialTransaction(con);
                                             trans.setRequest(req);
                                             trans.execute();
                                             return processWriteResponse(node, trans.getResponse());
                                         }

    /**
     * Returns the one lock object for a key, creating it on first use. Being synchronized makes
     * the check and insert atomic on the plain HashMap, so every caller with the same key gets the
     * same object. TCP keys and serial port names share this map. Entries are never removed, so
     * one lock exists per distinct key ever used.
     */
    private synchronized Object getLockObject(String connKey) {
        Object lock = new Object();
        // putIfAbsent returns the existing lock if another call got there first. In that case the
        // new object is discarded.
        Object testlock = this.connKeyLockMap.putIfAbsent(connKey, lock);
        if (testlock != null) {
            lock = testlock;
        }
        return lock;
    }

    /**
     * Checks that the node's declared register type and data type allow writing. Holding registers
     * need a supported type, input registers and discrete inputs are always refused, and coils
     * must be BOOLEAN. Every refusal throws ModbusMachineAdapterException, which the write loops
     * rethrow without retrying.
     */
    private void handleIllegalWriteRequest(ModbusDataNode node){
        PDataType dataType = node.getDataType();        
        switch (node.getRegisterType()) {
            case HOLDING:
                if (!supportedHoldingDataTypes.contains(dataType)) {
                    String msg = _resources.getString("ModbusCommunication.data.type.not.supported.for.holding",
                            dataType.name(), node.getName());
                    _logger.error(msg);
                    throw new ModbusMachineAdapterException(msg);
                }
                break;
            case INPUT:
                String msg = _resources.getString("ModbusCommunication.cannot.write.to.input.register",
                        node.toString());
                _logger.error(msg);
                throw new ModbusMachineAdapterException(msg);
            case DISCRETE:
                msg = _resources.getString("ModbusCommunication.cannot.write.to.discrete.input",
                        node.toString());
                _logger.error(msg);
                throw new ModbusMachineAdapterException(msg);
            case COIL:
                if (dataType != PDataType.BOOLEAN) {
                    msg = _resources.getString("ModbusCommunication.datatype.for.coil.register.should.be.boolean",
                            node.toString());
                    _logger.error(msg);
                    throw new ModbusMachineAdapterException(msg);
                }
                break;
            default:
                msg = _resources.getString("ModbusConfiguration.register.invalid.register.type", node.getRegisterType());
                _logger.error(msg);
                throw new ModbusMachineAdapterException(msg);
        }
        
    }
    
    /**
     * Builds a write request for a PDataValue. The node is validated first, then the runtime type
     * of the value. A holding register gets a multiple-register write at the zero-based address,
     * and a coil gets a one-bit multiple-coil write.
     */
    private ModbusRequest prepareWriteRequest(ModbusDataNode node, PDataValue value) {
        
        handleIllegalWriteRequest(node);
        
        // Derives the type from the Java object actually being written, which can differ from the
        // node's declared type.
        PDataType dataType = PDataType.typeOf(value.getEnvelope().getValue());
        
        ModbusRequest req;
        switch (node.getRegisterType()) {
            case HOLDING:
                // only boolean, byte, short, int, long, float, double, string allowed to write to
                // holding registers
                if (!supportedHoldingDataTypes.contains(dataType)) {
                    String msg = _resources.getString("ModbusCommunication.data.type.not.supported.for.holding",
                            value.getEnvelope().getValue().getClass().getName(), node.getName());
                    _logger.error(msg);
                    throw new ModbusMachineAdapterException(msg);
                }
                // Boolean-holding nodes arrive here as SHORT copies from write, so getRegisters
                // finds an encoding for them.
                req = new WriteMultipleRegistersRequest((node.getRegisterAddress() -
                                                        node.getRegBaseAddress()), 
                                                        getRegisters(node, value));                

                req.setUnitID(node.getUnitId());
                return req;
            case COIL:
                // only boolean allowed to write to coils
                if (!(value.getEnvelope().getValue() instanceof Boolean)) {
                    String msg = _resources.getString("ModbusCommunication.datatype.for.coil.register.should.be.boolean",
                            node.toString());
                    _logger.error(msg);
                    throw new ModbusMachineAdapterException(msg);
                }
                // A single-bit vector writes exactly one coil, at the node's zero-based address.
                BitVector bitVector = new BitVector(1);
                bitVector.setBit(0, (boolean)
                        value.getEnvelope().getValue());
                req = new WriteMultipleCoilsRequest((node.getRegisterAddress() -
                                                    node.getRegBaseAddress()),
                                                    bitVector);

                req.setUnitID(node.getUnitId());
                return req;
            default:
                String msg = _resources.getString("ModbusConfiguration.register.invalid.register.type",
                        node.getRegisterType());
                throw new ModbusMachineAdapterException(msg);
        }
    }
    
    /**
     * EdgeData counterpart of the PDataValue prepareWriteRequest. The Data oneof case of the first
     * body element stands in for the runtime type.
     */
    private ModbusRequest prepareWriteRequest(ModbusDataNode node, EdgeData value){
        handleIllegalWriteRequest(node);
        // The first body element carries the value, as checked in writeEdgeData.
        DataCase dataCase = value.getBody(0).getDataCase();
        
        ModbusRequest req;
        switch(node.getRegisterType()){
            case HOLDING:
                //only boolean, byte, short, int, long, float, double, string allowed to write to
                //holding registers
                if(!supportedHoldingDataCases.contains(dataCase)){
                    String msg = 
                        _resources.getString("ModbusCommunication.data.type.not.supported.for.holding",
                                                dataCase.name(),
                                                 node.getName());
                    _logger.error(msg);
                    throw new ModbusMachineAdapterException(msg);
                }
                req = new WriteMultipleRegistersRequest(
                                                        (node.getRegisterAddress() -
                                                         node.getRegBaseAddress()),
                                                        getRegisters(node, value));
                
                req.setUnitID(node.getUnitId());
                return req;
            case COIL:
                //only boolean allowed to write to coils
                if(dataCase != DataCase.BOOLEAN_DATA){
                    String msg = 
                        _resources.getString("ModbusCommunication.datatype.for.coil.register.should.be.boolean",
                                                 node.toString());
                    _logger.error(msg);
                    throw new ModbusMachineAdapterException(msg);
                }
                BitVector bitVector = new BitVector(1);
                // Takes the boolean from the first body element, already confirmed to hold
                // BOOLEAN_DATA.
                bitVector.setBit(0, value.getBody(0).getBooleanData());
                req = new WriteMultipleCoilsRequest((node.getRegisterAddress() -
                                                     node.getRegBaseAddress()),
                                                    bitVector);

                req.setUnitID(node.getUnitId());
                return req;
            default:
                String msg = _resources.getString("ModbusConfiguration.register.invalid.register.type",
                        node.getRegisterType());
                throw new ModbusMachineAdapterException(msg);
        }
    }
    
    /**
     * Encodes a PDataValue into registers according to the node's declared type. A String written
     * to a non-STRING node, or a Number written to a STRING node, is refused first. The number is
     * then narrowed to the node's type, and the resulting bytes are reordered and packed by
     * bytesToRegisters.
     */
    private Register[] getRegisters(ModbusDataNode node, PDataValue value) {
        byte[] data = null;
        
        if ((value.getEnvelope().getValue() instanceof String && node.getDataType() != PDataType.STRING)
                || (value.getEnvelope().getValue() instanceof Number
                        && node.getDataType() == PDataType.STRING)) {
            String msg = _resources.getString("ModbusCommunication.value.not.match.with.type",
                    value.getEnvelope().getValue(), node.getDataType().name());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        
        Number numberValue = null;
        if (value.getEnvelope().getValue() instanceof Number) {
            numberValue = (Number) value.getEnvelope().getValue();
        }
        
        switch (node.getDataType()) {
            case BYTE:
                // BYTE fills a single register whose high byte is 0. For example, an Integer 300
                // narrows through byteValue to 44, giving bytes {0, 44}.
                data = new byte[] {0, numberValue.byteValue()};
                break;
            case SHORT:
                data = ModbusUtil.shortToRegister(numberValue.shortValue());
                break;
            case INTEGER:
                data = ModbusUtil.intToRegisters(numberValue.intValue());
                break;
            case LONG:
                data = ModbusUtil.longToRegisters(numberValue.longValue());
                break;
            case FLOAT:
                data = ModbusUtil.floatToRegisters(numberValue.floatValue());
                break;
            case DOUBLE:
                data = ModbusUtil.doubleToRegisters(numberValue.doubleValue());
                break;
            case STRING:
                // A STRING field is getCount() registers of two bytes each. The text is truncated
                // or zero-padded to fit: with a count of 3 the field has 6 bytes, so "ABCDEFGH" is
                // written as "ABCDEF". getBytes uses the platform default charset.
                data = new byte[node.getCount() * 2];
                
                byte[] src = ((String) value.getEnvelope().getValue()).getBytes();
                System.arraycopy(src, 0, data, 0, (src.length > data.length ? data.length : src.length));
                break;
            default:
                break;
        }
        
        // An empty or missing encoding, for example from an unlisted data type, returns null
        // instead of registers.
        if (data == null || data.length == 0) {
            return null;
        }
        
        return bytesToRegisters(node, data);
    }
    
    /**
     * EdgeData counterpart of the PDataValue getRegisters. The type check compares the oneof case
     * with the node type, and each branch then reads the getter that matches the node's declared
     * type.
     */
    private Register[] getRegisters(ModbusDataNode node, EdgeData value){
        Data dataValue = value.getBody(0);
        
        if ((dataValue.getDataCase() == DataCase.STRING_DATA && node.getDataType() != PDataType.STRING)
                        || (dataValue.getDataCase() != DataCase.STRING_DATA 
                            && node.getDataType() == PDataType.STRING)) {
            String msg = 
                _resources.getString("ModbusCommunication.value.not.match.with.type",
                                         value.getNodeName(), node.getDataType().name());
            _logger.error(msg);
            throw new ModbusMachineAdapterException(msg);
        }
        
        byte[] data = null;
        switch(node.getDataType()){
            case BYTE:
                // BYTE and SHORT values are narrowed from intData. For example, intData 300
                // becomes byte 44, giving bytes {0, 44}.
                data = new byte[]{0, (byte)dataValue.getIntData()};
                break;
            case SHORT:
                data = ModbusUtil.shortToRegister((short)dataValue.getIntData());
                break;
            case INTEGER:
                data = ModbusUtil.intToRegisters((int)dataValue.getIntData());
                break;
            case LONG:
                data = ModbusUtil.longToRegisters(dataValue.getLongData());
                break;
            case FLOAT:
                // The float is read from floatData, as stored by the FLOAT_DATA case.
                data = ModbusUtil.floatToRegisters((float)dataValue.getFloatData());
                break;
            case DOUBLE:
                data = ModbusUtil.doubleToRegisters(dataValue.getDoubleData());
                break;
            case STRING:
                data = new byte[node.getCount() * 2];
                
                // The string is truncated or zero-padded to getCount() * 2 bytes, as in the
                // PDataValue version.
                byte[] src = dataValue.getStringData().getBytes();
                System.arraycopy(src, 
                                 0, 
                                 data, 
                                 0, 
                                 (src.length > data.length ? data.length : src.length));
                break;
            default:
                break;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        
        return bytesToRegisters(node, data);
    }
    
    /**
     * Applies the node's byte-order options to numeric data, then packs pairs of bytes into
     * registers. The swaps run in the same order as on the read side in registerToBytes: bytes
     * within each register, then 16-bit words, then 32-bit halves. For example, the int 0x11223344
     * with first16BitLow becomes 33 44 11 22, which is written as registers 0x3344 and 0x1122.
     */
    private Register[] bytesToRegisters(ModbusDataNode node, byte[] data){
        if (node.getDataType() == PDataType.BYTE || node.getDataType() == PDataType.SHORT
                || node.getDataType() == PDataType.INTEGER || node.getDataType() == PDataType.LONG
                || node.getDataType() == PDataType.FLOAT || node.getDataType() == PDataType.DOUBLE) {
            // A non-default byte order swaps the two bytes inside every register.
            if (!node.isDefaultModbusByteOrder()) {
                // write in customer format
                swap8Bits(data);
            }
            if (node.isFirst16BitLow()) {
                swap16Bits(data);
            }
            if (node.isFirst32BitLow()) {
                swap32Bits(data);
            }
        }

        // each register holds two bytes; an odd trailing byte is padded with zero in its own register
        Register[] registers =
                new Register[data.length % 2 == 1 ? data.length / 2 + 1 : data.length / 2];
        // Walks the bytes in pairs. For 3 bytes a, b, c, this gives registers (a, b) and (c, 0).
        for (int i = 0; i < data.length; i += 2) {
            if (i == data.length - 1) {
                registers[i / 2] = new SimpleRegister(data[i], (byte) 0x00);
            } else {
                registers[i / 2] = new SimpleRegister(data[i], data[i + 1]);
            }
        }
        return registers;
    }

    /**
     * Reports how much was written. Holding writes return the response's byte count, and coil
     * writes return its bit count. Any other register type returns 0, although validation stops
     * those before a request is built.
     */
    private int processWriteResponse(ModbusDataNode node, ModbusResponse response) {
        if (node.getRegisterType() == RegisterType.HOLDING) {
            WriteMultipleRegistersResponse res = (WriteMultipleRegistersResponse) response;
            return res.getByteCount();

        } else if (node.getRegisterType() == RegisterType.COIL) {
            WriteMultipleCoilsResponse res = (WriteMultipleCoilsResponse) response;
            return res.getBitCount();
        }
        return 0;
    }

    /**
     * Decodes a node's registers into a Java value of its declared type, after the byte-order
     * adjustments in registerToBytes. BYTE takes the low byte of the first register. STRING drops
     * NUL characters, so zero padding disappears. An unlisted type is read as a short.
     */
    private Object registersToObject(InputRegister[] registers, ModbusDataNode node) {
        if (registers == null) {
            return null;
        }

        byte[] byteData = registerToBytes(registers, node);

        switch (node.getDataType()) {
            case BOOLEAN:
                // booleanFromBytes picks the node's bit out of the 16-bit register.
                return booleanFromBytes(node, byteData);
            case BYTE:
                return byteData[1];
            case SHORT:
                return ModbusUtil.registerToShort(byteData);
            case INTEGER:
                return ModbusUtil.registersToInt(byteData);
            case LONG:
                return ModbusUtil.registersToLong(byteData);
            case FLOAT:
                return ModbusUtil.registersToFloat(byteData);
            case DOUBLE:
                return ModbusUtil.registersToDouble(byteData);
            case STRING:
                // Decodes with the platform default charset, then removes every NUL, including the
                // padding added when the string was written.
                return new String(byteData).replaceAll("\0", "");
            default:
                return ModbusUtil.registerToShort(byteData);
        }
    }
    
    /**
     * Protobuf counterpart of registersToObject. BYTE and SHORT widen into intData, and a null
     * register array gives null.
     */
    private Data registersToDataObject(InputRegister[] registers, ModbusDataNode node) {
        if (registers == null) {
            return null;
        }

        byte[] byteData = registerToBytes(registers, node);
        Data.Builder dataBuilder = Data.newBuilder();
        switch (node.getDataType()) {
            case BOOLEAN:
                return dataBuilder.setBooleanData(booleanFromBytes(node, byteData)).build();
            case BYTE:
                return dataBuilder.setIntData(byteData[1]).build();
            case SHORT:
                return dataBuilder.setIntData(ModbusUtil.registerToShort(byteData)).build();
            case INTEGER:
                return dataBuilder.setIntData(ModbusUtil.registersToInt(byteData)).build();
            case LONG:
                return dataBuilder.setLongData(ModbusUtil.registersToLong(byteData)).build();
            case FLOAT:
                return dataBuilder.setFloatData(ModbusUtil.registersToFloat(byteData)).build();
            case DOUBLE:
                return dataBuilder.setDoubleData(ModbusUtil.registersToDouble(byteData)).build();
            case STRING:
                return dataBuilder.setStringData(new String(byteData).replaceAll("\0", "")).build();
            default:
                return dataBuilder.setIntData(ModbusUtil.registerToShort(byteData)).build();
        }
    }
        
    /**
     * Copies the node and retypes the copy as SHORT, so the original keeps its BOOLEAN type for
     * later use. A clone failure becomes ModbusMachineAdapterException.
     */
    private ModbusDataNode cloneNodeSetShortType(ModbusDataNode node) {
        ModbusDataNode nodeCopy;
        try {
            nodeCopy = (ModbusDataNode) node.clone();
        } catch (CloneNotSupportedException e) {
            String msg = _resources.getString("ModbusCommunication.failed.to.copy.node", node.getName());
            _logger.error(msg, e);
            throw new ModbusMachineAdapterException(msg, e);
        }
        nodeCopy.setDataType(PDataType.SHORT);
        return nodeCopy;
    }
    
    /**
     * Places the current register value into a 16-bit BitVector, setting bit order and access mode
     * from the node's most-significant-bit flag. It then compares and sets the bit at bitIndex -
     * bitBaseAddress. It returns null when that bit already equals the value to write, and the
     * caller then skips the device write.
     */
    private BitVector stuffBitToWriteIntoReadValue(ModbusDataNode node, short readValue,
            boolean valueToWrite) {
        BitVector bv = new BitVector(NUM_REGISTER_BITS);
        // turn buffer into byte array to use in BitVector
        byte[] byteData = ModbusUtil.shortToRegister(readValue);
        // For least-significant-bit nodes, the register's two bytes are swapped before loading, so
        // bit positions count from the other end.
        if (!node.isMostSigBit()) {
            swap8Bits(byteData);
        }
        bv.setBytes(byteData, NUM_REGISTER_BITS);
        // Brings the vector's MSB access mode into line with the node's flag, so getBit and setBit
        // use the node's numbering.
        if (node.isMostSigBit() != bv.isMSBAccess()) {
            bv.toggleAccess(true);
        }
        // check if it is the same value that is currently written
        if (bv.getBit(node.getBitIndex() - node.getBitBaseAddress()) == valueToWrite) {
            return null;
        }
        bv.setBit(node.getBitIndex() - node.getBitBaseAddress(), valueToWrite);
        // Swaps the bytes back, so the value written keeps the register's own byte order.
        if (!node.isMostSigBit()) {
            // swap the bytes back into register order
            byteData = bv.getBytes();
            swap8Bits(byteData);
            bv.setBytes(byteData, NUM_REGISTER_BITS);
        }
        return bv;
    }
    
    /**
     * Read-side counterpart of stuffBitToWriteIntoReadValue. It swaps the bytes for
     * least-significant-bit nodes, in place, then loads the vector, aligns the access mode and
     * returns the bit at bitIndex - bitBaseAddress.
     */
    private boolean booleanFromBytes(ModbusDataNode node, byte[] byteData){
        BitVector bv = new BitVector(NUM_REGISTER_BITS);
        // turn buffer into byte array to use in BitVector
        if (!node.isMostSigBit()) {
            swap8Bits(byteData);
        }
        bv.setBytes(byteData, NUM_REGISTER_BITS);
        if (node.isMostSigBit() != bv.isMSBAccess()) {
            bv.toggleAccess(true);
        }
        return bv.getBit(node.getBitIndex() - node.getBitBaseAddress());
    }
    
    /**
     * Flattens registers to bytes, two per register with the high byte first. Non-string types
     * then get the node's byte-order swaps. Strings skip the swaps so the characters stay in
     * register order.
     */
    private byte[] registerToBytes(InputRegister[] registers, ModbusDataNode node){
        byte[] byteData = new byte[registers.length * 2];

        for (int i = 0; i < registers.length; i++) {
            byteData[i * 2] = registers[i].toBytes()[0];
            byteData[(i * 2) + 1] = registers[i].toBytes()[1];
        }

        // check if need to swap bytes for for type or badly written equipment
        if (node.getDataType() != PDataType.STRING) {
            // A non-default byte order swaps the bytes within each register before the word-level
            // swaps.
            if (!node.isDefaultModbusByteOrder()) {
                // read in big endian. switch to use customer format
                swap8Bits(byteData);
            }
            if (node.isFirst16BitLow()) {
                swap16Bits(byteData);
            }
            if (node.isFirst32BitLow()) {
                swap32Bits(byteData);
            }
        }
        return byteData;        
    }
    
    /**
     * Swaps the bytes of each two-byte register, so 12 34 becomes 34 12. Only lengths 2, 4 and 8
     * are changed, and any other length is left as it is.
     */
    private void swap8Bits(byte[] byteData) {
        // only even values. go through pairwise and swap
        if (byteData.length != 2 && byteData.length != 4 && byteData.length != 8) {
            return;
        }
        for (int i = 0; i < byteData.length; i += 2) {
            swap(byteData, i, i + 1);
        }        
    }
    
    /**
     * Swaps the two 16-bit words within each 4-byte group, so AB CD becomes CD AB. For 8 bytes
     * this happens in both halves. Other lengths are left unchanged.
     */
    private void swap16Bits(byte[] byteData) {
        // only 64 and 32 bit can be swapped. bytearray length can be 4 or 8
        if (byteData.length != 4 && byteData.length != 8) {
            return;
        }
        for (int i = 0; i < byteData.length; i += 4) {
            swap(byteData, i, i + 2);
            swap(byteData, i + 1, i + 3);
        }        
    }
    
    /**
     * For 8 bytes only, swaps the first four bytes with the last four, exchanging the two 32-bit
     * halves of a long or double.
     */
    private void swap32Bits(byte[] byteData) {
        // only 64 bit can be swapped. bytearray length can only be 8
        if (byteData.length != 8) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            swap(byteData, i, i + 4);
        }
    }
    
    private void swap(byte[] byteData, int i, int j) {
        byte tmp = byteData[i];
        byteData[i] = byteData[j];
        byteData[j] = tmp;
    }

    /**
     * Returns bit 0 only when bitIndex is 1. The single-node read callers always pass 1, so they
     * get the first bit of the response. Any other index gives null.
     */
    private Object bitVectorToObject(BitVector bitVector, int bitIndex) {
        if (bitVector == null) {
            return null;
        }
        if (bitIndex == 1) {
            return bitVector.getBit(0);
        }
        return null;
    }
    
    /**
     * Protobuf version of bitVectorToObject. It returns bit 0 as booleanData when bitIndex is 1,
     * and null otherwise.
     */
    private Data bitVectorToDataObject(BitVector bitVector, int bitIndex) {
        if (bitVector == null) {
            return null;
        }
        if (bitIndex == 1) {
            return Data.newBuilder().setBooleanData(bitVector.getBit(0)).build();
        }
        return null;
    }
    
    /**
     * Index into a block's bit vector. It returns null when the vector is missing or the index is
     * at or beyond its size, for example index 8 in an 8-bit vector.
     */
    private Boolean blockBitVectorToBoolean(BitVector bitVector, int bitIndex) {
        if (bitVector == null || bitVector.size() <= bitIndex) {
            return null;
        }
        return bitVector.getBit(bitIndex);
    }
    
    /**
     * Block-read conversion for bit types. The Boolean, or null for a missing or out-of-range bit,
     * becomes the envelope value.
     */
    private Object blockBitVectorToObject(BitVector bitVector, int bitIndex) {
        return blockBitVectorToBoolean(bitVector, bitIndex);        
    }
    
    /**
     * Wraps the block bit as booleanData. A missing bit stays null, and the caller then takes its
     * null-data branch.
     */
    private Data blockBitVectorToDataObject(BitVector bitVector, int bitIndex) {
        Boolean boolValue = blockBitVectorToBoolean(bitVector, bitIndex);
        return null != boolValue ? Data.newBuilder().setBooleanData(boolValue).build() : null;
    }
}
