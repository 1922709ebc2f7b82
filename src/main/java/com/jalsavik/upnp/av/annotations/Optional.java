package com.jalsavik.upnp.av.annotations;

/**
 * Annotation to mark optional argument.
 * Need to set optional flag. 
 * Specify the xml element name.
 * 
 *
 */
public @interface Optional
{
    /**
     * Name of the XML element that carries this argument in the request.
     */
    String xmlElement(); 
}
