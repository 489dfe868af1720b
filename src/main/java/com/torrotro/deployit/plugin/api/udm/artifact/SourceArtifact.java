/*
 * An artifact marked as a source artifact.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

public interface SourceArtifact extends Artifact {
}
