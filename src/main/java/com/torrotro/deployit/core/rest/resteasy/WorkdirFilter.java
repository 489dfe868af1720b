package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.*;

import jakarta.ws.rs.container.*;
import jakarta.ws.rs.core.*;
import jakarta.ws.rs.ext.*;

import java.io.*;
import java.lang.reflect.*;

/**
 * Makes the work dir of a {@link Workdir} method before the call and deletes it after the response.
 * The annotation sits on the resource class, while ResourceInfo gives the interface's method, so
 * the matched resource's own method is looked up by signature.
 */
@Provider
public class WorkdirFilter implements ContainerRequestFilter, ContainerResponseFilter {
	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext request) throws IOException {
		Method method = resourceInfo.getResourceMethod();
		try {
			Workdir workdir = request.getUriInfo().getMatchedResources().get(0).getClass().getMethod(method.getName(), method.getParameterTypes()).getAnnotation(Workdir.class);
			if (workdir != null) {
				WorkdirHolder.workDir.set(new WorkDir(workdir.prefix()));
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		WorkDir workDir = WorkdirHolder.get();
		if (workDir != null) {
			workDir.deleteRecursively();
			WorkdirHolder.workDir.remove();
		}
	}
}
