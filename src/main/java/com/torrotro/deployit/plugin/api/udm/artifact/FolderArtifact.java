/*
 * Marks source artifacts that are folders.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

public interface FolderArtifact extends SourceArtifact {
}
