package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.repository.NotFoundException;
import com.torrotro.deployit.security.*;

import jakarta.ws.rs.*;
import jakarta.ws.rs.core.*;
import jakarta.ws.rs.ext.*;

@Provider
public class DeployitExceptionMapper implements ExceptionMapper<RuntimeException> {
	@Override
	public Response toResponse(RuntimeException e) {
		if (e instanceof WebApplicationException) {
			return ((WebApplicationException) e).getResponse();
		}
		int status = e instanceof PermissionDeniedException ? 403 : e instanceof NotFoundException ? 404
				: e instanceof DeployitException || e instanceof IllegalArgumentException ? 400 : 500;
		return Response.status(status).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
	}
}
