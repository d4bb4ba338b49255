package com.galvivex.program;

import java.io.Serializable;

/**
 * Marker interface for containers which hold messages and can be returned to the caller.
 */
public interface ImessageContainer extends Serializable {

}
