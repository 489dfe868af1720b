/*
 * Supplies a new SHA-256 MessageDigest instance on each call, as a Spring bean.
 */
package com.torrotro.deployit.checksum;

import java.security.*;

import org.springframework.stereotype.*;

@Component
public class ChecksumAlgorithmProvider {
	public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256");
	}
}
