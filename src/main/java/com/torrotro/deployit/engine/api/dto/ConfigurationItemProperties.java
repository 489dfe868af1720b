/*
 * Parses a=1,b=2 into a map; a pair without = or a repeated key throws.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.*;
import java.util.stream.*;

public record ConfigurationItemProperties(Map<String, String> properties) {
	public ConfigurationItemProperties(String text) {
		this(Arrays.stream(text.split(",")).map(pair -> pair.split("=", 2)).collect(Collectors.toMap(pair -> pair[0], pair -> pair[1])));
	}
}
