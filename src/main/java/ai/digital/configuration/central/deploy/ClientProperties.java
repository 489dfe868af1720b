package ai.digital.configuration.central.deploy;

import org.springframework.stereotype.Component;

/**
 * Client settings, read from the system properties that the server loads from server.properties.
 */
@Component
public class ClientProperties {
	public int uploadFileBufferSize() {
		return Integer.getInteger("upload.buffer.size");
	}
}
