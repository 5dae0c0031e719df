/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are declared.
 */
package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;

/**
 * A C/C++ header file in the scope of a test run, reached through the source files including it.
 */
public interface IHeaderFileScope extends IFileTestableInput {
}
