/*
 * Round-trips values through BaseJsonWriter and BaseJsonReader. The Writer subclass wraps a body
 * of process calls between start and end on a StringWriter, and the Reader subclass exposes the
 * reader's string constructor. The test writes one value of each kind, checks which names the
 * writer leaves out, and reads every name back, missing ones included.
 */
package com.ellelia.flowanalysis.common.util.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

/**
 * The JSON base writer and reader that the CFG and model stores are built on: what the writer
 * leaves out must read back as the same value.
 */
class JsonReadWriteTest {

  private static final class Writer extends BaseJsonWriter {
    /**
     * start comes before the body and end after it; the result is whatever they wrote into the
     * StringWriter.
     */
    String write(Runnable body) {
      StringWriter out = new StringWriter();
      start(out);
      body.run();
      end();
      return out.toString();
    }
  }

  private static final class Reader extends BaseJsonReader {
    Reader(String sJson) {
      super(sJson);
    }
  }

  @Test
  void writtenValuesReadBackIncludingOmittedDefaults() {
    Writer writer = new Writer();
    String json = writer.write(() -> {
      writer.processString("main", "name");
      writer.processString(null, "nothing");
      writer.processInt(0, "zero");
      writer.processInt(-3, "negative");
      writer.processLong(1L << 40, "long");
      writer.processBoolean(false, "no");
      writer.processBoolean(true, "yes");
      writer.processIntArray(new int[] {0, 4, 0}, "ints");
      writer.processIntCollection(Arrays.asList(0, 7), "intSet");
      writer.processStringArray(new String[] {"a", null, "b"}, "strings");
      writer.processStringCollection(new LinkedHashSet<>(Arrays.asList("y", "x")), "set");
      writer.processBigDecimal(new BigDecimal("0.00"), "decimalZero");
      writer.processBigDecimal(new BigDecimal("-1.25"), "decimal");
      writer.processBigInteger(new BigInteger("123456789012345678901234567890"), "big");
    });

    // Null strings, int zero, false and a zero BigDecimal must not appear in the text at all, yet
    // still read back as their values below.
    assertFalse(json.contains("nothing") || json.contains("zero") || json.contains("\"no\"")
        || json.contains("decimalZero"), json);

    Reader reader = new Reader(json);
    assertEquals("main", reader.readString("name"));
    assertNull(reader.readString("nothing"));
    assertEquals(0, reader.readInt("zero"));
    assertEquals(-3, reader.readInt("negative"));
    assertEquals(1L << 40, reader.readLong("long"));
    assertFalse(reader.readBoolean("no"));
    assertTrue(reader.readBoolean("yes"));
    // Zeros are dropped only as whole field values; the 0 entries inside arrays and sets must
    // survive.
    assertArrayEquals(new int[] {0, 4, 0}, reader.readIntArray("ints"), "zeros inside arrays are kept");
    assertEquals(Arrays.asList(0, 7), Arrays.asList(reader.readIntSet("intSet").toArray()), "zero ids in sets are kept");
    // The null element of {"a", null, "b"} does not come back, so three written entries read as
    // two.
    assertArrayEquals(new String[] {"a", "b"}, reader.readStringArray("strings"));
    // The LinkedHashSet was written as y, x, and reading keeps that order.
    assertEquals(Arrays.asList("y", "x"), Arrays.asList(reader.readStringSet("set").toArray()));
    // compareTo is used because "0.00" and BigDecimal.ZERO differ in scale, so equals would fail
    // for the same value.
    assertEquals(0, BigDecimal.ZERO.compareTo(reader.readBigDecimal("decimalZero")));
    assertEquals(new BigDecimal("-1.25"), reader.readBigDecimal("decimal"));
    assertEquals(new BigInteger("123456789012345678901234567890"), reader.readBigInteger("big"));
    // A name never written reads as an empty int array, not null.
    assertEquals(0, reader.readIntArray("missing").length);
  }
}
