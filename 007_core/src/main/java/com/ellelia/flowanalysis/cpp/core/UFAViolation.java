/*
 * Converts rule violations, including flow-analysis violations with nested path elements, to a
 * compact binary form and back. Writing goes from storeViolations through storeViolation, which
 * prefixes each record with its 4-byte little-endian length, to writeViolation, which picks one of
 * two layouts and emits fields through small write helpers. Reading runs the other way:
 * retrieveViolations loops over retrieveViolation, which reads the prefix and payload, and
 * extractViolation dispatches on the start marker to extract helpers that must walk the fields in
 * exactly the order the writers emitted them. Each composite extractor reports the bytes it
 * consumed through a MutableInteger so its caller can advance its offset. File locations are
 * stored as absolute paths and resolved on reading through the caller's map of files to inputs;
 * public entry points log failures instead of throwing.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.core.violation.FlowAnalysisPathElement;
import com.ellelia.flowanalysis.common.core.violation.FlowAnalysisViolation;
import com.ellelia.flowanalysis.common.core.violation.RuleViolation;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.MutableInteger;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IPathElementAnnotation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.PathElementAnnotation;
import com.ellelia.xtest.results.api.ResultLocation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every member is static and works only on the streams and arrays passed
 * in.
 */
public class UFAViolation
{

  // Special byte values.
  private static final byte _NULL = 0x4e; // 'N'
  private static final byte _NONNULL = 0x4f; // 'O'

  /**
   * Private so the class is used only through its static methods.
   */
  private UFAViolation()
  {
    super();
  }

  /**
   * Creating the FileOutputStream empties an existing file first; if a write fails, the error is
   * logged and the records already written stay in the file.
   */
  public static void storeViolations(
    File file,
    List<IRuleViolation> aViolations)
  {

    try(FileOutputStream output = new FileOutputStream(file)) {

      for(IRuleViolation violation : aViolations) {
        // Records are self-delimiting through their length prefix, so they can be concatenated
        // with no separator.
        output.write(storeViolation(violation));
      }

    } catch (Throwable t) {

      Logger.INSTANCE.error(t);

    }

  }

  /**
   * Returns the concatenated records, an empty array for an empty list, or null (not an empty
   * array) when any record fails to serialize.
   */
  public static byte[] storeViolations(List<IRuleViolation> aViolations)
  {

    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {

      for(IRuleViolation violation : aViolations) {
        output.write(storeViolation(violation));
      }

      return output.toByteArray();

    } catch (Throwable t) {

      Logger.INSTANCE.error(t);

    }

    return null;
  }


  /**
   * The payload is built in its own buffer first because its size must be known before the prefix
   * is written; a 300-byte payload is emitted as 2C 01 00 00 followed by those 300 bytes.
   */
  public static byte[] storeViolation(
      IRuleViolation violation)
      throws IOException
  {
    ByteArrayOutputStream violationOutput = new ByteArrayOutputStream();
    writeViolation(violationOutput, violation);

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    writeInt(output, violationOutput.size());
    output.write(violationOutput.toByteArray());

    return output.toByteArray();

  }


  /**
   * Returns an empty list when the file cannot be opened, otherwise whatever the stream reader
   * produced.
   */
  public static List<IRuleViolation> retrieveViolations(File file, Map<File, IFileTestableInput> inputsMap)
  {

    List<IRuleViolation> result = new ArrayList<IRuleViolation>();

    try (final FileInputStream input = new FileInputStream(file)) {
      result = retrieveViolations(input, inputsMap);
    } catch (IOException e) {
      Logger.INSTANCE.error(e);
    }

    return result;

  }


  /**
   * Closing the buffered wrapper at the end also closes the given stream.
   */
  public static List<IRuleViolation> retrieveViolations(InputStream stream, Map<File, IFileTestableInput> inputsMap)
  {

    List<IRuleViolation> violations = new ArrayList<IRuleViolation>();

    try (final BufferedInputStream input = new BufferedInputStream(stream)) {

      // Reading stops at the first record that cannot be decoded; violations decoded before it are
      // kept and any later records are dropped.
      while (input.available() > 0) {

        IRuleViolation violation = retrieveViolation(input, inputsMap);

        if (violation == null) {
          break;
        }

        violations.add(violation);

      }

    } catch (IOException e) {

      Logger.INSTANCE.error(e);

    }

    return violations;

  }


  /**
   * Returns null when the prefix or the payload is shorter than requested, when a marker does not
   * match, or when decoding throws, for example on a truncated payload or a negative length; the
   * Throwable is caught and logged.
   */
  public static IRuleViolation retrieveViolation(BufferedInputStream input, Map<File, IFileTestableInput> inputsMap)
  {

    IRuleViolation violation = null;

    try {

      byte[] aLength = new byte[4];

      if (readData(input, aLength)) {

        int length = extractInt(aLength, 0);

        // The array size comes straight from the stored prefix, so a corrupt prefix decides the
        // allocation.
        byte[] aViolation = new byte[length];

        if (readData(input, aViolation)) {
          violation = extractViolation(aViolation, 0, inputsMap);
        }

      }

    } catch (Throwable t) {

      Logger.INSTANCE.error(t);

    }

    return violation;

  }


  /**
   * The offset is advanced before the comparisons; both start markers are nine bytes long, so one
   * advance serves both branches, and an unknown head yields null.
   */
  private static IRuleViolation extractViolation(byte[] data, int offset, Map<File, IFileTestableInput> inputsMap)
  {

    byte[] aHead = extractBytes(data, offset, _FA_VIOLATION_START_MARKER.length);
    offset += _FA_VIOLATION_START_MARKER.length;

    if (Arrays.equals(aHead, _FA_VIOLATION_START_MARKER)) {
      return extractFAViolation(data, offset, inputsMap);
    }

    if (Arrays.equals(aHead, _SA_VIOLATION_START_MARKER)) {
      return extractSAViolation(data, offset, inputsMap);
    }

    return null;

  }


  /**
   * Fields are read in exactly the order writeFAViolation wrote them, so any change to one must be
   * mirrored in the other.
   */
  private static IFlowAnalysisViolation extractFAViolation(byte[] data, int offset, Map<File, IFileTestableInput> inputsMap)
  {

    int id = extractInt(data, offset);
    offset += 4;

    String sRuleId = extractString(data, offset);
    // Each string takes 1 byte when null, otherwise 5 bytes plus its encoded length: a flag byte, a 4-byte
    // length, then the text. For "abc" the offset advances by 8.
    offset += storedStringSize(data, offset);

    String sAnalyzerId = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sLanguageId = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sNamespace = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sMessage = extractString(data, offset);
    offset += storedStringSize(data, offset);

    MutableInteger resultLocationBytes = new MutableInteger(0);
    IResultLocation resultLocation = extractLocation(data, offset, resultLocationBytes, inputsMap);
    offset += resultLocationBytes.getValue();

    MutableInteger causeLocationBytes = new MutableInteger(0);
    IResultLocation causeLocation = extractLocation(data, offset, causeLocationBytes, inputsMap);
    offset += causeLocationBytes.getValue();

    MutableInteger attributesBytes = new MutableInteger(0);
    Map<String, String> attributes = extractStringStringMap(data, offset, attributesBytes);
    offset += attributesBytes.getValue();

    MutableInteger descriptorsBytes = new MutableInteger(0);
    IFlowAnalysisPathElement[] aPathElements = extractElementDescriptors(data, offset, descriptorsBytes, inputsMap);
    offset += descriptorsBytes.getValue();

    // The end marker is expected right after the last path element; if the bytes there differ, the
    // whole record is rejected with null, which also ends retrieveViolations.
    byte[] aTail = extractBytes(data, offset, _VIOLATION_END_MARKER.length);

    if (!Arrays.equals(aTail, _VIOLATION_END_MARKER)) {
      return null;
    }

    return new FlowAnalysisViolation(
        id,
        sRuleId,
        sAnalyzerId,
        sLanguageId,
        sNamespace,
        resultLocation,
        causeLocation,
        attributes,
        sMessage,
        aPathElements);

  }

  /**
   * Same layout as the flow-analysis form but with no id, cause location or path elements; it
   * mirrors writeSAViolation.
   */
  private static IRuleViolation extractSAViolation(byte[] data, int offset, Map<File, IFileTestableInput> inputsMap)
  {

    String sRuleId = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sAnalyzerId = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sLanguageId = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sNamespace = extractString(data, offset);
    offset += storedStringSize(data, offset);

    String sMessage = extractString(data, offset);
    offset += storedStringSize(data, offset);

    MutableInteger resultLocationBytes = new MutableInteger(0);
    IResultLocation resultLocation = extractLocation(data, offset, resultLocationBytes, inputsMap);
    offset += resultLocationBytes.getValue();

    MutableInteger attributesBytes = new MutableInteger(0);
    Map<String, String> attributes = extractStringStringMap(data, offset, attributesBytes);
    offset += attributesBytes.getValue();

    byte[] aTail = extractBytes(data, offset, _VIOLATION_END_MARKER.length);

    if (!Arrays.equals(aTail, _VIOLATION_END_MARKER)) {
      return null;
    }

    return new RuleViolation(
        sRuleId,
        sAnalyzerId,
        sLanguageId,
        sNamespace,
        resultLocation,
        attributes,
        sMessage);

  }

  /**
   * Start marker for the flow-analysis layout; it must stay the same length as the other start
   * marker because extractViolation tests both against one head of this length.
   */
  private static final byte[] _FA_VIOLATION_START_MARKER = { 0x07, 0x08, 0x09, 0x46, 0x41, 0x56, 0x09, 0x08, 0x07 };

  /**
   * Start marker for the plain layout.
   */
  private static final byte[] _SA_VIOLATION_START_MARKER = { 0x03, 0x04, 0x05, 0x53, 0x41, 0x56, 0x05, 0x04, 0x03 };

  /**
   * Written after the last field of both layouts and checked by both extractors.
   */
  private static final byte[] _VIOLATION_END_MARKER = { 0x09, 0x08, 0x07, 0x56, 0x07, 0x08, 0x09 };


  /**
   * Returns true only if a single read call filled the whole array; a shorter read is treated as
   * end of data, and an IOException gives false.
   */
  private static boolean readData(BufferedInputStream input, byte[] data)
  {

    boolean result;

    try {

      int bytes = input.read(data);

      result = bytes == data.length;

      if (!result) {
        Logger.INSTANCE.debug("End of data file reached.");
      }

    } catch (IOException e) {

      result = false;

      Logger.INSTANCE.error("IOException while reading data file: " + e);

    }

    return result;

  }


  /**
   * Dispatch is by runtime type: flow-analysis violations get the layout with id, cause location
   * and path elements, and all others the plain layout.
   */
  private static void writeViolation(ByteArrayOutputStream output, IRuleViolation violation)
      throws IOException
  {
    if (violation instanceof IFlowAnalysisViolation) {
      writeFAViolation(output, (IFlowAnalysisViolation) violation);
    } else {
      writeSAViolation(output, violation);
    }

  }


  private static void writeFAViolation(ByteArrayOutputStream output, IFlowAnalysisViolation violation)
      throws IOException
  {

    output.write(_FA_VIOLATION_START_MARKER);

    writeInt(output, violation.getId());
    writeString(output, violation.getRuleId());
    writeString(output, violation.getAnalyzerId());
    writeString(output, violation.getLanguageId());
    writeString(output, violation.getNamespace());
    writeString(output, violation.getMessage());

    writeLocation(output, violation.getResultLocation());
    writeLocation(output, violation.getCauseLocation());

    // Attributes are copied by name into a fresh map, so the map written here is never null and a
    // violation always reads back with a non-null attribute map.
    Map<String, String> attributes = new HashMap<String, String>();

    for (String sAttibuteName : violation.getAttributeNames()) {
      attributes.put(sAttibuteName, violation.getAttribute(sAttibuteName));
    }

    writeStringStringMap(output, attributes);

    writeElementDescriptors(output, violation.getPathElements());

    output.write(_VIOLATION_END_MARKER);

  }


  private static void writeSAViolation(ByteArrayOutputStream output, IRuleViolation violation)
      throws IOException
  {

    output.write(_SA_VIOLATION_START_MARKER);

    writeString(output, violation.getRuleId());
    writeString(output, violation.getAnalyzerId());
    writeString(output, violation.getLanguageId());
    writeString(output, violation.getNamespace());
    writeString(output, violation.getMessage());

    writeLocation(output, violation.getResultLocation());

    Map<String, String> attributes = new HashMap<String, String>();

    for (String sAttibuteName : violation.getAttributeNames()) {
      attributes.put(sAttibuteName, violation.getAttribute(sAttibuteName));
    }

    writeStringStringMap(output, attributes);

    output.write(_VIOLATION_END_MARKER);

  }


  /**
   * Layout: flag byte, absolute path string, then four ints for start line, start offset, end line
   * and end offset.
   */
  private static void writeLocation(ByteArrayOutputStream output, IResultLocation location)
      throws IOException
  {

    File file = null;

    if (location != null) {

      ITestableInput input = location.getTestableInput();

      if (input instanceof IFileTestableInput) {
        file = ((IFileTestableInput) input).getFileLocation();
      }

    }

    // A null location, or one whose input is not file-backed, is stored as a single _NULL byte and
    // reads back as null.
    if (file == null) {
      writeByte(output, _NULL);
      return;
    }

    writeByte(output, _NONNULL);

    writeString(output, file.getAbsolutePath());

    // Reached only with a file, and then the location must supply a non-null source range.
    ISourceRange sourceRange = location.getSourceRange();

    writeInt(output, sourceRange.getStartLine());
    writeInt(output, sourceRange.getStartLineOffset());
    writeInt(output, sourceRange.getEndLine());
    writeInt(output, sourceRange.getEndLineOffset());

  }


  private static void writeString(ByteArrayOutputStream output, String sString)
      throws IOException
  {

    // Null and empty differ: null takes 1 byte, while "" takes 5 (flag plus a length of 0) and
    // reads back as "".
    if (sString == null) {
      writeByte(output, _NULL);
      return;
    }

    writeByte(output, _NONNULL);

    // The length written here is the encoded byte count, and the reader advances by that same
    // count after the text.
    byte[] aBytes = sString.getBytes(EncodingUtil.getNativeEncoding());
    writeInt(output, aBytes.length);
    output.write(aBytes);

  }


  /**
   * Layout: flag, entry count, then key and value strings per entry in HashMap iteration order;
   * order is not kept because the reader rebuilds a HashMap.
   */
  private static void writeStringStringMap(ByteArrayOutputStream output, Map<String, String> map)
      throws IOException
  {

    if (map == null) {
      writeByte(output, _NULL);
      return;
    }

    writeByte(output, _NONNULL);
    writeInt(output, map.size());

    for (Map.Entry<String, String> mapEntry : map.entrySet()) {
      writeString(output, mapEntry.getKey());
      writeString(output, mapEntry.getValue());
    }
  }


  /**
   * Layout: flag, count, then each element; writeElementDescriptor recurses back here for
   * children, so the tree is written depth first. An array of two whose second slot is null ends
   * with a lone _NULL byte for that slot.
   */
  private static void writeElementDescriptors(ByteArrayOutputStream output, IFlowAnalysisPathElement[] aDescriptors)
      throws IOException
  {

    if (aDescriptors == null) {
      writeByte(output, _NULL);
      return;
    }

    writeByte(output, _NONNULL);
    writeInt(output, aDescriptors.length);

    for (IFlowAnalysisPathElement descriptor : aDescriptors) {
      writeElementDescriptor(output, descriptor);
    }
  }


  /**
   * Layout: flag, count, then message and kind strings per annotation.
   */
  private static void writeAnnotations(ByteArrayOutputStream output, List<IPathElementAnnotation> annotations)
      throws IOException
  {

    if (annotations == null) {
      writeByte(output, _NULL);
      return;
    }

    writeByte(output, _NONNULL);
    writeInt(output, annotations.size());

    for (IPathElementAnnotation annotation : annotations) {
      writeString(output, annotation.getMessage());
      writeString(output, annotation.getKind());
    }
  }


  /**
   * The field order here is the order extractElementDescriptor reads, and getType must return
   * non-null for the identifier to be written.
   */
  private static void writeElementDescriptor(ByteArrayOutputStream output, IFlowAnalysisPathElement descriptor)
      throws IOException
  {

    if (descriptor == null) {
      writeByte(output, _NULL);
      return;
    }

    writeByte(output, _NONNULL);

    writeString(output, descriptor.getDescription());
    writeLocation(output, descriptor.getLocation());

    writeStringStringMap(output, descriptor.getAttributes());

    writeElementDescriptors(output, descriptor.getChildren());

    writeChar(output, descriptor.getKind());
    writeString(output, descriptor.getType().getIdentifier());

    writeBoolean(output, descriptor.isImportant());

    writeString(output, descriptor.getThrownTypes());
    writeString(output, descriptor.getThrowingMethod());

    writeAnnotations(output, descriptor.getAnnotations());
  }


  /**
   * One byte, 1 or 0.
   */
  private static void writeBoolean(ByteArrayOutputStream output, boolean value)
  {
    writeByte(output, (byte) (value ? 1 : 0));
  }


  /**
   * A char is exactly 16 bits, so it fits the two bytes with no loss, lower byte first.
   */
  private static void writeChar(ByteArrayOutputStream output, char value)
  {
    writeUnsignedShort(output, value);
  }


  /**
   * Little-endian: 0x12345678 is written as 78 56 34 12. The arithmetic shift keeps negative
   * values intact, so -1 becomes FF FF FF FF.
   */
  private static void writeInt(ByteArrayOutputStream output, int value)
  {
    writeUnsignedShort(output, value & 0xffff);
    writeUnsignedShort(output, value >> 16);
  }


  /**
   * The byte casts keep only bits 0 to 15 of the value, lower byte first.
   */
  private static void writeUnsignedShort(ByteArrayOutputStream output, int value)
  {
    writeByte(output, (byte) (value & 0xff));
    writeByte(output, (byte) (value >> 8));
  }


  private static void writeByte(ByteArrayOutputStream output, byte value)
  {
    output.write(value);
  }


  /**
   * Must be called at the same offset given to extractString; any flag byte other than _NULL is
   * taken to mean a stored string follows.
   */
  private static int storedStringSize(byte[] data, int offset)
  {
    // The size is read from the stored null flag and length, so the string is not encoded again.
    return data[offset] == _NULL ? 1 : extractInt(data, offset + 1) + 5;
  }


  /**
   * The text is decoded with the same native encoding the writer used, so both ends must share
   * that encoding for the text to round-trip.
   */
  private static String extractString(byte[] data, int offset)
  {

    byte isNull = data[offset];

    offset += 1;

    if (isNull == _NULL) {
      return null;
    }

    int length = extractInt(data, offset);

    offset += 4;

    return new String(extractBytes(data, offset, length), EncodingUtil.getNativeEncoding());

  }


  /**
   * bytesRead counts the flag, the 4-byte count and every element's size; each element starts
   * where the previous one ended. This method and extractElementDescriptor call each other for
   * children, so nesting depth is bounded by the call stack.
   */
  private static IFlowAnalysisPathElement[] extractElementDescriptors(byte[] data, int offset, MutableInteger bytesRead, Map<File, IFileTestableInput> inputsMap)
  {

    bytesRead.setValue(0);

    byte isNull = data[offset];

    bytesRead.increment();

    if (isNull == _NULL) {
      return null;
    }

    int length = extractInt(data, offset + bytesRead.getValue());

    IFlowAnalysisPathElement[] aElementDescriptors = new IFlowAnalysisPathElement[length];

    bytesRead.setValue(bytesRead.getValue() + 4);

    for (int i = 0; i < length; i++) {

      MutableInteger elementBytesRead = new MutableInteger(0);

      aElementDescriptors[i] = extractElementDescriptor(data, offset + bytesRead.getValue(), elementBytesRead, inputsMap);

      bytesRead.setValue(bytesRead.getValue() + elementBytesRead.getValue());

    }

    return aElementDescriptors;

  }


  /**
   * Reads the fields in writeElementDescriptor's order; the total in bytesRead lets the enclosing
   * array step to the next element.
   */
  private static IFlowAnalysisPathElement extractElementDescriptor(byte[] data, int offset, MutableInteger bytesRead, Map<File, IFileTestableInput> inputsMap)
  {

    bytesRead.setValue(0);

    byte isNull = data[offset];

    bytesRead.increment();

    if (isNull == _NULL) {
      return null;
    }

    String sDescription = extractString(data, offset + bytesRead.getValue());

    bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

    MutableInteger locationBytesRead = new MutableInteger(0);

    IResultLocation location = extractLocation(data, offset + bytesRead.getValue(), locationBytesRead, inputsMap);

    bytesRead.setValue(bytesRead.getValue() + locationBytesRead.getValue());

    MutableInteger attributesBytesRead = new MutableInteger(0);

    Map<String, String> attributes = extractStringStringMap(data, offset + bytesRead.getValue(), attributesBytesRead);

    bytesRead.setValue(bytesRead.getValue() + attributesBytesRead.getValue());

    MutableInteger childrenBytes = new MutableInteger(0);

    IFlowAnalysisPathElement[] aChildren = extractElementDescriptors(data, offset + bytesRead.getValue(), childrenBytes, inputsMap);

    bytesRead.setValue(bytesRead.getValue() + childrenBytes.getValue());

    // The kind occupies two bytes, the same as writeChar wrote.
    char kind = (char) extractUnsignedShort(data, offset + bytesRead.getValue());

    bytesRead.setValue(bytesRead.getValue() + 2);

    String sTypeIdentifier = extractString(data, offset + bytesRead.getValue());
    bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

    // Only the type's identifier is stored, so the type is rebuilt from that string alone.
    IFlowAnalysisPathElement.Type type = new FlowAnalysisPathElement.TypeImpl(sTypeIdentifier);

    // The stored flag byte is one byte long, hence the advance by 1.
    boolean bImportant = extractBoolean(data, offset + bytesRead.getValue());

    bytesRead.setValue(bytesRead.getValue() + 1);

    String sThrownTypes = extractString(data, offset + bytesRead.getValue());

    bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

    String sThrowingMethod = extractString(data, offset + bytesRead.getValue());

    bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

    MutableInteger annotationsBytesRead = new MutableInteger(0);

    List<IPathElementAnnotation> annotations = extractAnnotations(data, offset + bytesRead.getValue(), annotationsBytesRead);

    bytesRead.setValue(bytesRead.getValue() + annotationsBytesRead.getValue());

    IFlowAnalysisPathElement descriptor = new FlowAnalysisPathElement(
        sDescription,
        location,
        attributes,
        aChildren,
        kind,
        type,
        bImportant,
        sThrownTypes,
        sThrowingMethod,
        annotations);

    return descriptor;

  }


  /**
   * The map is presized with the stored count; if the data held a key twice, the later value would
   * replace the earlier one.
   */
  private static Map<String, String> extractStringStringMap(byte[] data, int offset, MutableInteger bytesRead)
  {

    bytesRead.setValue(0);

    byte isNull = data[offset];

    bytesRead.increment();

    if (isNull == _NULL) {
      return null;
    }

    int length = extractInt(data, offset + bytesRead.getValue());

    Map<String, String> map = new HashMap<String, String>(length);

    bytesRead.setValue(bytesRead.getValue() + 4);

    for (int i = 0; i < length; i++) {

      String sKey = extractString(data, offset + bytesRead.getValue());

      bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

      String sValue = extractString(data, offset + bytesRead.getValue());

      bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

      map.put(sKey, sValue);

    }

    return map;
  }


  /**
   * Mirrors writeAnnotations: a flag, a count, then a message and kind pair per annotation.
   */
  private static List<IPathElementAnnotation> extractAnnotations(byte[] data, int offset, MutableInteger bytesRead)
  {

    bytesRead.setValue(0);

    byte isNull = data[offset];

    bytesRead.increment();

    if (isNull == _NULL) {
      return null;
    }

    int length = extractInt(data, offset + bytesRead.getValue());

    List<IPathElementAnnotation> annotations = new ArrayList<IPathElementAnnotation>();

    bytesRead.setValue(bytesRead.getValue() + 4);

    for (int i = 0; i < length; i++) {

      String sMessage = extractString(data, offset + bytesRead.getValue());

      bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

      String sKind = extractString(data, offset + bytesRead.getValue());

      bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

      annotations.add(new PathElementAnnotation(sMessage, sKind));

    }

    return annotations;
  }


  /**
   * bytesRead covers the flag, the path string and 16 bytes for the four ints.
   */
  private static IResultLocation extractLocation(byte[] data, int offset, MutableInteger bytesRead, Map<File, IFileTestableInput> inputsMap)
  {

    bytesRead.setValue(0);

    byte isNull = data[offset];

    bytesRead.increment();

    if (isNull == _NULL) {
      return null;
    }

    String sFile = extractString(data, offset + bytesRead.getValue());

    bytesRead.setValue(bytesRead.getValue() + storedStringSize(data, offset + bytesRead.getValue()));

    int startLine = extractInt(data, offset + bytesRead.getValue());
    bytesRead.setValue(bytesRead.getValue() + 4);

    int startLineOffset = extractInt(data, offset + bytesRead.getValue());
    bytesRead.setValue(bytesRead.getValue() + 4);

    int endLine = extractInt(data, offset + bytesRead.getValue());
    bytesRead.setValue(bytesRead.getValue() + 4);

    int endLineOffset = extractInt(data, offset + bytesRead.getValue());
    bytesRead.setValue(bytesRead.getValue() + 4);

    // The path is looked up as new File(path), so the map's keys must be File objects equal to the
    // stored absolute path; an unmatched path gives a location with a null input but the source
    // range is still kept.
    return new ResultLocation(
      sFile == null ? null : inputsMap.get(new File(sFile)),
      new SourceRange(startLine, startLineOffset, endLine, endLineOffset));

  }


  /**
   * Masking stops sign extension: the byte 0xC8, which is -56 as a Java byte, becomes 200.
   */
  private static int makeUnsignedByte(byte b)
  {
    return b & 0xff;
  }


  /**
   * Expects at least two bytes, lower first: {0x2C, 0x01} gives 300.
   */
  private static int makeUnsignedShort(byte[] data)
  {
    return (makeUnsignedByte(data[1]) << 8) | (makeUnsignedByte(data[0]));
  }


  private static int extractUnsignedShort(byte[] data, int pos)
  {
    return makeUnsignedShort(extractBytes(data, pos, 2));
  }


  /**
   * Expects a 4-byte array; bytes 2 and 3 form the high half. For FF FF FF FF, 0xFFFF shifted left
   * 16 and combined with 0xFFFF gives -1, so negative ints round-trip.
   */
  private static int makeInt(byte[] data)
  {
    return (extractUnsignedShort(data, 2) << 16) | (makeUnsignedShort(data));
  }


  private static int extractInt(byte[] data, int pos)
  {
    return makeInt(extractBytes(data, pos, 4));
  }


  /**
   * Any nonzero byte counts as true.
   */
  private static boolean extractBoolean(byte[] data, int pos)
  {
    return makeUnsignedByte(data[pos]) != 0;
  }


  /**
   * Reading past the end of data throws ArrayIndexOutOfBoundsException, which retrieveViolation
   * catches and turns into a null result.
   */
  private static byte[] extractBytes(byte[] data, int pos, int len)
  {

    byte[] result = new byte[len];

    for (int i = 0; i < len; i++) {
      result[i] = data[pos + i];
    }

    return result;

  }

}
