/*
 * Turns a JSON document with an "elements" array into model atoms, reusing any atom the repository
 * already holds under the element's "id". Subclasses supply how an atom is built from JSON, how an
 * existing one is refreshed and how a new one is stored. readJSON calls readModelAtom for each
 * entry in array order.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.LinkedList;

public abstract class JsonLangReader
{
  public LinkedList<IModelAtom> readJSON( String sJson, boolean bStoreObjects )
  {
    JSONObject jsonObject = new JSONObject( sJson );
    JSONArray jsonArray = jsonObject.getJSONArray( "elements" );

    LinkedList<IModelAtom> result = new LinkedList<IModelAtom>();

    int jsonObjectsNum = jsonArray.length();
    for( int i = 0; i < jsonObjectsNum; ++i )
    {
      JSONObject languageElementJson = jsonArray.getJSONObject( i );
      String sElementId = languageElementJson.getString( "id" );
      IModelAtom languageElement = readModelAtom( sElementId, languageElementJson, bStoreObjects );

      // Entries for which readModelAtom yields null are dropped, so the list can be shorter than
      // the array.
      if( languageElement != null )
      {
        result.add( languageElement );
      }
    }

    return result;
  }

  public IModelAtom readModelAtom( String sElementId, JSONObject languageElementJson, boolean bStoreObjects )
  {
    // The repository lookup comes first, and a known id skips readObject. With bStoreObjects, a
    // found atom is updated in place from the JSON and a new one is stored. Without it, found
    // atoms are returned unchanged and new ones are not stored.
    IModelAtom languageElement = LanguageModelRepository.retrieve( sElementId );

    if( languageElement == null )
    {
      languageElement = readObject( languageElementJson );
      if( bStoreObjects )
      {
        storeObject( languageElement );
      }
    }
    else
    {
      if( bStoreObjects )
      {
        updateObject( languageElement, languageElementJson );
      }
    }

    return languageElement;
  }

  public abstract IModelAtom readObject( JSONObject languageElementJson );
  public abstract void updateObject( IModelAtom languageElement, JSONObject jsonObject );
  public abstract void storeObject( IModelAtom languageElement );
}
