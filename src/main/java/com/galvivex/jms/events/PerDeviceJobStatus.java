package com.galvivex.jms.events;

import java.io.Serializable;

/**
 * Base of the status that a job reports for one device.
 */
public class PerDeviceJobStatus implements Serializable {
    private static final long serialVersionUID = 1L;
}
