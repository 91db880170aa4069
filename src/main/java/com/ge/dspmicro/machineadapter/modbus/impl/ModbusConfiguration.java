/*
 * Loads an XML adapter configuration through JAXB, checks it, and turns it into Modbus data nodes
 * and subscriptions. The constructor checks that the file exists, unmarshals it and runs every
 * validator. All validation messages go into one exception, so a bad file reports every problem at
 * once. After construction, getNodes builds one TCP/IP or serial node per register entry, and
 * getSubscriptions links each configured subscription to the nodes whose names match.
 * getSubscriptions is meant to receive the list that getNodes returned, together with an adapter
 * that is a ModbusMachineAdapterImpl.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscriptionBase;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machineadapter.modbus.model.ChannelNodeConfig;
import com.ge.dspmicro.machineadapter.modbus.model.ModbusMachineAdapterConfig;
import com.ge.dspmicro.machineadapter.modbus.model.ModbusSubscriptionConfig;
import com.ge.dspmicro.machineadapter.modbus.model.RegisterNodeConfig;
import com.ge.dspmicro.machineadapter.modbus.model.UnitNodeConfig;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to get configuration information from Modbus configuration file.
 */
public class ModbusConfiguration {

	/**
	 * The logger is registered under the adapter implementation class, so these messages appear
	 * under that class's logger name.
	 */
	private static Logger _logger = LoggerFactory.getLogger(ModbusMachineAdapterImpl.class);
	private static ModbusResources _resources = ModbusResources.getInstance();

	/**
	 * Set once by the constructor and only read afterwards by getNodes and getSubscriptions.
	 */
	private ModbusMachineAdapterConfig onsiteMonitorNodeConfiguration;

	/**
	 * Throws if the file is missing, cannot be parsed, or fails validation, so a constructed
	 * instance holds a configuration that passed validateConfiguration.
	 */
	public ModbusConfiguration(String configFileName) throws ModbusMachineAdapterException {

		File machineConfigFile = new File(configFileName);

		// The existence check comes before JAXB so that a missing file gives its own message
		// rather than a parse error.
		if (!machineConfigFile.exists()) {
			String msg = _resources.getString("ModbusConfiguration.config.file.not.found", configFileName);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ModbusMachineAdapterConfig.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			onsiteMonitorNodeConfiguration = (ModbusMachineAdapterConfig) jaxbUnmarshaller
					.unmarshal(machineConfigFile);
		} catch (JAXBException e) {
			String msg = _resources.getString("ModbusConfiguration.failed.parsing.config.file", configFileName);
			_logger.error(msg, e);
			throw new ModbusMachineAdapterException(msg, e);
		}

		// Validation runs only after a successful unmarshal, and its exception passes straight out
		// of the constructor.
		validateConfiguration(onsiteMonitorNodeConfiguration);
	}

	/**
	 * Walks channel, then unit, then register, skipping channels with no units and units with no
	 * register nodes. Each call builds new node objects with new random ids, so two calls give
	 * distinct nodes.
	 */
	public List<ModbusDataNode> getNodes(UUID adapterId) {
		List<ModbusDataNode> nodes = new ArrayList<ModbusDataNode>();
		for (ChannelNodeConfig channel : onsiteMonitorNodeConfiguration.getDataNodeConfigs()) {

			if (channel.getUnits() == null) {
				continue;
			}

			for (UnitNodeConfig unit : channel.getUnits()) {
				if (unit.getNodes() == null)
					continue;

				for (RegisterNodeConfig register : unit.getNodes()) {

					// createNode returns null only for a protocol other than TCP_IP or SERIAL, and
					// validation rejects such a protocol before this point.
					ModbusDataNode node = createNode(adapterId, channel, unit, register);
					nodes.add(node);
				}

			}
		}
		return nodes;
	}

	/**
	 * The protocol is matched ignoring case. Register type and data type strings go to valueOf,
	 * which is case-sensitive, and validation checks them with case-sensitive list lookups to
	 * match.
	 */
	private ModbusDataNode createNode(UUID adapterId, ChannelNodeConfig channel, UnitNodeConfig unit,
			RegisterNodeConfig register) {

		ModbusDataNode modbusDataNode = null;
		UUID nodeId = UUID.randomUUID();

		if (ModbusDataNode.Protocol.TCP_IP.name().equalsIgnoreCase(channel.getProtocol())) {
			TcpIpModbusDataNode tcpipModbusDataNode = new TcpIpModbusDataNode(adapterId, register.getName(), nodeId,
					unit.getUnitId(), register.getAddress(), ModbusDataNode.RegisterType.valueOf(register.getRegisterType()),
					PDataType.valueOf(register.getDataType()));
			tcpipModbusDataNode.setTcpIpAddress(channel.getTcpipAddress());
			tcpipModbusDataNode.setTcpIpPort(channel.getTcpIpPort());
			modbusDataNode = tcpipModbusDataNode;
		} else if (ModbusDataNode.Protocol.SERIAL.name().equalsIgnoreCase(channel.getProtocol())) {
			SerialModbusDataNode serialModbusDataNode = new SerialModbusDataNode(adapterId, register.getName(), nodeId,
					unit.getUnitId(), register.getAddress(), ModbusDataNode.RegisterType.valueOf(register.getRegisterType()),
					PDataType.valueOf(register.getDataType()));
			serialModbusDataNode.setPortName(channel.getPortName());
			serialModbusDataNode.setBaudRate(channel.getBaudRate());
			serialModbusDataNode.setEncoding(channel.getEncoding());
			// Validation accepts parity in any case, so it is upper-cased here before valueOf.
			serialModbusDataNode.setParity(SerialModbusDataNode.ParityType.valueOf(channel.getParity().toUpperCase()));
			modbusDataNode = serialModbusDataNode;
		}

		if (modbusDataNode != null) {
			// Count is copied only for STRING nodes and bit index only for BOOLEAN nodes; other
			// types keep the node's defaults.
			if (modbusDataNode.getDataType() == PDataType.STRING)
				modbusDataNode.setCount(register.getCount());
			if (modbusDataNode.getDataType() == PDataType.BOOLEAN)
				modbusDataNode.setBitIndex(register.getBitIndex());

			// Base addresses and byte and bit order flags come from the channel, so every node of
			// a channel shares them. ModbusBlockReadInfo subtracts the register base to get
			// zero-based addresses: address 40 with base 1 becomes 39.
			modbusDataNode.setBitBaseAddress(channel.getBitBaseAddress());
			modbusDataNode.setRegBaseAddress(channel.getRegBaseAddress());
			modbusDataNode.setDefaultModbusByteOrder(channel.isDefaultModbusByteOrder());
			modbusDataNode.setFirst16BitLow(channel.isFirst16BitLow());
			modbusDataNode.setFirst32BitLow(channel.isFirst32BitLow());
			modbusDataNode.setMostSigBit(channel.isMostSigBit());
		}

		return modbusDataNode;
	}

	/**
	 * Each subscription config produces one subscription created by the adapter. The cast means
	 * any other ISubscriptionMachineAdapter throws ClassCastException.
	 */
	public List<ModbusSubscriptionBase> getSubscriptions(ISubscriptionMachineAdapter adapter, List<ModbusDataNode> nodes) {
		List<ModbusSubscriptionBase> subscriptions = new ArrayList<ModbusSubscriptionBase>();
		for (ModbusSubscriptionConfig subConfig : onsiteMonitorNodeConfiguration.getDataSubscriptionConfigs()) {
			ModbusSubscriptionBase subscription = ((ModbusMachineAdapterImpl) adapter).createSubscription();
			subscription.setName(subConfig.getName());
			subscription.setStartPointOffset(subConfig.getStartPointOffset());
			
			// MINUTES and HOURS are matched ignoring case. For a null unit the setter is not
			// called, so the subscription keeps its own default.
			if(TimeUnit.MINUTES.name().equalsIgnoreCase(subConfig.getStartPointUnit())) {
				subscription.setStartPointUnit(TimeUnit.MINUTES);
			} else if(TimeUnit.HOURS.name().equalsIgnoreCase(subConfig.getStartPointUnit())) {
				subscription.setStartPointUnit(TimeUnit.HOURS);
			}
			// The configured interval is in seconds unless the millis flag is set. For example, 5
			// becomes 5000 ms without the flag and stays 5 ms with it.
			long updateIntervalFromCfg = subConfig.getUpdateInterval();
			subscription.setUpdateIntervalMillis(subConfig.getIntervalIsMillis()
					? updateIntervalFromCfg
					: updateIntervalFromCfg * 1000L);

			subscription.setSubscriptionNodes(new ArrayList<>());
			// Names match exactly, including case. Every node with a matching name is added, so
			// duplicate names add several nodes, a name listed twice adds its node twice, and a
			// name with no match adds nothing without any error.
			for (String nodeName : subConfig.getNodeNames()) {
				for (ModbusDataNode node : nodes) {
					if (nodeName.equals(node.getName()))
						subscription.getSubscriptionNodes().add(node);
				}
			}
			subscriptions.add(subscription);
		}
		return subscriptions;
	}

	/**
	 * Checks every channel, unit, register and subscription and appends each error message, then
	 * throws once if anything was found.
	 */
	private void validateConfiguration(ModbusMachineAdapterConfig config) throws ModbusMachineAdapterException {

		StringBuffer sb = new StringBuffer();
		String error = null;

		for (ChannelNodeConfig channel : config.getDataNodeConfigs()) {

			error = validate(channel);
			if (error != null) {
				sb.append(error);
			}

			// Unlike getNodes, this loop and the one over registers have no null checks.
			for (UnitNodeConfig unit : channel.getUnits()) {

				error = validate(unit);
				if (error != null) {
					sb.append(error);
				}

				for (RegisterNodeConfig register : unit.getNodes()) {

					error = validate(register, channel);
					if (error != null) {
						sb.append(error);
					}
				}
			}
		}

		for (ModbusSubscriptionConfig subConfig : config.getDataSubscriptionConfigs()) {

			error = validate(subConfig);
			if (error != null) {
				sb.append(error);
			}
		}

		if ( sb.length() > 0) {
			throw new ModbusMachineAdapterException(_resources.getString("ModbusConfiguration.invalid.config.information", sb.toString()));
		}
	}

	/**
	 * Builds all errors for one register in one string and returns null when there are none, so
	 * callers only append non-null results.
	 */
	private String validate(RegisterNodeConfig register, ChannelNodeConfig channel) throws ModbusMachineAdapterException {
		
		StringBuffer sb = new StringBuffer();
		
		if (register.getAddress() < 0) {
			sb.append(_resources.getString("ModbusConfiguration.register.invalid.address", register.getAddress()));
		}
		
		List<String> supportedDataTypes = Arrays.asList(PDataType.BOOLEAN.name(), PDataType.BYTE.name(),
				PDataType.SHORT.name(),	PDataType.INTEGER.name(), PDataType.LONG.name(), PDataType.FLOAT.name(),
				PDataType.DOUBLE.name(), PDataType.STRING.name(), "DECIMAL");

		// The data type and bit index rules apply only to HOLDING and INPUT registers; DISCRETE
		// and COIL entries skip them.
		if (ModbusDataNode.RegisterType.HOLDING.name().equalsIgnoreCase(register.getRegisterType())
				|| ModbusDataNode.RegisterType.INPUT.name().equalsIgnoreCase(register.getRegisterType())) {
			if (register.getDataType() == null || !supportedDataTypes.contains(register.getDataType())) {
				sb.append(_resources.getString("ModbusConfiguration.register.invalid.data.type", register.getDataType()));
			}
			
			if(PDataType.BOOLEAN.name().equals(register.getDataType())) {
				// The bit index is made zero-based against the channel's bit base and must fall
				// within a 16-bit register. For example, with base 1, index 16 maps to 15 and
				// passes, while index 17 maps to 16 and fails; the message gives the allowed range
				// as 1 to 16.
				int bitIndex =  register.getBitIndex() - channel.getBitBaseAddress();
				if(bitIndex < 0 || bitIndex > 15) {
					sb.append(_resources.getString("ModbusConfiguration.register.invalid.bit.index", 
							register.getBitIndex(), channel.getBitBaseAddress(), channel.getBitBaseAddress() + 15));
				}
			}
		}

		if (register.getName() == null) {
			sb.append(_resources.getString("ModbusConfiguration.register.name.is.null"));
		}

		List<String> supportedRegisterTypes = Arrays.asList(ModbusDataNode.RegisterType.HOLDING.name(), ModbusDataNode.RegisterType.INPUT.name(),
				ModbusDataNode.RegisterType.DISCRETE.name(), ModbusDataNode.RegisterType.COIL.name());

		if (register.getRegisterType() == null || !supportedRegisterTypes.contains(register.getRegisterType())) {
			sb.append(_resources.getString("ModbusConfiguration.register.invalid.register.type", register.getRegisterType()));
		}

		if ( sb.length() == 0 ) {
			return null;
		} else {
			return sb.toString();
		}
	}

	private String validate(UnitNodeConfig unit) throws ModbusMachineAdapterException {


		// Only negative unit ids are rejected; there is no upper bound.
		if (unit.getUnitId() < 0) {
			return _resources.getString("ModbusConfiguration.unit.invalid.id", unit.getUnitId());
		} 

		return null;
	}

	private String validate(ChannelNodeConfig channel) throws ModbusMachineAdapterException {
		StringBuffer sb = new StringBuffer();

		// The protocol must be TCP_IP or SERIAL, ignoring case, which is the same test createNode
		// uses to choose the node type.
		if (channel.getProtocol() == null
				|| (!channel.getProtocol().equalsIgnoreCase(ModbusDataNode.Protocol.TCP_IP.name())
						&& !channel.getProtocol().equalsIgnoreCase(ModbusDataNode.Protocol.SERIAL.name()))) {
			sb.append( _resources.getString("ModbusConfiguration.channel.invalid.protocol", channel.getProtocol()));
		}
		
		// Both base addresses must be 0 or 1, since they are subtracted to get zero-based
		// addresses.
		if (channel.getRegBaseAddress() != 0 && channel.getRegBaseAddress() != 1) {
			sb.append(_resources.getString("ModbusConfiguration.channel.invalid.register.base.address", channel.getRegBaseAddress()));
		}
		
		if (channel.getBitBaseAddress() != 0 && channel.getBitBaseAddress() != 1) {
			sb.append(_resources.getString("ModbusConfiguration.channel.invalid.bit.base.address", channel.getBitBaseAddress()));
		}	

		// Protocol-specific checks run only for a recognised protocol, so an invalid protocol
		// reports just the protocol error here.
		if (channel.getProtocol() != null && channel.getProtocol().equalsIgnoreCase(ModbusDataNode.Protocol.TCP_IP.name())) {
			if (channel.getTcpIpPort() < 1) {
				sb.append(_resources.getString("ModbusConfiguration.channel.invalid.tcpip.port", channel.getTcpIpPort()));
			}
			
		} else if  (channel.getProtocol() != null && channel.getProtocol().equalsIgnoreCase(ModbusDataNode.Protocol.SERIAL.name())) {
			// Encoding must be rtu or ascii in any case. For serial nodes it is also appended to
			// the block read connection key, which separates the two encodings into different
			// groups.
			if (channel.getEncoding() == null
					|| (!channel.getEncoding().equalsIgnoreCase("rtu") && !channel.getEncoding().equalsIgnoreCase("ascii"))) {
				sb.append(_resources.getString("ModbusConfiguration.channel.invalid.encoding", channel.getEncoding()));
			}
			
			if (channel.getBaudRate() < 100) { 
				sb.append(_resources.getString("ModbusConfiguration.channel.invalid.baud.rate", channel.getBaudRate()));
			}
			
			if (channel.getPortName() == null || channel.getPortName().isEmpty()) {
				sb.append(_resources.getString("ModbusConfiguration.channel.invalid.port.name", channel.getPortName()));
			}			
			
			// Parity accepts NONE, ODD or EVEN in any case, matching the upper-casing in
			// createNode.
			if (channel.getParity() == null || (!channel.getParity().equalsIgnoreCase(SerialModbusDataNode.ParityType.NONE.name())
							&& !channel.getParity().equalsIgnoreCase(SerialModbusDataNode.ParityType.ODD.name())
							&& !channel.getParity().equalsIgnoreCase(SerialModbusDataNode.ParityType.EVEN.name()))) {
				sb.append(_resources.getString("ModbusConfiguration.channel.invalid.parity", channel.getParity()));
			}
		}
		
		if ( sb.length() == 0 ) {
			return null;
		} else {
			return sb.toString(); 
		}
	}


	private String validate(ModbusSubscriptionConfig sub) throws ModbusMachineAdapterException {
		
		StringBuffer sb = new StringBuffer();
		
		// The name must be non-empty, the update interval must not be negative (0 passes), and the
		// start point unit may be absent but otherwise must be HOURS or MINUTES.
		if (sub.getName() == null || sub.getName().isEmpty() ) {
			sb.append( _resources.getString("ModbusConfiguration.subscription.invalid.name", sub.getName()));
		}
		
		if (sub.getUpdateInterval() < 0) {
			sb.append( _resources.getString("ModbusConfiguration.subscription.invalid.update.interval", sub.getUpdateInterval()));
		}
		
		if (sub.getStartPointUnit() != null
			&& (!sub.getStartPointUnit().equalsIgnoreCase(TimeUnit.HOURS.name()) 
					&& !sub.getStartPointUnit().equalsIgnoreCase(TimeUnit.MINUTES.name()))) {
			sb.append( _resources.getString("ModbusConfiguration.subscription.invalid.time.unit", sub.getStartPointUnit()));
		}

		
		if ( sb.length() == 0 ) {
			return null;
		} else {
			return sb.toString(); 
		}
	}

}
