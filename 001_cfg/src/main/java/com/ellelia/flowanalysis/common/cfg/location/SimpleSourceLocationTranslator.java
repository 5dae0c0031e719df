/*
 * Converts a source location into a result location. It looks up the testable input registered for
 * the location's file and copies the line and column bounds into a source range.
 */
package com.ellelia.flowanalysis.common.cfg.location;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ResultLocation;

import java.io.File;
import java.util.Map;

public class SimpleSourceLocationTranslator implements ISourceLocationTranslator {

  private final Map<File, ? extends ITestableInput> _inputsMap; 
  
  public SimpleSourceLocationTranslator(Map<File, ? extends ITestableInput> inputsMap) 
  {
    _inputsMap = inputsMap;
  }
  
  @Override
  public IResultLocation toResultLocation( SourceLocation sl ) {
    if( sl != null ) {
      ITestableInput input = _inputsMap.get(sl.getFile());
      if( input != null ){
        return new ResultLocation(input, 
                                  new SourceRange(sl.getStartLine(), 
                                                  sl.getStartLineOffset(), 
                                                  sl.getEndLine(),
                                                  sl.getEndLineOffset()));
      }      
    }
    // Null is returned both for a null location and for a file with no input in the map, so
    // callers cannot tell these cases apart.
    return null;
  }
  
}
