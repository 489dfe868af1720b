/*
 * Pairs an item's id with its type, which may be null.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.*;

public record ConfigurationItemId(String id, Type type) {
}
