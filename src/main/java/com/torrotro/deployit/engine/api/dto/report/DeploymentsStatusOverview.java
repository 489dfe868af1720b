/*
 * Five integer counts grouped in one immutable record, including a total.
 */
package com.torrotro.deployit.engine.api.dto.report;

public record DeploymentsStatusOverview(int success, int failed, int aborted, int rollback, int total) {
}
