/* Stand-in for Predix Machine SDK's IXmlListener (GE's, not served): the XML monitor calls it for the files it names in predix.data.dir. */
package com.ge.dspmicro.device.api.xmlmonitor;

public interface IXmlListener {
	void xmlFileAdded(String xmlFile);

	void xmlFileUpdated(String xmlFile);

	void xmlFileDeleted(String xmlFile);

	String[] getXmlFilesList();
}
