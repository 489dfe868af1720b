/*
 * Marks a resource method with the prefix for its per-request work directory.
 */
package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {
	String prefix();
}
