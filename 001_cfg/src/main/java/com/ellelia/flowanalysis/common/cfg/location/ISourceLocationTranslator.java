/*
 * Maps a source location to a location used for reporting results.
 */
package com.ellelia.flowanalysis.common.cfg.location;

import com.ellelia.xtest.results.api.IResultLocation;

public interface ISourceLocationTranslator {

  IResultLocation toResultLocation( SourceLocation sl );
}
