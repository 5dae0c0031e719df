/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. The callers only pass build data around and call none of its members.
 */
package com.ellelia.xtest.cpp.api.build;

/**
 * Build data (compiler command line and settings) of a source file.
 */
public interface IBuildData {
}
