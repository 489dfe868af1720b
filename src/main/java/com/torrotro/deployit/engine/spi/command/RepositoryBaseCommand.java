/*
 * Each command captures one repository change as a Consumer when it is built and applies it only
 * when execute is given a RepositoryService.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.repository.*;

import java.util.function.*;

public class RepositoryBaseCommand {
	/**
	 * Set once by the subclass constructor; execute may run it more than once.
	 */
	private final Consumer<RepositoryService> change;

	protected RepositoryBaseCommand(Consumer<RepositoryService> change) {
		this.change = change;
	}

	public void execute(RepositoryService repositoryService) {
		change.accept(repositoryService);
	}
}
