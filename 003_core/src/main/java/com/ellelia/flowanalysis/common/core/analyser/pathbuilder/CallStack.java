/*
 * Keeps method call path elements as a stack on an ArrayList, with the end of the list as the top;
 * pop removes the last element and does nothing when the stack is empty, peek reads the top
 * without removing it, and toString renders the elements through a CfeDumper.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public final class CallStack extends ArrayList<MethodCallPathElement>
{
  public void popElement()
  {
    if (!isEmpty()) {
      this.remove(this.size() - 1);
    }
  }

  public MethodCallPathElement peekElement() throws NoSuchElementException
  {
    return this.get(this.size() -1);
  }

  private static final long serialVersionUID = -1153488597756555921L;

  @Override
  public String toString() {
    CfeDumper cfeDumper = new CfeDumper(new LocalizedTmpVarDumper());
    return cfeDumper.dumpCollection(this);
  }
}
