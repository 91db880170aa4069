/* Stand-in for Predix Machine SDK's IDataFormat (GE's, not served): the data formats an adapter hands on. */
package com.ge.dspmicro.machinegateway.api;

public interface IDataFormat {
	enum Type {
		PDATAVALUE, EDGEDATA
	}
}
