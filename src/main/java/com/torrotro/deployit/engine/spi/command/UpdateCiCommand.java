package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.repository.*;

public record UpdateCiCommand(ConfigurationItem previous, ConfigurationItem ci) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.update(ci);
	}
}
