/*
 * Records a program message with its severity and creation time in milliseconds, plus the stack
 * trace of a throwable when one is given.
 */
package com.galvivex.program;

public class Message {
	String msg;
	long time;
	ProgramMsgSeverity sev;
	private StackTraceElement[] stack;
	public Message(ProgramMsgSeverity sev, String msg) {
		this.msg = msg;
		this.sev = sev;
		this.time = System.currentTimeMillis();
	}
	public Message(ProgramMsgSeverity sev, String msg, Throwable th) {
		this.msg = msg;
		this.sev = sev;
		this.time = System.currentTimeMillis();
		this.stack = th.getStackTrace();
	}
}
