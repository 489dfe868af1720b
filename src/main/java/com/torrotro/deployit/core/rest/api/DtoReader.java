package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.function.Function;

public class DtoReader {
	public static final Function<ConfigurationItem, ConfigurationItemId> ciDataToCiId = ci -> new ConfigurationItemId(ci.getId(), ci.getType());
}
