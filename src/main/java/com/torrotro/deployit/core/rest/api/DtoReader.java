/*
 * Maps a configuration item to its id-and-type reference, for use in stream mapping.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.api.udm.*;

import java.util.function.*;

public class DtoReader {
	public static final Function<ConfigurationItem, ConfigurationItemId> ciDataToCiId = ci -> new ConfigurationItemId(ci.getId(), ci.getType());
}
