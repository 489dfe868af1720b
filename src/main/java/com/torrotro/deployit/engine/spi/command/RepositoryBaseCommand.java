package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.RepositoryService;

public interface RepositoryBaseCommand {
	void execute(RepositoryService repositoryService);
}
