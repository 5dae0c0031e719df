/*
 * Supplies the start and end source locations of an exception block and is serializable.
 */
package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;

import java.io.Serializable;

public interface IExceptionBlockSourceRangeProvider extends Serializable
{
  public SourceLocation getStartLocation();  
  public SourceLocation getEndLocation();
}
