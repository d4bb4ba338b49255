/*
 * Serializable root of the event hierarchy holding only the event type, which stays null unless a
 * constructor or setType assigns it.
 */
package com.galvivex.jms.events;

import java.io.Serializable;

public class IEvent implements Serializable{ 
    private static final long serialVersionUID = 1L;

	protected EnumEventType type = null;

    public EnumEventType getType() {
        return type;
    }

    public void setType(EnumEventType type) {
        this.type = type;
    } 
}
