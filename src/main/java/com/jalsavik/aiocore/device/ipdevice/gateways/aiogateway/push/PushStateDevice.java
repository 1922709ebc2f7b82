/*
 * Tags a class with a device type string. SOURCE retention drops the tag at compile time, so
 * reflection cannot see it.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.TYPE })
public @interface PushStateDevice {

	String type();

}
