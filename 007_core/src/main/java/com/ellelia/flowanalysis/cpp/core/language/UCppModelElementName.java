/*
 * Writes C++ model types as source-like text into a StringBuilder. appendGeneralType recurses
 * through by-reference, const, volatile, _Atomic, typedef and pointer wrappers down to a simple
 * type. appendSimpleType then writes that type qualified by its enclosing type or package and
 * followed by its template arguments. appendMethodParameters writes only the parameters and the
 * closing ")", so the caller writes the opening one.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

public class UCppModelElementName {

   /**
    * With no parameters, a varargs method gives "...)", and otherwise the result is "void)" or ")"
    * depending on writeVoid. With parameters, varargs adds ", ..." at the end; for example, int
    * and char give "int, char, ...)".
    */
   public static void appendMethodParameters( StringBuilder result, IModelGeneralType[] aGeneralTypes, long lMethodFlags, boolean writeVoid ) {
      if( aGeneralTypes.length == 0 ) {
         if( UFlags.isVarargs( lMethodFlags ) ) {
            result.append( "..." );
         } else if( writeVoid ) {
            result.append( "void" );
         }
      } else {
         appendGeneralTypes( result, aGeneralTypes );
         if( UFlags.isVarargs( lMethodFlags ) ) {
            result.append( ", " ).append( "..." );
         }
      }
      result.append( ")" );
   }

   public static final void appendSimpleType( StringBuilder result, AbstractCppModelType type ) {
      IModelType declaringType = type.getDeclaringType();
      IModelPackage thePackage = type.getPackage();

      // The declaring type takes precedence, and recursing on it writes Outer::Inner. As a result,
      // a package only ever qualifies the outermost type.
      if( declaringType != null ) {
         appendSimpleType( result, (AbstractCppModelType)declaringType );
         result.append( "::" );
      } else if( thePackage != null ) {
         result.append( thePackage.getName() );
         result.append( "::" );
      }

      result.append( type.getName() );

      appendTemplateArguments( result, type.getTypeArguments() );
   }

   public static void appendGeneralType( StringBuilder result, IModelGeneralType type, boolean bLastTypeIsPointer ) {
      if( type == null ) {
         return;
      }

      // bLastTypeIsPointer is true when appending the element of a pointer or reference, which
      // lets a qualified pointer be written after the star. For example, pointer(const(pointer
      // int)) gives "int *", then "int *const", then "int *const *".
      if( type instanceof CppByRefModelGeneralType ) {
         appendGeneralType( result, type.getElementType(), true );
         // isSpecialCase drops the space when the text already ends in * or &, so a reference to a
         // pointer reads "int *&".
         result.append( isSpecialCase( result ) ? "&" : " &" );
      } else if( type instanceof ConstModelGeneralType ) {
         IModelGeneralType nonConstType = type.getNonConstType();
         // Suffix placement applies only to a pointer or reference inside another pointer or
         // reference. A typedef or any other type gets a prefix, for example "const PTR".
         if( bLastTypeIsPointer && UModelGeneralType.isPointerOrByRef( nonConstType ) &&
               !(nonConstType instanceof TypedefGeneralType) ) {
            appendGeneralType( result, nonConstType );
            result.append( "const" );
         } else {
            result.append( "const " );
            appendGeneralType( result, nonConstType );
         }
      } else if( type instanceof VolatileModelGeneralType ) {
         // Same placement rule as const, using "volatile".
         IModelGeneralType nonVolatileType = type.getNonVolatileType();
         if( bLastTypeIsPointer && UModelGeneralType.isPointerOrByRef( nonVolatileType ) &&
               !(nonVolatileType instanceof TypedefGeneralType) ) {
            appendGeneralType( result, nonVolatileType );
            result.append( "volatile" );
         } else {
            result.append( "volatile " );
            appendGeneralType( result, nonVolatileType );
         }
      } else if( type instanceof AtomicModelGeneralType ) {
         IModelGeneralType nonAtomicType = type.getNonAtomicType();
         // Same placement rule as const, using "_Atomic".
         if( bLastTypeIsPointer && UModelGeneralType.isPointerOrByRef( nonAtomicType ) &&
               !(nonAtomicType instanceof TypedefGeneralType) ) {
            appendGeneralType( result, nonAtomicType );
            result.append( "_Atomic" );
         } else {
            result.append( "_Atomic " );
            appendGeneralType( result, nonAtomicType );
         }
      } else if( type instanceof TypedefGeneralType ) {
         TypedefGeneralType typedef = (TypedefGeneralType)type;
         // Unlike appendSimpleType, this writes both qualifiers when both are set, with the
         // declaring type first.
         if( typedef.getDeclaringType() != null ) {
            appendSimpleType( result, (AbstractCppModelType)typedef.getDeclaringType() );
            result.append( "::" );
         }
         if( typedef.getPackage() != null ) {
            result.append( typedef.getPackage().getName() ).append( "::" );
         }
         result.append( type.getName() );
      } else if( type.isPointer() ) {
         IModelGeneralType elementType = type.getElementType();
         appendGeneralType( result, elementType, true );
         // A member-pointer element gets no " *" added after it.
         if( !(elementType instanceof CppMemberPointerGeneralType) ) {
            result.append( isSpecialCase( result ) ? "*" : " *" );
         }
      } else {
         // Any other type is written through its simple type, or by its bare name when
         // getSimpleType gives null.
         final AbstractCppModelType simpleType = (AbstractCppModelType)type.getSimpleType();
         if( simpleType != null ) {
            appendSimpleType( result, simpleType );
         } else {
            result.append( type.getName() );
         }
      }
   }

   public static void appendGeneralType( StringBuilder sb, IModelGeneralType type ) {
      appendGeneralType( sb, type, false );
   }

   public static void appendGeneralTypes( StringBuilder sb, IModelGeneralType[] aGeneralTypes ) {
      // The first element is written without a leading separator, and each later one is preceded
      // by ", ".
      if( aGeneralTypes.length > 0 ) {
         appendGeneralType( sb, aGeneralTypes[0] );
      }

      for( int i = 1; i < aGeneralTypes.length; i++ ) {
         sb.append( ", " );
         appendGeneralType( sb, aGeneralTypes[i] );
      }
   }

   public static void appendTemplateArguments( StringBuilder result, IModelGeneralType[] aTemplateArguments ) {
      // Null or empty arguments write nothing, so non-template types never get "<>".
      if( aTemplateArguments == null || aTemplateArguments.length == 0 )
         return;

      result.append( '<' );
      appendGeneralTypes( result, aTemplateArguments );
      result.append( '>' );
   }

   /**
    * Returns true only when the text ends in * or &, meaning that a following * or & should not be
    * preceded by a space.
    */
   private static boolean isSpecialCase( CharSequence sb ) {
      final int len = sb.length();
      if( len == 0 ) {
         return false;
      }

      final char last = sb.charAt( len - 1 );
      return last == '*' || last == '&';
   }
}
