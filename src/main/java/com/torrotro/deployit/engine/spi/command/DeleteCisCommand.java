/*
 * Defers deleting several ids at once, each together with all its descendants.
 */
package com.torrotro.deployit.engine.spi.command;

import java.util.*;

public class DeleteCisCommand extends RepositoryBaseCommand {
	public DeleteCisCommand(List<String> ids) {
		super(repositoryService -> repositoryService.delete(ids));
	}
}
