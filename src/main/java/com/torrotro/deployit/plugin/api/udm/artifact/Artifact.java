package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.overthere.local.LocalFile;

public interface Artifact extends ConfigurationItem {
	LocalFile getFile();

	void setFile(LocalFile file);
}
