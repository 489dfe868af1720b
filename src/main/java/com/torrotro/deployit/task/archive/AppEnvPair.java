/*
 * Grouping key that pairs an application with an environment for status totals.
 */
package com.torrotro.deployit.task.archive;

public record AppEnvPair(String application, String environment) {
}
