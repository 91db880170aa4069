/* Stand-in for Predix Machine SDK's ISecurityUtils (GE's, not served). */
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {
	void bindConfigurationToBundle(String pid, String location);
}
