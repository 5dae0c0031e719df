/*
 * Creates an element processor that is given the writer to save through.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.io.Writer;

public interface ILanguageElementProcessorFactory
{
  public ILanguageElementProcessor getLanguageElementProcessor( Writer saveStream );
}
