// Stand-in for the host's annotation com.taldanix.regulus.web.NavMenu: where a page sits in the host's menu.
package com.taldanix.regulus.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NavMenu {
	String value();
}
