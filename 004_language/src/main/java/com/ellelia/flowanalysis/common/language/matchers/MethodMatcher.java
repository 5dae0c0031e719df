package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Arrays;
import java.util.Map;

/**
 * Matches a method based on its signature. <br>
 * Methods are analyzed on the basis of their signature (name and list of parameters).
 * Map keys are method objects.<br>
 * Types are listed by their full names.<br>
 */
public class MethodMatcher<A> extends AbstractMethodMatcher<A> {

   /**
    * Underlying matcher object.
    */
   private final AbstractMethodMatcher<A> _matcher;

   /**
    * Constructor
    * @param aTypes unique declaring types in which specified methods are defined
    */
   public MethodMatcher( IModelType[] aTypes ) {
      this( aTypes, null, null );
   }

   /**
    * Constructor
    * @param associatedObjectsMap map that contains method objects as keys and the associated
    * objects
    */
   public MethodMatcher( Map associatedObjectsMap ) {
      this( associatedObjectsMap, null );
   }

   /**
    * Constructor
    * @param associatedObjectsMap map that contains method objects as keys and the associated
    * objects
    */
   public MethodMatcher( Map associatedObjectsMap, String[] asExcludedTypeNames ) {
      // Declaring types are taken from the map keys; getDeclaringTypes collects them in a set, so
      // a type declaring several methods is passed on once.
      this( UModelMethod.getDeclaringTypes( UModelMethod.toArray( associatedObjectsMap.keySet() ) ),
            asExcludedTypeNames, associatedObjectsMap );
   }

   /*
    * Implementation
    */
   private MethodMatcher( IModelType[] aTypes,
                          String[] asExcludedTypeNames,
                          Map associatedObjectsMap ) {
      // Every declaring type must occur once; a repeated type fails here before any matcher is
      // built.
      IModelType[] aNonUniqueTypes = UModelType.getNonUniqueTypes( aTypes );
      if( aNonUniqueTypes.length > 0 ) {
         throw new IllegalArgumentException( "Types are not unique: " + Arrays.toString( aNonUniqueTypes ) );
      }

      // Both null exclusions and a null map are passed on as they are from the type-only
      // constructor.
      _matcher = UMethodMatcher.createMethodMatcher( aTypes,
                                                     asExcludedTypeNames,
                                                     associatedObjectsMap );
   }

   /**
    * {@inheritDoc}
    */
   public A getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
      // Timing covers only the delegated call; finally stops the meter even when the call throws.
      _PROFILER.start();
      try {
         return _matcher.getMaskedAssociatedObject( method, type );
      }
      finally {
         _PROFILER.stop();
      }
   }

   @Override
   public String getStringRepresentation() {
      return _matcher.toString();
   }

   /**
    * One meter is shared by all instances, so its totals add up every MethodMatcher.
    */
   private static final PerformanceMeter _PROFILER = UProfiler.getMeter( "MethodMatcher.getMaskedAssociatedObject" );
}
