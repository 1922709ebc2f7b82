/*
 * Declares connection-manager queries: the supported protocols, the current connection IDs, and
 * the details of one connection looked up by its ConnectionID element.
 */
package com.jalsavik.upnp.service;

import com.jalsavik.upnp.av.annotations.Required;
import com.jalsavik.upnp.service.model.AbstractResult;
import com.jalsavik.upnp.service.model.ConnectionInfo;
import com.jalsavik.upnp.service.model.ProtocolInfo;

public interface ConnectionManagerService
{
    ProtocolInfo getProtocolInfo();
    
    AbstractResult getCurrentConnectionIDs();
    
    ConnectionInfo getCurrentConnectionInfo(@Required(xmlElement="ConnectionID") String connectionID);
    
}
