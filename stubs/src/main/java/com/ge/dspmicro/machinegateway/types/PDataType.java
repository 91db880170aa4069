/* Stand-in for Predix Machine SDK's PDataType (GE's, not served): the data types of node values. */
package com.ge.dspmicro.machinegateway.types;

public enum PDataType {
	BOOLEAN(Boolean.class), BYTE(Byte.class), SHORT(Short.class), INTEGER(Integer.class), LONG(Long.class),
	FLOAT(Float.class), DOUBLE(Double.class), STRING(String.class), DECIMAL(null);

	private Class<?> javaType;

	PDataType(Class<?> javaType) {
		this.javaType = javaType;
	}

	/**
	 * The type of a Java value, null for other values.
	 */
	public static PDataType typeOf(Object value) {
		for (PDataType type : values()) {
			if (type.javaType != null && type.javaType.isInstance(value))
				return type;
		}
		return null;
	}
}
