/*
 * A configuration item that can carry a local file, which can be read and replaced.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.overthere.local.*;

public interface Artifact extends ConfigurationItem {
	LocalFile getFile();

	void setFile(LocalFile file);
}
