/*
 * Receives named values of primitive, big-number, string and string-array types, plus model atoms
 * to process at once or to queue. It also receives start and end markers for element processing,
 * and getProcessedElements exposes the atoms handled.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

public interface ILanguageElementProcessor
{

  void processModel( IModelAtom element, boolean bProcessReferences );

  /**
   * BaseLanguageElementProcessor implements this as processModel(element, true).
   */
  public void processModel( IModelAtom element );

  void processBigDecimal( String sName, BigDecimal value );

  void processBigInteger( String sName, BigInteger value );

  void processByte( String sName, byte value );

  void processBoolean( String sName, boolean value );

  void processInt( String sName, int value );

  void processLong( String sName, long value );

  void processString( String sName, String value );

  void processArrayOfStrings( String sName, String[] value );

  /**
   * In BaseLanguageElementProcessor, a null atom or an atom whose key was already queued is
   * ignored.
   */
  void addToProcessingStack( IModelAtom modelAtom );

  void startLanguageElementsProcessing( String sName );

  void endLanguageElementsProcessing();

  Collection<IModelAtom> getProcessedElements();

}
