/*
 * Boots the service. It loads defaults from server.properties into the system properties, builds a
 * Spring context that scans both package roots, runs schema.sql against the JdbcTemplate's data
 * source, and then serves the REST resources over Undertow on server.port. The JdbcTemplate bean
 * reads database.url, so the system properties must be filled before the context is created.
 */
package com.torrotro.deployit.core;

import com.torrotro.deployit.core.rest.api.*;
import com.torrotro.deployit.core.rest.resteasy.*;
import com.torrotro.deployit.core.rest.secured.*;
import com.torrotro.deployit.security.*;
import com.torrotro.deployit.security.permission.*;

import jakarta.ws.rs.core.*;

import java.io.*;
import java.util.*;

import org.jboss.resteasy.plugins.server.undertow.*;
import org.springframework.context.*;
import org.springframework.context.annotation.*;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.*;
import org.springframework.jdbc.core.*;
import org.springframework.jdbc.datasource.*;
import org.springframework.jdbc.datasource.init.*;

@Configuration
@ComponentScan({"com.torrotro", "ai.digital"})
@Import(RepositoryResource.class)
public class Server {
	@Bean
	JdbcTemplate jdbcTemplate() {
		return new JdbcTemplate(new SingleConnectionDataSource(System.getProperty("database.url"), true));
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		settings.load(Server.class.getResourceAsStream("/server.properties"));
		// putIfAbsent lets -D options given on the command line override the file's defaults.
		settings.forEach(System.getProperties()::putIfAbsent);
		ApplicationContext context = new AnnotationConfigApplicationContext(Server.class);
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(context.getBean(JdbcTemplate.class).getDataSource());
		// PermissionHelper reads roleService statically, so it must be set before the server
		// starts taking requests.
		PermissionHelper.roleService = context.getBean(RoleService.class);
		new UndertowJaxrsServer().setPort(Integer.getInteger("server.port")).start().deploy(new Application() {
			@Override
			public Set<Object> getSingletons() {
				return Set.of(new WorkdirHolder(), new BasicAuthFilter(), new RestProviders(), context.getBean(RepositoryResource.class), context.getBean(ReportResource.class),
						context.getBean(DownloadResource.class));
			}
		});
	}
}
