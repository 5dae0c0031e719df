package com.ellelia.flowanalysis.common.core.analyser.symbolic;

/**
 * Location is a <code>Value</code> instance for referencing <code>Region</code> instances.
 */
public interface ILocation {     
   /**
    * The region this location points to; callers handle a null result.
    */
   Region getReferenceTarget();
}
