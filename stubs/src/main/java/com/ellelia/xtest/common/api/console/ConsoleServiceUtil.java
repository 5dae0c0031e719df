// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Gives the console of a service context.
 */
public final class ConsoleServiceUtil {

  private static final IConsole _STANDARD_OUTPUT_CONSOLE = new IConsole() {

    @Override
    public void writeln(String sLine) {
      writeln(sLine, MessageSeverity.NORMAL);
    }

    @Override
    public void writeln(String sLine, MessageSeverity severity) {
      System.out.println(sLine);
    }
  };

  private ConsoleServiceUtil() {
  }

  /**
   * @return a console for the context, never null: in this stand-in every context writes to the
   *         standard output
   */
  public static IConsole getConsoleSafe(IParasoftServiceContext context) {
    return _STANDARD_OUTPUT_CONSOLE;
  }
}
