/*
 * Defers a rename done as a move within the same parent, so "Applications/a" renamed to "b" moves
 * to "Applications/b".
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.*;

public class RenameCiCommand extends RepositoryBaseCommand {
	public RenameCiCommand(String id, String newName, Type type) {
		super(repositoryService -> repositoryService.move(id, id.substring(0, id.lastIndexOf('/') + 1) + newName));
	}
}
