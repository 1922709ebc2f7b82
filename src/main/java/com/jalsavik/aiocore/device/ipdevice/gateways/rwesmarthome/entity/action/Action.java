/*
 * Abstract base for XML Action entities, holding the required Id; the include annotation names
 * ChangeActuatorStateAction as its subclass.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.entity.action;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.Include;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.annotation.IncludeList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Action", strict = false)
@IncludeList({
        @Include(reference = ChangeActuatorStateAction.class)
})
public abstract class Action {

    // Required element: an Action element without Id fails to read.
    @Element(name = "Id")
    protected String Id = "";

    public Action() {
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

}
