/*
 * Annotation kept at run time that groups several Include annotations and is empty by default.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface IncludeList {
    Include[] value() default {};
}
