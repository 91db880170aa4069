/* Stand-in for Predix Machine SDK's PDataType (GE's, not served): the data types of node values. */
package com.ge.dspmicro.machinegateway.types;

public enum PDataType {
	BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, DECIMAL;

	/**
	 * The type of a Java value, null for other values.
	 */
	public static PDataType typeOf(Object value) {
		if (value instanceof Boolean)
			return BOOLEAN;
		if (value instanceof Byte)
			return BYTE;
		if (value instanceof Short)
			return SHORT;
		if (value instanceof Integer)
			return INTEGER;
		if (value instanceof Long)
			return LONG;
		if (value instanceof Float)
			return FLOAT;
		if (value instanceof Double)
			return DOUBLE;
		if (value instanceof String)
			return STRING;
		return null;
	}
}
