// Stand-in for the host's annotation com.taldanix.regulus.services.Scriptable: the name scripts call the object by.
package com.taldanix.regulus.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Scriptable {
	String value();
}
