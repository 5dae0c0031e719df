/*
 * Streams language model elements as JSON to a writer. startLanguageElementsProcessing opens an
 * object with the input path and an "elements" array. processModel appends one object per unseen
 * model with its kind and unique key, then lets the model report its fields through the process*
 * callbacks. endLanguageElementsProcessing closes the array and the object, so the three must be
 * called in that order for the output to be balanced. Models already seen are skipped by unique
 * key, tracked in _modelsKeys and _models.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.BaseLanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessorFactory;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.xtest.common.json.JSONWriter;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;

public class LanguageElementProcessor extends BaseLanguageElementProcessor {

  /**
   * @param writer destination of output formatting
   */
  public LanguageElementProcessor( Writer writer ) {
    _json = new JSONWriter( writer );
  }

  @Override
  public void startLanguageElementsProcessing( String sFileLocation ) {
    _json.object();
    // The path goes through PathMapper and then processString, so a null result adds no "input"
    // key.
    processString("input", PathMapper.getInstance().unifyPath(sFileLocation));
    _json.key( "elements" ).array();
  }

  /**
   * Subclasses can override this to name the kind; the default "unknown" makes processModel fall
   * back to the atom's Java class name.
   */
  protected String getClassId(IModelAtom element) {
    return "unknown";
  }

  /**
   * Store the model descriptor in the Model Store and processes the whole model recursively.
   *
   * @param atom     Model to process
   * @param bProcessStack process all descriptors on the stack after model is processed
   */
  public void processModel(IModelAtom atom, boolean bProcessStack) {
    if(null == atom) {
      return;
    }
    // A model whose unique key was already seen is neither stored nor written again, so each key
    // appears once in the output.
    String modelElementKey = atom.getUniqueKey();
    if(_modelsKeys.contains(modelElementKey)) {
      return;
    }

    LanguageModelRepository.store(atom);

    // The key is recorded before processElement runs, so the same atom reached again while its own
    // fields are written is skipped.
    _modelsKeys.add(modelElementKey);
    _models.put(modelElementKey, atom);
    _json.object();
    String classID = getClassId(atom);
    if (classID.equals("unknown")) {
      classID = atom.getClass().getName();
    }
    _json.key("kind").value(classID);
    _json.key("id").value(modelElementKey);
    atom.processElement( this );

    _json.endObject();
    // Flushing after each element pushes it to the writer right away instead of only at the end.
    _json.flush();
    
    if (bProcessStack) {
      processStack();
    }
  }

  @Override
  public void processBigDecimal(String sName, BigDecimal value) {
    _json.key(sName);
    // A null value is written as the string "null", not a JSON null, and unlike the primitive
    // methods these two always emit their key.
    _json.value(value == null ? "null" : value.toString());
  }

  @Override
  public void processBigInteger(String sName, BigInteger value) {
    _json.key(sName);
    _json.value(value == null ? "null" : value.toString());
  }

  @Override
  public void processByte(String sName, byte value) {
    // Zero bytes, like zero ints and longs and false booleans below, are left out entirely, so a
    // reader must treat a missing key as the default.
    if(sName != null && value != 0) {
      _json.key( sName );
      _json.value(  String.valueOf( value ) );
    }
  }

  @Override
  public void processBoolean(String sName, boolean value) {
    if(sName != null && value != false) {
      _json.key( sName );
      _json.value(  String.valueOf( value ) );
    }
  }

  @Override
  public void processInt(String sName, int value) {
    if (sName != null  &&value != 0) {
      _json.key(sName);
      _json.value(String.valueOf(value));
    }
  }

  @Override
  public void processString(String sName, String value) {
    if (sName != null && value != null) {
      _json.key(sName);
      _json.value(value);
    }
  }

  @Override
  public void processLong(String sName, long value) {
    if (sName != null && value != 0) {
      _json.key(sName);
      _json.value(String.valueOf(value));
    }
  }

  @Override
  public void endLanguageElementsProcessing() {
    _json.endArray();
    _json.endObject();
    _json.flush();
  }

  @Override
  public void processArrayOfStrings(String sName, String[] sValues) {
    // sValues must not be null, since its length is read; an empty array adds no key.
    if (sName != null && sValues.length > 0) {
      _json.key(sName);
      _json.array();
      for (String str : sValues) {
        _json.value(str);
      }
      _json.endArray();
    }
  }

  /**
   * Shared factory that builds a fresh processor for each writer, so each output keeps its own
   * JSON state and seen keys.
   */
  public static final ILanguageElementProcessorFactory FACTORY = new Factory();

  private static class Factory
    implements ILanguageElementProcessorFactory
  {
    @Override
    public ILanguageElementProcessor getLanguageElementProcessor(Writer writer) {
      return new LanguageElementProcessor(writer);
    }

  };

  /**
   * Wraps the constructor's writer; every process* call appends to it in call order.
   */
  protected final JSONWriter _json;
}
