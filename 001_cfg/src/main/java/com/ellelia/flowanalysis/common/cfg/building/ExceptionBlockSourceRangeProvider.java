/*
 * Fixed pair of source locations marking where an exception block starts and ends; the end may be
 * null when only the start is known.
 */
package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;

public final class ExceptionBlockSourceRangeProvider implements IExceptionBlockSourceRangeProvider
{
  private static final long serialVersionUID = 1;
  private final SourceLocation _startLocation;
  private final SourceLocation _endLocation;
  
  public ExceptionBlockSourceRangeProvider(SourceLocation startLocation, SourceLocation endLocation)
  {
    _endLocation = endLocation;
    _startLocation = startLocation;
  }

  public ExceptionBlockSourceRangeProvider(SourceLocation startLocation)
  {
    // Leaves the end location null, so getEndLocation returns null for instances made this way.
    this(startLocation, null);
  }

  @Override
  public SourceLocation getStartLocation()
  {
    return _startLocation;
  }
  
  @Override
  public SourceLocation getEndLocation()
  {
    return _endLocation;
  }
}
