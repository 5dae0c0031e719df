/*
 * Stores and retrieves method CFGs in a zip archive at location/project. Each store wraps the
 * graph in ModelCfgRepositorial, keys it by a locator built from the method and its declaring
 * type, and records the locator's context in an in-memory list. That list reaches the archive only
 * when storeMethodList is called after the stores, under the fixed key "methodList".
 * retrieveMethodList reads the list back and loads each graph from it. Store failures are rethrown
 * unchecked, while retrieval failures are logged and give null or a missing entry.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.models.ModelCfgFactory;
import com.ellelia.flowanalysis.common.core.models.ULocator;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.repository.api.IStorePolicy;
import com.ellelia.xtest.repository.api.Locator;
import com.ellelia.xtest.repository.api.RepositoryException;
import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.ZipArchivist;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArchivistProivder {
  private ZipArchivist _archivist;
  /**
   * Starts empty on construction, so storeMethodList writes only the contexts stored through this
   * instance.
   */
  private ArrayList<String> _methodList;
  private static final String _METHOD_LIST = "methodList";

  public ArchivistProivder(String location, String project){
  _archivist = new ZipArchivist(
    new File( location, project),
    new ClassResolutionPolicy( getClass() ) );
    _methodList = new ArrayList<String>();
  }



  /**
   * The context joins the method list only after the archive store succeeds, and a
   * RepositoryException is rethrown unchecked.
   */
  public void store(IModelMethod method, IRWCfg g){
    ModelCfgRepositorial r = new ModelCfgRepositorial(g);
    try {

      Locator locator = ULocator.getLocatorForModeledMethod(ModelCfgRepositorial.class,method,
        method.getDeclaringType());
      _archivist.store( locator, r, NoSourceRangeStorePolicy.INSTANCE);
      _methodList.add(locator.getContext());
    } catch( RepositoryException e ) {
      throw new ParasoftRuntimeException( e );
    }

  }

  public void storeMethodList(){
    try {
      Locator locator = new Locator(String.class, _METHOD_LIST);
      // Stores the whole accumulated list under the String-typed "methodList" locator.
      _archivist.store(locator, _methodList,NoSourceRangeStorePolicy.INSTANCE);
    } catch( RepositoryException e ) {
      throw new ParasoftRuntimeException( e );
    }
  }

  /**
   * The declared checked exceptions can arise only from the steps before the try, since every
   * exception thrown by retrieve is caught, logged, and turned into null.
   */
  public ModelCfgRepositorial tryRetrieveFromRepository( IModelMethod method )  throws RepositoryException, GraphCreationProblemException {
      Locator locator = ULocator.getLocatorForModeledMethod(ModelCfgRepositorial.class,method,
        method.getDeclaringType());

      ModelCfgFactory.ModeledGraphRetrivalPolicy policy =
      new ModelCfgFactory.ModeledGraphRetrivalPolicy(method.getProject());
    ModelCfgRepositorial result = null;
    try {
      result = (ModelCfgRepositorial)_archivist.retrieve( locator, policy);
      if (result == null){
        return null;
      }
      else {
        return result;
      }

    } catch (Exception e) {
      Logger.INSTANCE.error("Cannot retrievie locator " + locator.getContext() + " in ArchivistProivder");
      Logger.INSTANCE.error(e);
      return null;
    }
  }

  /**
   * A failure on one method is logged as a warning and that method is skipped. A failure reading
   * the list itself is logged, and the map gathered so far is returned, possibly empty.
   */
  public Map<String, ModelCfgRepositorial> retrieveMethodList(IModelProject project) {
    Map<String, ModelCfgRepositorial> ret = new HashMap<String, ModelCfgRepositorial>();
    Locator methodListLocator  = new Locator(String.class, _METHOD_LIST);

    ModelCfgFactory.ModeledGraphRetrivalPolicy policy =
      new ModelCfgFactory.ModeledGraphRetrivalPolicy(project);
    ArrayList<String> methodList;


    try {

      methodList = (ArrayList)_archivist.retrieve( methodListLocator, policy);

      if(methodList != null){
        for (String method : methodList){
          // Each locator is rebuilt from the stored context string with the ModelCfgRepositorial
          // type, and the result map is keyed by that same string.
          Locator methodLocator  = new Locator(ModelCfgRepositorial.class, method);
          try{
          ModelCfgRepositorial result = (ModelCfgRepositorial)_archivist.retrieve( methodLocator, policy);
            if (result != null){
              ret.put(method, result);
            }
          }
          catch(Exception e){
            Logger.INSTANCE.warn("Code model method not created: "+ method);
          }
        }
      }

    } catch (Exception e) {
      Logger.INSTANCE.error("Error when retrieving methods in ArchivistProivder");
      Logger.INSTANCE.error(e);
    }
    return ret;
  }


  /**
   * Used for every store in this class. It replaces each SourceLocation with null and leaves all
   * other objects to ModeledGraphStorePolicy.
   */
  private static class NoSourceRangeStorePolicy implements IStorePolicy{

    public Object replaceObject( Object obj ) {
      if (obj instanceof SourceLocation){
        return null;
      }
      else return ModelCfgFactory.ModeledGraphStorePolicy.INSTANCE.replaceObject( obj );
    }

    public static final IStorePolicy INSTANCE = new NoSourceRangeStorePolicy();
  }
}
