/*
 * Decides whether a control flow element is valid by walking the objects it reaches through
 * reflection. Each object reached through array slots and instance fields is checked against the
 * project model with a finder. When an object cannot be looked up, it and every object on the path
 * back to the element are marked erroneous. Two identity sets live for the remover's lifetime and
 * are shared across isValid calls: a visited object counts as valid when reached again, and an
 * erroneous one fails at once.
 */
package com.ellelia.flowanalysis.common.core.models;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.InvalidCFEsRemover;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.models.IFakeModelElement;
import com.ellelia.flowanalysis.common.language.models.ModelElementNotExistsException;
import com.ellelia.flowanalysis.common.language.models.ModelField;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelType;
import com.ellelia.flowanalysis.common.language.models.util.AbstractModelElementsFinder;
import com.ellelia.flowanalysis.common.language.models.util.ModelElementsFinder;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

final class UnsupportedCFEsRemover extends InvalidCFEsRemover {

  UnsupportedCFEsRemover( IRWCfg graph, IModelProject project ) {
    super( graph );
    _modelElementsFactory = new ModelElementsFinder( project );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.cfg.visitor.InvalidCFEsRemover#isValid(com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement)
   */
  @Override
  protected boolean isValid( ControlFlowElement element )
    throws ValidationException,
    LanguageModelException {
    // Reflection failures from reading fields are rethrown as ValidationException, while
    // LanguageModelException passes through unchanged.
    try {
      return isValidObject( element );
    } catch( IllegalArgumentException e ) {
      throw new InvalidCFEsRemover.ValidationException( e );
    } catch( IllegalAccessException e ) {
      throw new InvalidCFEsRemover.ValidationException( e );
    }
  }

  private boolean isValidObject( Object obj )
    throws IllegalArgumentException,
    IllegalAccessException,
    LanguageModelException {
    // The erroneous check runs before the visited shortcut, so an object already marked, or one
    // the model cannot find, fails even when reached again.
    if( isErrorneousObject( obj ) ) {
      return false;
    }
    // The add returns false for an object already visited, which also ends cycles: an object still
    // being checked counts as valid if it is reached again.
    if( obj == null || isExistingLanguageElement( obj ) || !_visitedObjects.add( obj ) ) {
      // it must be valid
      return true;
    }
    // Arrays are judged slot by slot, and the first invalid slot marks the whole array erroneous.
    if( obj.getClass().isArray() ) {
      final int length = Array.getLength( obj );
      for( int i = 0; i < length; ++i ) {
        if( !isValidObject( Array.get( obj, i ) ) ) {
          _errorneousObjects.add( obj );
          return false;
        }
      }
      return true;
    }
    for( Field field : getAllFields( obj ) ) {
      if( skipField( field ) ) {
        continue;
      }
      // Private fields must be made accessible before get, otherwise get throws
      // IllegalAccessException.
      field.setAccessible( true );
      final Object fieldValue = field.get( obj );
      // Fields that hold another ControlFlowElement are not followed, so a reference to another
      // element never makes this object invalid.
      if( !(fieldValue instanceof ControlFlowElement) && !isValidObject( fieldValue ) ) {
        _errorneousObjects.add( obj );
        return false;
      }
    }
    return true;
  }

  /**
   * Fake model elements skip the lookup. Any other object counts as erroneous when the finder
   * throws ModelElementNotExistsException, and the result is remembered.
   */
  private boolean isErrorneousObject( Object obj ) throws LanguageModelException {
    if( _errorneousObjects.contains( obj ) ) {
      return true;
    }
    if( obj instanceof IFakeModelElement ) {
      return false;
    }
    try {
      _modelElementsFactory.lookup( obj );
      return false;
    } catch( ModelElementNotExistsException e ) {
      _errorneousObjects.add( obj );
      return true;
    }
  }

  /**
   * The concrete ModelType, ModelField and ModelGeneralType classes are excluded, so their fields
   * are still walked instead of being accepted outright.
   */
  private static boolean isExistingLanguageElement( Object obj ) {
    return (obj instanceof IModelElement || obj instanceof IModelGeneralType) &&
           !(obj instanceof ModelType || obj instanceof ModelField || obj instanceof ModelGeneralType);
  }

  /**
   * Arrays are reduced to their innermost component type, so for example an int[][] field counts
   * as primitive and is skipped. Fields declared as Object are skipped whatever they hold.
   */
  private static boolean skipField( Field field ) {
    final int modifiers = field.getModifiers();
    if( Modifier.isStatic( modifiers ) || Modifier.isTransient( modifiers ) ) {
      return true;
    }
    Class<?> fieldType = field.getType();
    if( Object.class.equals( fieldType ) ) {
      return true;
    }
    while( fieldType.isArray() ) {
      fieldType = fieldType.getComponentType();
    }
    return fieldType.isPrimitive() || String.class.equals( fieldType );
  }

  /**
   * Collects the declared fields of the runtime class and of each superclass up the chain,
   * including private fields that getFields would miss.
   */
  private static Collection<Field> getAllFields( final Object obj ) {
    final Collection<Field> result = new ArrayList<Field>();
    Class<?> cl = obj.getClass();
    if( cl.isInterface() ) {
      return Collections.emptyList();
    }
    do {
      result.addAll( Arrays.asList( cl.getDeclaredFields() ) );
      cl = cl.getSuperclass();
    } while( cl != null );
    return result;
  }

  /**
   * Identity-based, so two distinct objects that compare equal are still checked separately.
   */
  private final Collection<Object> _visitedObjects = Collections.newSetFromMap( new IdentityHashMap<Object, Boolean>() );
  private final Collection<Object> _errorneousObjects = Collections.newSetFromMap( new IdentityHashMap<Object, Boolean>() );
  private final AbstractModelElementsFinder _modelElementsFactory;
}
