package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.repository.*;

import java.util.*;

public record CreateCisCommand(List<ConfigurationItem> cis) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.create(cis);
	}
}
