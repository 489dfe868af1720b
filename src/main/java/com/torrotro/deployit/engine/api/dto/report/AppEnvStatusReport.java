/*
 * Carries one application and environment name with a DeploymentsStatusOverview of counts.
 */
package com.torrotro.deployit.engine.api.dto.report;

public record AppEnvStatusReport(String application, String environment, DeploymentsStatusOverview overview) {
}
