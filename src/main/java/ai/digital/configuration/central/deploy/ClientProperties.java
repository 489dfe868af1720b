/*
 * Reads the upload buffer size from the upload.buffer.size system property.
 */
package ai.digital.configuration.central.deploy;

import org.springframework.stereotype.*;

@Component
public class ClientProperties {
	public int uploadFileBufferSize() {
		return Integer.getInteger("upload.buffer.size");
	}
}
