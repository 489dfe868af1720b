package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.RepositoryService;

/**
 * A change to the repository, carried out when it is published.
 */
public interface RepositoryBaseCommand {
	void execute(RepositoryService repositoryService);
}
