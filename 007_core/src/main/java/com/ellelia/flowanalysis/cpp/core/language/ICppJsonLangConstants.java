/*
 * Three shared string constants; the last is a colon-ended prefix.
 */
package com.ellelia.flowanalysis.cpp.core.language;

public interface ICppJsonLangConstants {
    String VOID = "VOID";
    String NULLPTR_T = "NULLPTR_T";
    String PRIMITIVE_PREFIX = "PRIMITIVE:";
}
