/*
 * Implements the dataset handler with a device-completion callback that does nothing when called.
 */
package com.galvivex.program;

/**
 * An implementation of IProgramDatasetHandler
 *
 */
public class ProgramDatasetHandler implements IProgramDatasetHandler {
    public void deviceDone(int deviceId, String programIdentifier) {
    }
}
