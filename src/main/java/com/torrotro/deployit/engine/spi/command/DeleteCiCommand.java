package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.*;

import java.util.*;

public record DeleteCiCommand(String id) implements RepositoryBaseCommand {
	@Override
	public void execute(RepositoryService repositoryService) {
		repositoryService.delete(List.of(id));
	}
}
