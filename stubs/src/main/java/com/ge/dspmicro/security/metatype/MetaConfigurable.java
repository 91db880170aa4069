/* Stand-in for Predix Machine SDK's MetaConfigurable (GE's, not served): hands on to bnd's Configurable,
 * which reads each @Meta.AD id from the properties and falls back to its deflt. */
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

public class MetaConfigurable {
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean validate) {
		return Configurable.createConfigurable(c, properties);
	}
}
