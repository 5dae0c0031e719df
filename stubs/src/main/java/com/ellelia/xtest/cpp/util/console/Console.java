/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

import java.io.PrintStream;

/**
 * Console of a process without a user interface: messages go to the standard output. Messages
 * less severe than {@link #SEVERITY_LEVEL_THRESHOLD} are left out.
 */
public final class Console implements IConsole {

	/**
	 * Least severity of the messages printed, for every console of this process. Severities rank
	 * LOW &lt; NORMAL &lt; HIGH.
	 */
	public static MessageSeverity SEVERITY_LEVEL_THRESHOLD = MessageSeverity.NORMAL;

	private static final Console _INSTANCE = new Console(System.out);

	private final PrintStream _out;

	private Console(PrintStream out) {
		_out = out;
	}

	/**
	 * @return the console of this process
	 */
	public static Console getInstance() {
		return _INSTANCE;
	}

	/**
	 * Prints the message as one of NORMAL severity.
	 */
	@Override
	public void writeln(String sMessage) {
		writeln(sMessage, MessageSeverity.NORMAL);
	}

	/**
	 * Prints the message on a line of its own if its severity is not below the threshold.
	 */
	@Override
	public void writeln(String sMessage, MessageSeverity severity) {
		if (rank(severity) >= rank(SEVERITY_LEVEL_THRESHOLD)) {
			synchronized (_out) {
				_out.println(sMessage);
				_out.flush();
			}
		}
	}

	/**
	 * LOW is 0, NORMAL (and a null severity) is 1, HIGH is 2.
	 */
	private static int rank(MessageSeverity severity) {
		if (MessageSeverity.HIGH.equals(severity)) {
			return 2;
		}
		if (MessageSeverity.LOW.equals(severity)) {
			return 0;
		}
		return 1;
	}
}
