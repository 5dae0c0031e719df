/*
 * Wraps one JSON object and answers typed lookups by key for creating a language element, turning
 * missing values into defaults: null for strings, 0 for numbers, false for booleans and preset
 * empty arrays for arrays. Model references are stored as strings and each is turned into a model
 * identifier through ModelIdFactory.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

public class LanguageElementCreationProcessor
implements ILanguageElementCreationProcessor
{
  public LanguageElementCreationProcessor(JSONObject jsonObject) {
    _jsonObjectofLanguageElement = jsonObject;
  }

  @Override
  public String getString(String sKey) {
    // A key that isNull reports gives null instead of a string; any other string is passed through
    // UString.weakIntern before it is returned.
    if(_jsonObjectofLanguageElement.isNull(sKey)) {
      return null;
    }
    return UString.weakIntern(_jsonObjectofLanguageElement.getString(sKey));
  }

  @Override
  public int getInteger(String sKey) {
    // An absent key yields 0, so a caller can't tell a stored 0 from a missing value; getLong
    // below follows the same rule.
    return _jsonObjectofLanguageElement.has(sKey) ? _jsonObjectofLanguageElement.getInt(sKey) : 0;
  }

  public long getLong(String sKey) {
    return _jsonObjectofLanguageElement.has(sKey) ? _jsonObjectofLanguageElement.getLong(sKey) : 0;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TModel extends IModelAtom> IModelId<TModel> getModel(String sKey) {
    // The identifier is looked up from the string at sKey, so a null from getString is handed to
    // the factory as it is.
    return (IModelId<TModel>)ModelIdFactory.getModelIdentifier(getString(sKey));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <TModel extends IModelAtom> IModelId<TModel>[] getModelsArray(String sKey) {
    // An absent key returns IModelId.EMPTY instead of building a new array.
    if(!_jsonObjectofLanguageElement.has(sKey)) {
      return IModelId.EMPTY;
    }
    List<IModelId<TModel>> listOfModels = new LinkedList<IModelId<TModel>>();
    JSONArray jsonArray = _jsonObjectofLanguageElement.getJSONArray(sKey);
    // Entries are read as strings and converted in order, so ["a","b"] gives two identifiers in
    // that order.
    for(int i = 0; i < jsonArray.length(); i++) {
      listOfModels.add((IModelId<TModel>)ModelIdFactory.getModelIdentifier(jsonArray.getString(i)));
    }
    // The array is created as a raw IModelId[] because Java can't create arrays of a parameterized
    // type, which is why the method suppresses unchecked warnings.
    IModelId<TModel>[] arrayOfModels = listOfModels.toArray(new IModelId[listOfModels.size()]);
    return arrayOfModels;
  }

  @Override
  public boolean getBoolean(String sKey) {
    return _jsonObjectofLanguageElement.has(sKey) ? _jsonObjectofLanguageElement.getBoolean(sKey) : false;
  }

  @Override
  public String[] getArrayOfStrings(String sKey) {
    if(!_jsonObjectofLanguageElement.has(sKey)) {
      return UString.EMPTY;
    }
    JSONArray jsonArray = _jsonObjectofLanguageElement.getJSONArray(sKey);
    // The result is sized to the JSON array up front, filled by index, then passed as a whole
    // through UString.weakIntern.
    String[] asStrings = new String[jsonArray.length()];
    for(int i = 0; i < jsonArray.length(); i++) {
      asStrings[i] = jsonArray.getString(i);
    }
    return UString.weakIntern(asStrings);
  }

  /**
   * Source object of the element; it is never reassigned, and every getter reads from it.
   */
  private final JSONObject _jsonObjectofLanguageElement;

}
