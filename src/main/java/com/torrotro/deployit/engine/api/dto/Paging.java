/*
 * Holds a one-based page number and page size; validate rejects either value below 1.
 */
package com.torrotro.deployit.engine.api.dto;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public record Paging(int page, int resultsPerPage) {
	public void validate() {
		checkArgument(page >= 1 && resultsPerPage >= 1, "Pages and results per page count from 1");
	}
}
