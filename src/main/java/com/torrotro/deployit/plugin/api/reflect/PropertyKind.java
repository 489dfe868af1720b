package com.torrotro.deployit.plugin.api.reflect;

/**
 * Kinds of property value; the three collection kinds contain "_OF_", which PropertyDescriptor.get
 * relies on.
 */
public enum PropertyKind {
	BOOLEAN, INTEGER, STRING, SET_OF_STRING, CI, SET_OF_CI, LIST_OF_CI
}
