/*
 * Callback that is told when a program has finished with one device.
 */
package com.galvivex.program;

public interface IProgramDatasetHandler {
 public void deviceDone(int deviceId, String programIdentifier);
}
