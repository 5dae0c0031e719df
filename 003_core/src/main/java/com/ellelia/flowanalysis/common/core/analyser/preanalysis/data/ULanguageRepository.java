package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.util.logger.Logger;

/**
 * Utility language repository.
 */
public class ULanguageRepository {

  /**
   * Retrieves model atom returned by unique id. If model repository does not contains such model,
   * it attempts to fill it from storage.
   * 
   * @param sUniqueId The unique id used to retrive model atom.
   * @return the model atom for given unique Id, or null if it cannot be found.
   */
  public static synchronized <TModel extends IModelAtom> TModel retrieveOrRead(String sUniqueId) {
    // The cast is unchecked, so a model of another type only fails where the caller uses the
    // result.
    TModel oModelAtom = (TModel) LanguageModelRepository.retrieve(sUniqueId);
    if (oModelAtom == null) { // not in repository
      // Reading from storage is expected to register the element, so the repository is queried
      // again; the method is synchronized so concurrent lookups of the same id do not read it
      // twice.
      Configuration.getScopedMethodInfoProvider().getGraphsRepository()
          .readLanguageDataForElement(sUniqueId); // read from storage
      oModelAtom = (TModel) LanguageModelRepository.retrieve(sUniqueId);
    }

    if (oModelAtom == null) { // not found even in storage
      // A miss is logged and returned as null instead of thrown, so callers must check for null.
      Logger.INSTANCE.warn("Cannot find model by unique id: " + sUniqueId); //$NON-NLS-1$
      return null;
    }
    return oModelAtom;
  }

}
