/*
 * Defers deleting one id, which removes that entry and every descendant under it.
 */
package com.torrotro.deployit.engine.spi.command;

import java.util.*;

public class DeleteCiCommand extends RepositoryBaseCommand {
	public DeleteCiCommand(String id) {
		super(repositoryService -> repositoryService.delete(List.of(id)));
	}
}
