package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;

import java.util.List;

public record CreateCisCommand(List<ConfigurationItem> cis) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.create(cis);
	}
}
