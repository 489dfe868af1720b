package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.*;

import jakarta.ws.rs.container.*;
import jakarta.ws.rs.core.*;
import jakarta.ws.rs.ext.*;

import java.io.*;
import java.lang.reflect.*;

/**
 * The work dir of this thread's request. ResourceInfo gives the interface's method, so the
 * {@link Workdir} annotation is looked up on the resource's own method.
 */
@Provider
public class WorkdirHolder implements ContainerRequestFilter, ContainerResponseFilter {
	private static final ThreadLocal<WorkDir> workDir = new ThreadLocal<>();
	@Context
	private ResourceInfo resourceInfo;

	public static WorkDir get() {
		return workDir.get();
	}

	@Override
	public void filter(ContainerRequestContext request) throws IOException {
		Method method = resourceInfo.getResourceMethod();
		try {
			Workdir workdir = request.getUriInfo().getMatchedResources().get(0).getClass().getMethod(method.getName(), method.getParameterTypes()).getAnnotation(Workdir.class);
			if (workdir != null) {
				workDir.set(new WorkDir(workdir.prefix()));
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		if (get() != null) {
			get().deleteRecursively();
			workDir.remove();
		}
	}
}
