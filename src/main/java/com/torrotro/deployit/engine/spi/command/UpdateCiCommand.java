/*
 * Defers replacing a stored item with the given one; the repository keeps the stored internal id
 * and throws NotFoundException if the id is absent.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.*;

public class UpdateCiCommand extends RepositoryBaseCommand {
	public UpdateCiCommand(ConfigurationItem previous, ConfigurationItem ci) {
		super(repositoryService -> repositoryService.update(ci));
	}
}
