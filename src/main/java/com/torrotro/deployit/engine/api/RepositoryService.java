/*
 * A JAX-RS contract for /repository with JSON in and out, covering constructing, reading,
 * querying, creating, updating, moving, copying, renaming, validating and deleting configuration
 * items. Ids are matched with .+, so they may contain slashes. Paths shared by a JSON method and a
 * multipart method are told apart by the request Content-Type.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;

import jakarta.ws.rs.*;
import jakarta.ws.rs.core.*;

import java.util.*;

import org.jboss.resteasy.annotations.providers.multipart.*;
import org.joda.time.*;

@Path("/repository")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface RepositoryService {
	@GET
	@Path("construct/{type}")
	ConfigurationItem construct(@PathParam("type") Type type);

	@GET
	@Path("ci/{ID:.+}")
	ConfigurationItem read(@PathParam("ID") String id);

	@POST
	@Path("cis/read")
	List<ConfigurationItem> read(List<String> ids);

	@GET
	@Path("query")
	List<ConfigurationItemId> query(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
			@QueryParam("namePattern") String namePattern, @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore,
			@QueryParam("lastModifiedAfter") DateTime lastModifiedAfter, @QueryParam("page") long page,
			@QueryParam("resultsPerPage") long resultPerPage);

	@GET
	@Path("v2/query")
	List<ConfigurationItemId> queryV2(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
			@QueryParam("namePattern") String namePattern, @QueryParam("idPattern") String idPattern,
			@QueryParam("lastModifiedBefore") DateTime lastModifiedBefore, @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter,
			@QueryParam("page") long page, @QueryParam("resultsPerPage") long resultPerPage);

	@GET
	@Path("v3/query")
	List<ConfigurationItemId> queryV3(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
			@QueryParam("namePattern") String namePattern, @QueryParam("idPattern") String idPattern,
			@QueryParam("lastModifiedBefore") DateTime lastModifiedBefore, @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter,
			@QueryParam("page") long page, @QueryParam("resultsPerPage") long resultPerPage,
			@QueryParam("properties") ConfigurationItemProperties properties);

	@POST
	@Path("candidate-values")
	List<ConfigurationItemId> candidateValues(@QueryParam("propertyName") String propertyName, @QueryParam("namePattern") String namePattern,
			@QueryParam("idPattern") String idPattern, @QueryParam("page") long page,
			@QueryParam("resultsPerPage") long resultPerPage, ConfigurationItem ci);

	@POST
	@Path("ci/{ID:.+}")
	ConfigurationItem create(@PathParam("ID") String id, ConfigurationItem ci);

	@POST
	@Path("ci/{ID:.+}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	ConfigurationItem create(@PathParam("ID") String id, @MultipartForm ArtifactAndData aad);

	/**
	 * The batch variants take lists in the JSON body.
	 */
	@POST
	@Path("cis")
	List<ConfigurationItem> create(List<ConfigurationItem> cis);

	@PUT
	@Path("ci/{ID:.+}")
	ConfigurationItem update(@PathParam("ID") String id, ConfigurationItem ci);

	@PUT
	@Path("ci/{ID:.+}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	ConfigurationItem update(@PathParam("ID") String id, @MultipartForm ArtifactAndData aad);

	@PUT
	@Path("cis")
	List<ConfigurationItem> update(List<ConfigurationItem> cis);

	/**
	 * The target comes from the to parameter, while rename takes only the new name.
	 */
	@POST
	@Path("move/{ID:.+}")
	ConfigurationItem move(@PathParam("ID") String id, @QueryParam("to") String targetId);

	@POST
	@Path("copy/{ID:.+}")
	ConfigurationItem copy(@PathParam("ID") String id, @QueryParam("to") String targetId);

	@POST
	@Path("rename/{ID:.+}")
	ConfigurationItem rename(@PathParam("ID") String id, @QueryParam("newName") String targetName);

	@POST
	@Path("validate")
	List<ConfigurationItem> validate(List<ConfigurationItem> cis);

	@DELETE
	@Path("ci/{ID:.+}")
	void delete(@PathParam("ID") String id);

	/**
	 * The batch delete uses POST so the list of ids can travel in the request body.
	 */
	@POST
	@Path("delete")
	void deleteList(List<String> ids);

	@GET
	@Path("exists/{ID:.+}")
	Boolean exists(@PathParam("ID") String id);

	@GET
	@Path("is-secured/{ID:.+}")
	Boolean isSecure(@PathParam("ID") String id);
}
