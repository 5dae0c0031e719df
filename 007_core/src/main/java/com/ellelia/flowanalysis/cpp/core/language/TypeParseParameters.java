/*
 * Immutable set of three flags carried while parsing a type: whether parsing passed through a
 * pointer, through a simple type and through a template instantiation. The create methods return
 * modified copies and never change the receiver. Because equals and hashCode compare all three
 * flags, instances can act as map keys.
 */
package com.ellelia.flowanalysis.cpp.core.language;

public final class TypeParseParameters {
   private final boolean _passedThroughPointer;
   private final boolean _passedThroughSimple;
   private final boolean _passedThroughTemplateInstantiation;

   public TypeParseParameters( boolean bPassedThroughPointer, boolean bPassedThroughSimple, boolean bTemplateInstantiation ) {
      _passedThroughPointer = bPassedThroughPointer;
      _passedThroughSimple = bPassedThroughSimple;
      _passedThroughTemplateInstantiation = bTemplateInstantiation;
   }

   public boolean isPassedThroughPointer() {
      return _passedThroughPointer;
   }

   public boolean isPassedThroughSimple() {
      return _passedThroughSimple;
   }

   public boolean isPassedThroughTemplateInstantiation() {
      return _passedThroughTemplateInstantiation;
   }

   /**
    * All fields are final, so this builds a new instance in which only the pointer flag changes
    * and the other two flags are copied from the receiver.
    */
   public TypeParseParameters createWithPassedThroughPointer( boolean b ) {
      return new TypeParseParameters( b, _passedThroughSimple, _passedThroughTemplateInstantiation );
   }

   public TypeParseParameters createWithPassedThroughSimple( boolean b ) {
      return new TypeParseParameters( _passedThroughPointer, b, _passedThroughTemplateInstantiation );
   }

   @Override
   public int hashCode() {
      // Packs the three flags into bits 0 to 2, so the hash lies in 0..7 and each flag combination
      // gets its own value; for example, pointer plus template gives 0x1 | 0x4 = 5.
      return (_passedThroughPointer ? 0x1 : 0x0)
             | (_passedThroughSimple ? 0x2 : 0x0)
             | (_passedThroughTemplateInstantiation ? 0x4 : 0x0);
   }

   @Override
   public boolean equals( Object o ) {
      if( !(o instanceof TypeParseParameters) ) {
         return false;
      }
      TypeParseParameters aNew = (TypeParseParameters)o;
      return _passedThroughSimple == aNew._passedThroughSimple
             && _passedThroughPointer == aNew._passedThroughPointer
             && _passedThroughTemplateInstantiation == aNew._passedThroughTemplateInstantiation;
   }
}
