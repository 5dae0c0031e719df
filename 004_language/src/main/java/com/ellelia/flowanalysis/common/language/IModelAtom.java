/*
 * Base contract for serializable model elements, each of which gives a unique key and writes its
 * attributes to a processor.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;

import java.io.Serializable;

public interface IModelAtom extends Serializable {

  public String getUniqueKey();

  public void processElement( final ILanguageElementProcessor languageElementProcessor );
}
