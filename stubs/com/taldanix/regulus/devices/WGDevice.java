// Stand-in for the host's marker annotation com.taldanix.regulus.devices.WGDevice.
package com.taldanix.regulus.devices;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WGDevice {
}
