/*
 * Read view of a configuration item: id, type, validation messages, and two nullable integer ids
 * that the repository fills.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.validation.*;

import java.util.*;

public interface ConfigurationItem {
	String getId();

	Type getType();

	List<ValidationMessage> get$validationMessages();

	Integer get$internalId();

	Integer get$securedCi();
}
