package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Graph of calls in the analyzed program. All information is stored in memory.
 */
public class InMemoryMethodCallGraph extends MethodCallGraph {
   /**
    * Kept fixed so that a serialized graph stays readable while the class shape is unchanged.
    */
   private static final long serialVersionUID = 3213030318314259083L;

   /** Map from method to calls to this method*/
   private Map<IModelMethod, IMethodCall[]> _callsMap = null ;


   /**
    * Creates new InMemoryMethodCallGraph.
    *
    * @param languageElementComparator see {@link #_languageElementComparator}.
    */
   public InMemoryMethodCallGraph( IObjectComparator languageElementComparator,
                                   MultiMap<IModelType, IModelType> shallowSubtypesMap) {
      super( languageElementComparator, shallowSubtypesMap );
   }


   /**
    * Returns list of {@link IMethodCall} that call to given <code>method</code>.
    * @param method
    * @return list of method calls
    */
   @Override
   public synchronized List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
      // Methods with no recorded callers have no entry, and the caller gets an empty immutable
      // list.
      IMethodCall[] methodCalls = _callsMap.get( method );
      if (methodCalls == null) {
         return Collections.emptyList();
      }
      // The list is a fixed-size view over the stored array, so it must not be changed.
      return Arrays.asList(methodCalls);
   }
   
   /**
    * Store the result of the method call graph build procedure in fields of this class.
    * @param callsMap Map from method to calls to this method
    * @param methodsCallingMethodMap Map from method to methods calling that method
    *        (shallow copy of methodsCallingMethodMap returned by getter)
    */
   void initCallsMap( Map<IModelMethod, IMethodCall[]> callsMap,
                      Map<IModelMethod, IModelMethod[]> methodsCallingMethodMap ) {
      _callsMap = callsMap;
      // The maps are stored as passed in, with no copy. This is package-private so that only the
      // builder's postInitialize sets them.
      initMethodsCallingMethodMap(methodsCallingMethodMap);
   }

   /**
    * Returns a list of all methods in the program, as considered in the call graph.
    * @return list of all program methods considered in the call graph
    */
   public List<IModelMethod> getMethods() {
      // Only methods with at least one recorded call are keys, so a method that nothing calls is
      // missing from this list.
      List<IModelMethod> methods = new LinkedList<IModelMethod>();
      for (Iterator<Map.Entry<IModelMethod, IMethodCall[]>> iterator = _callsMap.entrySet().iterator(); 
            iterator.hasNext();) {
         methods.add(iterator.next().getKey());
      }
      return methods;
   }
}
