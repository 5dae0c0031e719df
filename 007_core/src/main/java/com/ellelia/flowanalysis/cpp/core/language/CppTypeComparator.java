/*
 * Decides whether two C++ model types are structurally equal, in several variants offered as
 * shared static instances. The public compare overloads first handle identity, nulls and class
 * mismatches. They unwrap a decorator or an incomplete type when only one side has it, and pass
 * same-class pairs to the two compare0 dispatchers. Those recurse through element, component,
 * declaring, super and argument types. Recursion over model types records in-progress pairs in a
 * per-thread set so cycles end, and keeps results in a bounded per-instance cache. The hashCode
 * overloads mix parts of the same structure the comparisons look at, and subclasses change only
 * the decorator hook, typedef stripping or logging.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.MaxSizeMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.xtest.common.cache.UUnique;
import com.ellelia.xtest.cpp.util.UObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class CppTypeComparator
{
  /**
   * Per-thread set of the pairs under comparison on this thread's stack. Keeping it per thread
   * stops concurrent comparisons from seeing each other's in-progress pairs.
   */
  private final ThreadLocal<Set<VisitedTypesPair>> _visitedTypes = new ThreadLocal<Set<VisitedTypesPair>>()
  {
    @Override
    protected Set<VisitedTypesPair> initialValue()
    {
      return new HashSet<>();
    }
  };
  /**
   * Bounded cache of 1000 entries, shared by every thread that uses this instance. Each static
   * comparator has its own cache, so results of one variant never answer another. False results
   * are stored at once, and true ones only after the outermost comparison succeeds.
   */
  private final Map<VisitedTypesPair, Boolean>     _comparedTypesCache = Collections.synchronizedMap( new MaxSizeMap<VisitedTypesPair, Boolean>( 1000 ) );

  /**
   * Private, so the only instances are the static ones declared below.
   */
  private CppTypeComparator()
  {
  }

  /**
   * Types of different runtime classes never match here, so a const int and a plain int differ.
   * This check also lets compare0 cast other to self's class.
   */
  public boolean compare( IModelGeneralType self, IModelGeneralType other )
  {
    if( self == other )
    {
      return true;
    }
    if( self == null || other == null )
    {
      return false;
    }
    if( self.getClass() != other.getClass() )
    {
      return false;
    }
    return compare0( self, other );
  }

  /**
   * When exactly one side is a CppModelTypeDecorator it is unwrapped and compared again, so a
   * decorated type equals the type it wraps; when both are decorated they reach compareDecorators
   * through compare0. An IncompleteType facing a different class is replaced by its complete type,
   * e.g. IncompleteType against CppType becomes compare(getCompleteType(), CppType).
   */
  public boolean compare( IModelType self, IModelType other )
  {
    if( self instanceof CppModelTypeDecorator && !( other instanceof CppModelTypeDecorator ) )
    {
      return compare( ( (CppModelTypeDecorator)self ).getDecoratedType(), other );
    }
    if( !( self instanceof CppModelTypeDecorator ) && other instanceof CppModelTypeDecorator )
    {
      return compare( self, ( (CppModelTypeDecorator)other ).getDecoratedType() );
    }
    if( self == other )
    {
      return true;
    }
    if( self == null || other == null )
    {
      return false;
    }
    if( self.getClass() != other.getClass() )
    {
      if( self instanceof IncompleteType )
      {
        return compare( ( (IncompleteType)self ).getCompleteType(), other );
      }
      if( other instanceof IncompleteType )
      {
        return compare( self, ( (IncompleteType)other ).getCompleteType() );
      }
      return false;
    }
    return compare0( self, other );
  }

  /**
   * Compares element by element in order; a null array or a different length fails, and [int,
   * char] against [char, int] is false.
   */
  public final boolean compare( IModelGeneralType[] self, IModelGeneralType[] other )
  {
    if( self == other )
    {
      return true;
    }
    if( self == null || other == null )
    {
      return false;
    }
    if( self.length != other.length )
    {
      return false;
    }
    for( int i = 0; i < self.length; i++ )
    {
      if( !compare( self[i], other[i] ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Same element-wise rule for model types, with each pair going through the decorator and
   * incomplete-type handling of compare.
   */
  public final boolean compare( IModelType[] self, IModelType[] other )
  {
    if( self == other )
    {
      return true;
    }
    if( self == null || other == null )
    {
      return false;
    }
    if( self.length != other.length )
    {
      return false;
    }
    for( int i = 0; i < self.length; i++ )
    {
      if( !compare( self[i], other[i] ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Starts from the hash of the class name, then for each known kind folds in the hash of the part
   * compare0 checks as result ^= (result << 5) ^ part. Kinds not listed here, such as enums and
   * template parameters, keep only the class-name hash.
   */
  public int hashCode( IModelGeneralType type )
  {
    int result = type.getClass().getName().hashCode();
    if( type instanceof CppPrimitiveGeneralType )
    {
      result ^= ( result << 5 ) ^ type.getName().hashCode();
    }
    else if( type instanceof CppBasePointerGeneralType )
    {
      result ^= ( result << 5 ) ^ hashCode( type.getElementType() );
    }
    else if( type instanceof CppArrayGeneralType )
    {
      // The array length is mixed in too, so int[3] and int[4] usually hash differently.
      result ^= ( result << 5 ) ^ hashCode( type.getComponentType() ) ^ ( (CppArrayGeneralType)type ).getLength();
    }
    else if( type instanceof CppSimpleGeneralType )
    {
      result ^= ( result << 5 ) ^ hashCode( ( (CppSimpleGeneralType)type ).getSimpleType() );
    }
    else if( type instanceof ConstModelGeneralType )
    {
      result ^= ( result << 5 ) ^ hashCode( type.getNonConstType() );
    }
    else if( type instanceof VolatileModelGeneralType )
    {
      result ^= ( result << 5 ) ^ hashCode( type.getNonVolatileType() );
    }
    else if( type instanceof AtomicModelGeneralType )
    {
      result ^= ( result << 5 ) ^ hashCode( type.getNonAtomicType() );
    }
    else if( type instanceof TypedefGeneralType )
    {
      TypedefGeneralType typedef = (TypedefGeneralType)type;
      result ^= ( result << 5 ) ^ hashCode( typedef.getTypedefBaseType() ) ^ typedef.getName().hashCode();

      // A typedef is placed by its declaring type when it has one, otherwise by its namespace when
      // that is non-null.
      IModelType declaringType = typedef.getDeclaringType();
      if( declaringType != null )
      {
        result ^= ( result << 5 ) ^ hashCode( declaringType );
      }
      else
      {
        IModelPackage declaringNamespace = typedef.getPackage();
        if( declaringNamespace != null )
        {
          result ^= ( result << 5 ) ^ UUnique.hashCode( declaringNamespace );
        }
      }
    }
    return result;
  }

  /**
   * Seeds with 17 and folds in each element in order, so the same types in another order usually
   * give another hash; the array itself must not be null.
   */
  public final int hashCode( IModelGeneralType[] types )
  {
    int result = 17;
    for( int i = 0; i < types.length; i++ )
    {
      result ^= ( result << 5 ) ^ hashCode( types[i] );
    }
    return result;
  }

  /**
   * Hashes a decorator as its wrapped type, matching the unwrapping in compare. Pointers to fields
   * hash by declaring type and field name, and function pointers by the pointed method; both fall
   * back to the type name when nothing is pointed at. Any other type must be an IncompleteType, or
   * the cast throws ClassCastException.
   */
  public int hashCode( IModelType type )
  {
    if( type instanceof CppModelTypeDecorator )
    {
      return hashCode( ( (CppModelTypeDecorator)type ).getDecoratedType() );
    }
    if( type instanceof CppPointerToFieldGeneralType.CppPointerToFieldModelType )
    {
      IModelField pointedField = ( (CppPointerToFieldGeneralType.CppPointerToFieldModelType)type ).getPointedMember();
      if( pointedField != null )
      {
        return hashCode( pointedField.getDeclaringType() ) ^ pointedField.getName().hashCode();
      }
      return type.getName().hashCode();
    }
    if( type instanceof CppFunctionPointerModelType )
    {
      ICppModelMethod pointedMethod = ( (CppFunctionPointerModelType)type ).getPointedMember();
      if( pointedMethod != null )
      {
        return pointedMethod.hashCode();
      }
      return type.getName().hashCode();
    }
    return ( (IncompleteType)type ).internalHashCode();
  }

  /**
   * Empties only this instance's result cache; the visited sets are cleared by compare0 itself.
   */
  public final void clearCache()
  {
    _comparedTypesCache.clear();
  }

  /**
   * Hook for comparing two decorators. This version compares the wrapped types fully, and the
   * static variants override it to loosen or tighten that rule.
   */
  protected boolean compareDecorators( CppModelTypeDecorator self, CppModelTypeDecorator other )
  {
    return compare( self.getDecoratedType(), other.getDecoratedType() );
  }

  /**
   * Both sides share a runtime class, as compare checked, so every cast of other matches self.
   * Const and volatile wrappers compare the type they wrap, and atomic types their non-atomic
   * form. A general type of any unlisted kind throws IllegalStateException.
   */
  private boolean compare0( IModelGeneralType self, IModelGeneralType other )
  {
    if( self instanceof ConstModelGeneralType || self instanceof VolatileModelGeneralType )
    {
      return compareProxy( (CppGeneralTypeProxy)self, (CppGeneralTypeProxy)other );
    }
    if( self instanceof AtomicModelGeneralType )
    {
      return compare( self.getNonAtomicType(), other.getNonAtomicType() );
    }
    if( self instanceof CppBasePointerGeneralType )
    {
      return comparePointers( (CppBasePointerGeneralType)self, (CppBasePointerGeneralType)other );
    }
    if( self instanceof CppArrayGeneralType )
    {
      return compareArrays( (CppArrayGeneralType)self, (CppArrayGeneralType)other );
    }
    if( self instanceof CppSimpleGeneralType )
    {
      return compareSimpleTypes( (CppSimpleGeneralType)self, (CppSimpleGeneralType)other );
    }
    if( self instanceof TypedefGeneralType )
    {
      return compareTypedefs( (TypedefGeneralType)self, (TypedefGeneralType)other );
    }
    if( self instanceof CppPrimitiveGeneralType )
    {
      return comparePrimitives( (CppPrimitiveGeneralType)self, (CppPrimitiveGeneralType)other );
    }
    if( self instanceof TemplateParameterType )
    {
      return compareTemplateParameters( (TemplateParameterType)self, (TemplateParameterType)other );
    }
    if( self instanceof CppEnumDecorator )
    {
      return compareEnums( ( (CppEnumDecorator)self ).getDecoratedObject(), ( (CppEnumDecorator)other ).getDecoratedObject() );
    }
    throw new IllegalStateException( "Unsupported type class: " + self.getClass().getName() );
  }

  /**
   * Enums match when name, declaring type, declaring package and implementation type all agree.
   */
  private boolean compareEnums( CppEnumType self, CppEnumType other )
  {
    return self.getName().equals( other.getName() ) &&
          compare( self.getDeclaringType(), other.getDeclaringType() ) &&
          UObject.equals( self.getDeclaringPackage(), other.getDeclaringPackage() ) &&
          compare( self.getImplementation(), other.getImplementation() );
  }

  /**
   * Template parameters are left to their own equals.
   */
  private static boolean compareTemplateParameters( TemplateParameterType self, TemplateParameterType other )
  {
    return self.equals( other );
  }

  /**
   * Primitives match by instance or by name, so two separate int objects are equal.
   */
  private static boolean comparePrimitives( CppPrimitiveGeneralType self, CppPrimitiveGeneralType other )
  {
    return self == other || self.getName().equals( other.getName() );
  }

  private boolean compareArrays( CppArrayGeneralType self, CppArrayGeneralType other )
  {
    return self.getLength() == other.getLength() &&
          compare( self.getComponentType(), other.getComponentType() );
  }

  /**
   * Dispatches on the exact runtime class, so a subclass not listed here throws
   * IllegalStateException rather than using its parent's rule. Decorator pairs bypass the visited
   * set and the cache and go straight to the compareDecorators hook.
   */
  private boolean compare0( IModelType self, IModelType other )
  {
    Class<? extends IModelType> typeClass = self.getClass();
    if( typeClass == CppModelTypeDecorator.class )
    {
      return compareDecorators( (CppModelTypeDecorator)self, (CppModelTypeDecorator)other );
    }

    // a pair already under comparison higher up the stack is assumed equal, which breaks recursive type cycles
    VisitedTypesPair current = new VisitedTypesPair( self, other );
    Set<VisitedTypesPair> visitedTypes = _visitedTypes.get();
    // The set is empty only in the outermost compare0 on this thread. That call alone writes true
    // results to the cache and clears the set in the finally block.
    boolean firstCall = visitedTypes.isEmpty();
    // Pair equality ignores order, so meeting (B, A) while (A, B) is in progress also counts as a
    // repeat.
    if( !visitedTypes.add( current ) )
    {
      return true;
    }

    boolean result = false;
    try
    {
      // Even when a cached value is returned, the finally block still runs. At that point result
      // is still false, so an outermost call clears the set without caching anything as true.
      Boolean compareResult = _comparedTypesCache.get( current );
      if( compareResult != null )
      {
        return compareResult;
      }
      if( typeClass == TemplateType.class )
      {
        result = compareTemplates( (TemplateType)self, (TemplateType)other );
      }
      else if( typeClass == IncompleteType.class )
      {
        result = compareIncompleteTypes( (IncompleteType)self, (IncompleteType)other );
      }
      else if( typeClass == PODType.class )
      {
        result = comparePODTypes( (PODType)self, (PODType)other );
      }
      else if( typeClass == CppType.class )
      {
        result = compareClassTypes( (CppType)self, (CppType)other );
      }
      else if( typeClass == CppFunctionPointerModelType.class )
      {
        result = compareFunctionPointers( (CppFunctionPointerModelType)self, (CppFunctionPointerModelType)other );
      }
      else if( typeClass == CppPointerToMethodModelType.class )
      {
        result = compareFunctionPointers( (CppFunctionPointerModelType)self, (CppFunctionPointerModelType)other );
      }
      else if( typeClass == CppPointerToFieldGeneralType.CppPointerToFieldModelType.class )
      {
        result = comparePointersToField( (CppPointerToFieldGeneralType.CppPointerToFieldModelType)self,
              (CppPointerToFieldGeneralType.CppPointerToFieldModelType)other );
      }

      else
      {
        throw new IllegalStateException( "Unsupported type class: " + self.getClass().getName() );
      }

      // A false result holds whatever assumptions were made further down, so it is cached at once.
      if( !result )
      {
        _comparedTypesCache.put( current, Boolean.FALSE );
      }
    }
    finally
    {
      if( firstCall )
      {
        // A nested true result may rest on the assumption that an in-progress pair was equal. True
        // entries are therefore written only when the outermost comparison succeeds, and then for
        // every pair recorded during it.
        if( result )
        {
          for( VisitedTypesPair typesPair : visitedTypes )
          {
            _comparedTypesCache.put( typesPair, Boolean.TRUE );
          }
        }
        // Clearing here, also when an exception propagates, leaves this thread's set empty for its
        // next comparison.
        visitedTypes.clear();
      }
    }

    return result;
  }

  /**
   * A pointer to field matches when the class-level checks and supertypes agree, and the fields
   * line up. Either both point at nothing or at the same field, or the fields match by
   * compareFields and declaring type.
   */
  private boolean comparePointersToField( CppPointerToFieldGeneralType.CppPointerToFieldModelType self,
        CppPointerToFieldGeneralType.CppPointerToFieldModelType other )
  {
    if( !compareClassTypes( self, other ) )
    {
      return false;
    }

    if( !compare( self.getSupertypes(), other.getSupertypes() ) )
    {
      return false;
    }

    IModelField selfField = self.getPointedMember();
    IModelField otherField = other.getPointedMember();

    return selfField == otherField || selfField != null && otherField != null && compareFields( selfField, otherField ) && compare( selfField.getDeclaringType(), otherField.getDeclaringType() );
  }

  /**
   * Compares flags and supertypes, then the pointed methods. The same instance matches, and two
   * different methods match by identifier. When neither points at a method, the first entry of
   * getMethods() decides, which assumes at least one method exists.
   */
  private boolean compareFunctionPointers( CppFunctionPointerModelType self, CppFunctionPointerModelType other )
  {
    if( !compareEmptyTypes( self, other ) )
    {
      return false;
    }

    if( !compare( self.getSupertypes(), other.getSupertypes() ) )
    {
      return false;
    }

    IModelMethod selfMethod = self.getPointedMember();
    IModelMethod otherMethod = other.getPointedMember();

    if( selfMethod == otherMethod )
    {
      if( selfMethod == null )
      {
        return self.getMethods()[0].equals( other.getMethods()[0] );
      }
      return true;
    }

    return selfMethod != null && otherMethod != null && selfMethod.getIdentifier().equals( otherMethod.getIdentifier() );
  }

  /**
   * Templates must pass the class checks and then match their type arguments element-wise.
   */
  private boolean compareTemplates( TemplateType self, TemplateType other )
  {
    if( !compareClassTypes( self, other ) )
    {
      return false;
    }

    return compare( self.getTypeArguments(), other.getTypeArguments() );
  }

  /**
   * Adds to comparePODTypes the supertypes and the methods not flagged synthetic. The methods are
   * matched pairwise in declared order by identifier, so the same methods listed in another order
   * make the types differ.
   */
  private boolean compareClassTypes( EmptyCppModelType self, EmptyCppModelType other )
  {
    if( !comparePODTypes( self, other ) )
    {
      return false;
    }

    if( !compare( self.getSupertypes(), other.getSupertypes() ) )
    {
      return false;
    }

    Predicate<IModelMethod> nonSyntheticMethods = method -> !UFlags.isSynthetic( method.getFlags() );
    IModelMethod[] selfMethods = Arrays.stream( self.getMethods() ).filter( nonSyntheticMethods ).toArray( IModelMethod[]::new );
    IModelMethod[] otherMethods = Arrays.stream( other.getMethods() ).filter( nonSyntheticMethods ).toArray( IModelMethod[]::new );

    if( selfMethods.length != otherMethods.length )
    {
      return false;
    }

    for( int i = 0; i < selfMethods.length; ++i )
    {
      if( !selfMethods[i].getIdentifier().equals( otherMethods[i].getIdentifier() ) )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Adds to the incomplete-type checks the fields, matched pairwise in declared order, so fields
   * [a, b] against [b, a] fail.
   */
  private boolean comparePODTypes( EmptyCppModelType self, EmptyCppModelType other )
  {
    if( !compareIncompleteTypes( self, other ) )
    {
      return false;
    }

    IModelField[] selfFields = self.getFields();
    IModelField[] otherFields = other.getFields();

    if( selfFields.length != otherFields.length )
    {
      return false;
    }

    for( int i = 0; i < selfFields.length; ++i )
    {
      if( !compareFields( selfFields[i], otherFields[i] ) )
      {
        return false;
      }
    }

    return true;
  }

  private boolean compareFields( IModelField self, IModelField other )
  {
    if( self == other )
    {
      return true;
    }
    return self.getName() == other.getName() &&
          compare( self.getGeneralType(), other.getGeneralType() );
  }

  /**
   * The base layer checks flags, names, package, declaring type and type arguments.
   * comparePODTypes and then compareClassTypes build on it in that order.
   */
  private boolean compareIncompleteTypes( EmptyCppModelType self, EmptyCppModelType other )
  {
    return compareEmptyTypes( self, other ) &&
          compareNames( self, other ) &&
          comparePackages( self.getPackage(), other.getPackage() ) &&
          compare( self.getDeclaringType(), other.getDeclaringType() ) &&
          compare( self.getTypeArguments(), other.getTypeArguments() );
  }

  /**
   * When both names are empty, the mangled names are not consulted; otherwise they must also be
   * equal by UObject.equals.
   */
  private boolean compareNames( EmptyCppModelType self, EmptyCppModelType other )
  {
    if( !self.getName().equals( other.getName() ) )
    {
      return false;
    }
    if( "".equals( self.getName() ) )
    {
      return true;
    }
    return UObject.equals( self.getMangledName(), other.getMangledName() );
  }

  private static boolean compareEmptyTypes( EmptyCppModelType self, EmptyCppModelType other )
  {
    return self.getFlags() == other.getFlags();
  }

  private static boolean comparePackages( IModelPackage self, IModelPackage other )
  {
    return UUnique.equals( self, other );
  }

  /**
   * Typedefs match by name, aliased type, declaring type and package. Two typedefs of int with
   * different names therefore differ here, although the binary comparators strip them first.
   */
  private boolean compareTypedefs( TypedefGeneralType self, TypedefGeneralType other )
  {
    if( !self.getName().equals( other.getName() ) )
    {
      return false;
    }
    return compare( self.getProxyObject(), other.getProxyObject() ) &&
          compare( self.getDeclaringType(), other.getDeclaringType() ) &&
          comparePackages( self.getPackage(), other.getPackage() );
  }

  private boolean compareProxy( CppGeneralTypeProxy self, CppGeneralTypeProxy other )
  {
    return compare( self.getProxyObject(), other.getProxyObject() );
  }

  /**
   * Both pointers share a class already, so only the pointees are compared, recursively: int**
   * against int** compares int* and then int.
   */
  private boolean comparePointers( CppBasePointerGeneralType self, CppBasePointerGeneralType other )
  {
    return compare( self.getElementType(), other.getElementType() );
  }

  private boolean compareSimpleTypes( CppSimpleGeneralType self, CppSimpleGeneralType other )
  {
    return compare( self.getSimpleType(), other.getSimpleType() );
  }

  /**
   * Default comparator with the full structural checks.
   */
  public static final CppTypeComparator FULL_COMPARATOR = new CppTypeComparator();
  /**
   * Same checks, but each false result is logged at debug level. Nested comparisons dispatch
   * through these overrides, so one mismatch deep inside a type logs a line at every enclosing
   * level.
   */
  public static final CppTypeComparator FULL_DEBUG_COMPARATOR = new CppTypeComparator()
  {
    @Override
    public boolean compare( IModelGeneralType self, IModelGeneralType other )
    {
      boolean result = super.compare( self, other );
      if( !result )
      {
        Logger.INSTANCE.debug( "[different GT] " + self + ' ' + other );
      }
      return result;
    }

    @Override
    public boolean compare( IModelType self, IModelType other )
    {
      boolean result = super.compare( self, other );
      if( !result )
      {
        if( self != null && other != null )
        {
          Logger.INSTANCE.debug(
                "[different ST] " + self + " id = " + System.identityHashCode( self ) + " class = " + self.getClass().getName() +
                      other + " id = " + System.identityHashCode( other ) + " class = " + other.getClass().getName() );
        }
        else
        {
          Logger.INSTANCE.debug( "[different ST, null] " + self + ' ' + other );
        }
      }
      return result;
    }
  };

  /**
   * Treats two decorators as equal only when they wrap the same type instance, instead of
   * comparing the wrapped types recursively.
   */
  public static final CppTypeComparator FULL_COMPARATOR_AFTER_TYPE_CACHED = new CppTypeComparator()
  {
    @Override
    protected boolean compareDecorators( CppModelTypeDecorator self, CppModelTypeDecorator other )
    {
      return self.getDecoratedType() == other.getDecoratedType();
    }
  };

  /**
   * Strips typedefs like BINARY_COMPARATOR does. Decorators must pass both its binary check and
   * the full recursive comparison of the wrapped types.
   */
  public static final CppTypeComparator FULL_BINARY_COMPARATOR = new CppTypeComparator()
  {
    @Override
    public boolean compare( IModelGeneralType self, IModelGeneralType other )
    {
      if( self == other )
      {
        return true;
      }
      if( self == null || other == null )
      {
        return false;
      }
      // Stripping happens after the identity and null checks, so a typedef of int and int itself
      // compare equal here.
      return super.compare( UModelGeneralType.stripTypedefs( self ), UModelGeneralType.stripTypedefs( other ) );
    }

    @Override
    protected boolean compareDecorators( CppModelTypeDecorator self, CppModelTypeDecorator other )
    {
      if( !BINARY_COMPARATOR.compareDecorators( self, other ) )
      {
        return false;
      }
      return super.compareDecorators( self, other );
    }
  };

  /**
   * Compares types by binary form. Typedefs are stripped from general types, and decorators match
   * by fully qualified and mangled names, or for function pointers by signature, rather than by
   * full structure.
   */
  public static final CppTypeComparator BINARY_COMPARATOR = new CppTypeComparator()
  {
    @Override
    public boolean compare( IModelGeneralType self, IModelGeneralType other )
    {
      if( self == other )
      {
        return true;
      }
      if( self == null || other == null )
      {
        return false;
      }
      return super.compare( UModelGeneralType.stripTypedefs( self ), UModelGeneralType.stripTypedefs( other ) );
    }

    @Override
    protected boolean compareDecorators( CppModelTypeDecorator self, CppModelTypeDecorator other )
    {
      AbstractCppModelType selfDecorated = self.getDecoratedType();
      AbstractCppModelType otherDecorated = other.getDecoratedType();
      if( selfDecorated == otherDecorated )
      {
        return true;
      }
      if( selfDecorated instanceof CppFunctionPointerModelType && otherDecorated instanceof CppFunctionPointerModelType )
      {
        return binaryCompareFunctionPointers( (CppFunctionPointerModelType)selfDecorated, (CppFunctionPointerModelType)otherDecorated );
      }
      if( !UObject.equals( selfDecorated.getFullyQualifiedName(), otherDecorated.getFullyQualifiedName() ) )
      {
        return false;
      }
      // A wrapped type with an empty name is accepted once the fully qualified names agree.
      if( "".equals( selfDecorated.getName() ) )
      {
        return true;
      }
      return selfDecorated.getMangledName() == otherDecorated.getMangledName();
    }

    // Hashes the typedef-stripped type, so the hash follows the same stripping as compare.
    @Override
    public int hashCode( IModelGeneralType type )
    {
      return super.hashCode( UModelGeneralType.stripTypedefs( type ) );
    }

    // Function pointers match when supertypes and pointed members are equal. The first method of
    // each must also have equal return and parameter types under this comparator, so typedefs
    // inside the signature are stripped too; each side needs at least one method.
    private boolean binaryCompareFunctionPointers( CppFunctionPointerModelType self, CppFunctionPointerModelType other )
    {
      if( !compare( self.getSupertypes(), other.getSupertypes() ) )
      {
        return false;
      }
      IModelMethod selfMethod = self.getMethods()[0];
      IModelMethod otherMethod = other.getMethods()[0];
      if( !UObject.equals( self.getPointedMember(), other.getPointedMember() ) )
      {
        return false;
      }
      if( !compare( selfMethod.getReturnGeneralType(), otherMethod.getReturnGeneralType() ) )
      {
        return false;
      }
      return compare( selfMethod.getParameterGeneralTypes(), otherMethod.getParameterGeneralTypes() );
    }
  };

  /**
   * Identity-based pair of model types, used as the key of the visited sets and the result cache.
   * Order is ignored, so (A, B) and (B, A) are the same key.
   */
  private static final class VisitedTypesPair
  {
    private final IModelType _first;
    private final IModelType _second;

    VisitedTypesPair( IModelType first, IModelType second )
    {
      _first = first;
      _second = second;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !( obj instanceof VisitedTypesPair ) )
      {
        return false;
      }
      VisitedTypesPair other = (VisitedTypesPair)obj;
      return _first == other._first && _second == other._second ||
            _second == other._first && _first == other._second;
    }

    @Override
    public int hashCode()
    {
      // XOR of the two identity hashes is symmetric, which keeps hashCode consistent with the
      // order-ignoring equals.
      return System.identityHashCode( _first ) ^ System.identityHashCode( _second );
    }
  }
}
