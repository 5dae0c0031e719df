/*
 * Declares an empty class with no fields or methods.
 */
package com.ellelia.flowanalysis.common.precondition.argument.utils;

@SuppressWarnings("nls")
public class UArgumentType {
}
