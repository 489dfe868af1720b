package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.*;

import jakarta.ws.rs.container.*;
import jakarta.ws.rs.core.*;
import jakarta.ws.rs.ext.*;

import java.io.*;
import java.lang.reflect.*;

/**
 * Holds the work dir of the request that this thread serves: made before a {@link Workdir} method
 * is called, deleted when its response goes out. ResourceInfo gives the interface's method, while
 * the annotation sits on the resource's own method, which is looked up by signature.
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
