// Stand-in for the host's annotation com.taldanix.commandmanifest.UsedByPilots: a method offered to pilots.
package com.taldanix.commandmanifest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsedByPilots {
	String label();

	String tooltip();

	String[] paramLabels() default {};

	boolean expert() default false;
}
