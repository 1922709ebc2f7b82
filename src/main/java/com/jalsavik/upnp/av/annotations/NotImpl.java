package com.jalsavik.upnp.av.annotations;

/**
 * Annotation to mark unimplemented method.
 *
 */
public @interface NotImpl { }
