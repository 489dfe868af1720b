/*
 * Defers creating a list of items in one repository call, which sorts them by id and checks every
 * id before storing any.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.*;

import java.util.*;

public class CreateCisCommand extends RepositoryBaseCommand {
	public CreateCisCommand(List<ConfigurationItem> cis) {
		super(repositoryService -> repositoryService.create(cis));
	}
}
