/*
 * Looks up values by string key and returns them as booleans, strings, integers, longs, string
 * arrays or model ids typed to the caller's expected model class.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;

public interface ILanguageElementCreationProcessor
{
  boolean getBoolean( String sKey );

  String getString( String sKey );

  int getInteger( String sKey );

  long getLong( String sKey );

  <TModel extends IModelAtom> IModelId<TModel> getModel( String sKey );

  <TModel extends IModelAtom> IModelId<TModel>[] getModelsArray( String sKey );

  String[] getArrayOfStrings( String sKey );
}
