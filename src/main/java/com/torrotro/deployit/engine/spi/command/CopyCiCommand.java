package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.repository.*;

public record CopyCiCommand(String id, String targetId, Type type) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.copy(id, targetId);
	}
}
