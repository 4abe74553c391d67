// Stand-in for the host's annotation com.taldanix.regulus.services.StartWhen: the state a dependency must reach first.
package com.taldanix.regulus.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StartWhen {
	ServiceState value();
}
