/*
 * Declares one method that yields a field's name from a type name and a field name.
 */
package com.ellelia.flowanalysis.common.language.models.util;

public interface ISpeciallyNamedField
{
  String getName( String sTypeName, String sFieldName );
}
