/*
 * A single JAX-RS provider that supplies the shared ObjectMapper, converts DateTime query
 * parameters and maps runtime exceptions to plain-text errors. Configuration items travel as flat
 * JSON holding id, type and each non-null property, keyed by descriptor name and with references
 * reduced to ids. The deserializer walks the same descriptors to rebuild them.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.*;
import com.fasterxml.jackson.core.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.module.*;
import com.fasterxml.jackson.datatype.joda.*;
import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.deployit.repository.NotFoundException;
import com.torrotro.deployit.security.*;

import jakarta.ws.rs.*;
import jakarta.ws.rs.core.*;
import jakarta.ws.rs.ext.*;

import java.io.*;
import java.lang.annotation.*;
import java.util.*;

import org.joda.time.*;

@Provider
public class RestProviders implements ContextResolver<ObjectMapper>, ParamConverterProvider, ExceptionMapper<RuntimeException> {
	/**
	 * Artifact reuses the item deserializer through a raw cast, because ArtifactAndData binds its
	 * JSON part as Artifact. Fields are read regardless of visibility, and dates are written as
	 * ISO text.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private final ObjectMapper mapper = new ObjectMapper()
			.registerModule(new JodaModule())
			.registerModule(new SimpleModule()
					.addSerializer(ConfigurationItem.class, new CiSerializer())
					.addDeserializer(ConfigurationItem.class, new CiDeserializer())
					.addDeserializer(Artifact.class, (JsonDeserializer) new CiDeserializer()))
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return mapper;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(Class<T> rawType, java.lang.reflect.Type genericType, Annotation[] annotations) {
		// Returning null for any other type lets JAX-RS fall back to its other conversions.
		return rawType != DateTime.class ? null : (ParamConverter<T>) new ParamConverter<DateTime>() {
			@Override
			public DateTime fromString(String value) {
				return DateTime.parse(value);
			}

			@Override
			public String toString(DateTime value) {
				return value.toString();
			}
		};
	}

	@Override
	public Response toResponse(RuntimeException e) {
		// These exceptions already carry their response, for example the 404 from
		// DownloadResource's NotFoundException.
		if (e instanceof WebApplicationException) {
			return ((WebApplicationException) e).getResponse();
		}
		// The checks run in order: PermissionDeniedException gives 403, the repository
		// NotFoundException 404, and DeployitException or IllegalArgumentException 400, so Checks
		// failures count as client errors. Anything else gives 500, with the message as the body.
		int status = e instanceof PermissionDeniedException ? 403 : e instanceof NotFoundException ? 404
				: e instanceof DeployitException || e instanceof IllegalArgumentException ? 400 : 500;
		return Response.status(status).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
	}

	private static class CiSerializer extends JsonSerializer<ConfigurationItem> {
		@Override
		public void serialize(ConfigurationItem ci, JsonGenerator json, SerializerProvider provider) throws IOException {
			json.writeStartObject();
			json.writeStringField("id", ci.getId());
			json.writeObjectField("type", ci.getType());
			for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
				Object value = property.get(ci);
				if (value != null) {
					// idsOf writes referenced items as their ids, so nested items are never
					// expanded.
					json.writeObjectField(property.name(), idsOf(value));
				}
			}
			json.writeObjectField("$validationMessages", ci.get$validationMessages());
			json.writeObjectField("$externalProperties", ((BaseConfigurationItem) ci).get$externalProperties());
			json.writeEndObject();
		}

		/**
		 * Example: a collection of items with ids a and b becomes the list [a, b], while a string
		 * passes through unchanged.
		 */
		private Object idsOf(Object value) {
			if (value instanceof Collection) {
				return ((Collection<?>) value).stream().map(this::idsOf).toList();
			}
			return value instanceof ConfigurationItem ? ((ConfigurationItem) value).getId() : value;
		}
	}

	private static class CiDeserializer extends JsonDeserializer<ConfigurationItem> {
		@Override
		public ConfigurationItem deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			return toCi(parser.readValueAsTree());
		}

		private ConfigurationItem toCi(JsonNode node) {
			BaseConfigurationItem ci = (BaseConfigurationItem) Type.valueOf(node.path("type").asText()).getDescriptor().newInstance(node.path("id").asText(null));
			for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
				JsonNode value = node.get(property.name());
				// Absent or JSON-null properties are skipped and stay as the new instance has
				// them.
				if (value != null && !value.isNull()) {
					property.set(ci, toValue(value, property));
				}
			}
			// Values are copied with asText, so object or array values become empty strings.
			node.path("$externalProperties").fields().forEachRemaining(field -> ci.get$externalProperties().put(field.getKey(), field.getValue().asText()));
			return ci;
		}

		private Object toValue(JsonNode value, PropertyDescriptor property) {
			// Arrays become insertion-ordered sets, each element converted with the same property,
			// so duplicate elements collapse.
			if (value.isArray()) {
				Set<Object> items = new LinkedHashSet<>();
				value.forEach(item -> items.add(toValue(item, property)));
				return items;
			}
			// Example: for a reference property, the text a/b becomes a new instance of the
			// referenced type with id a/b. Otherwise booleans and ints keep their type, and longs,
			// decimals and the rest become text.
			return value.isObject() ? toCi(value) : property.referencedType() != null ? property.getReferencedType().getDescriptor().newInstance(value.asText())
					: value.isBoolean() ? value.asBoolean() : value.isInt() ? value.asInt() : value.asText();
		}
	}
}
