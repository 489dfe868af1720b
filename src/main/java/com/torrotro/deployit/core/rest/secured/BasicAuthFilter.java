package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.permission.*;

import jakarta.ws.rs.container.*;
import jakarta.ws.rs.core.*;
import jakarta.ws.rs.ext.*;

import java.nio.charset.*;
import java.util.*;

/**
 * A stand-in for the sign-in service: HTTP Basic credentials are checked against the user.NAME=PASSWORD
 * settings, and the user is made current for the permission checks.
 */
@Provider
@PreMatching
public class BasicAuthFilter implements ContainerRequestFilter {
	@Override
	public void filter(ContainerRequestContext request) {
		String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
		String[] credentials = header != null && header.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		if (credentials.length < 2 || !credentials[1].equals(System.getProperty("user." + credentials[0]))) {
			request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
		} else {
			PermissionHelper.currentUser.set(credentials[0]);
		}
	}
}
