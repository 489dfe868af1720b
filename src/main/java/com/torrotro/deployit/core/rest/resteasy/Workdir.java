package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.*;

/**
 * Gives each call of the method a temporary folder, named with the prefix, in {@link WorkdirHolder}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {
	String prefix();
}
