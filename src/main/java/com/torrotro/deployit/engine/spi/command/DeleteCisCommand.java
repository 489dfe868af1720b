package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.*;

import java.util.*;

public record DeleteCisCommand(List<String> ids) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.delete(ids);
	}
}
