/*
 * Lists four message severity levels, declared in order from ERROR down to DEBUG.
 */
package com.galvivex.program;

public enum ProgramMsgSeverity {
    ERROR,
    WARN,
    INFO,
    DEBUG
}
