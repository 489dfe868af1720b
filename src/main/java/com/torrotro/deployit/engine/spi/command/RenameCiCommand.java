package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.repository.*;

public record RenameCiCommand(String id, String newName, Type type) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.move(id, id.substring(0, id.lastIndexOf('/') + 1) + newName);
	}
}
