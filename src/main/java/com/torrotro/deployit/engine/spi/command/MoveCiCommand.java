/*
 * Defers moving an item and its subtree to a new id, repointing references to it.
 */
package com.torrotro.deployit.engine.spi.command;

public class MoveCiCommand extends RepositoryBaseCommand {
	public MoveCiCommand(String id, String targetId) {
		super(repositoryService -> repositoryService.move(id, targetId));
	}
}
