package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.RepositoryService;

import java.util.List;

public record DeleteCisCommand(List<String> ids) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.delete(ids);
	}
}
