/*
 * Concrete archive artifact whose behaviour all comes from BaseArtifact.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.artifact.*;

public class BaseArchiveArtifact extends BaseArtifact implements ArchiveArtifact {
}
