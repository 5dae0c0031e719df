/*
 * A single callback that receives a tracked set together with a source region and a destination
 * region for a region copy.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public interface ITransferProvider
{
  void regionCopy( TrackedSet trackedSet, Region src, Region dst );
}
