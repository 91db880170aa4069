#!/usr/bin/env bash
# Starts the Modbus device stand-in and the example together, until Ctrl-C.
# Arguments: the configuration file in stubs/data (modbus.xml), PDATAVALUE or EDGEDATA, and the device's
# arguments: a TCP port (5020), or a serial port name and its encoding.
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=target/classes:$(cat target/classpath.txt)
config=${1:-modbus.xml}
format=${2:-PDATAVALUE}
shift $(( $# > 2 ? 2 : $# ))
java -cp "$cp" com.ge.dspmicro.machineadapter.modbus.example.ModbusDevice "${@:-5020}" &
trap 'kill $!' EXIT
sleep 1
java -Dpredix.data.dir=stubs/data -cp "$cp" com.ge.dspmicro.machineadapter.modbus.example.ModbusExample "$config" "$format"
