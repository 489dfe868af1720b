/*
 * Marks source artifacts that are archives.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

public interface ArchiveArtifact extends SourceArtifact {
}
