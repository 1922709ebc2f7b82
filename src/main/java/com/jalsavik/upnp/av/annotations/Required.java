package com.jalsavik.upnp.av.annotations;

/**
 * Annotation on mandatory method argument.
 * 
 *
 */
public @interface Required
{
    /**
     * Name of the XML element that carries this argument in the request.
     */
    String xmlElement();  
}
