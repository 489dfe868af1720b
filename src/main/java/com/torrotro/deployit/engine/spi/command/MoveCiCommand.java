package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.*;

public record MoveCiCommand(String id, String targetId) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.move(id, targetId);
	}
}
