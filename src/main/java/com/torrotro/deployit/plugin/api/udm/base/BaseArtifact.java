/*
 * Artifact that keeps its local file in a plain field outside the property map, so repository
 * copies built from descriptor properties do not carry it.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.overthere.local.*;

public class BaseArtifact extends BaseConfigurationItem implements SourceArtifact {
	private LocalFile file;

	@Override
	public LocalFile getFile() {
		return file;
	}

	@Override
	public void setFile(LocalFile file) {
		this.file = file;
	}
}
