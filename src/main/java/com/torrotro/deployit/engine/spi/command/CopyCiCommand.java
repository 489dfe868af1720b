/*
 * Defers copying an item and all its descendants to a target id until execute is called; copies
 * get fresh internal ids.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.*;

public class CopyCiCommand extends RepositoryBaseCommand {
	public CopyCiCommand(String id, String targetId, Type type) {
		super(repositoryService -> repositoryService.copy(id, targetId));
	}
}
