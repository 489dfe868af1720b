/*
 * Two values, SUMMARY and FULL, carried as the fetchMode of a task search.
 */
package com.torrotro.deployit.engine.api.execution;

public enum FetchMode {
	SUMMARY, FULL
}
