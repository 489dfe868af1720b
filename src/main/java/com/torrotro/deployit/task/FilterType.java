/*
 * Kinds of CI filter that an archived-task search can apply.
 */
package com.torrotro.deployit.task;

public enum FilterType {
	NONE, APPLICATION, ENVIRONMENT
}
