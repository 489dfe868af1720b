package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.*;

public interface RepositoryBaseCommand {
	void execute(RepositoryService repositoryService);
}
