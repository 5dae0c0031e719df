/*
 * Callback contract for parser events: each method receives the ParseContext of the file being
 * parsed plus the wrapped routine, the model-unit IL header, or the error text.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

public interface IParserListener{

    void parseMethodDefinition(ParseContext context, EdgWrappers.IEdgRoutine edgRoutine);

    void parseModelUnitStarted(ParseContext context, EdgWrappers.IEdgIlHeader modelUnit);

    void parseModelUnitScopeStarted(ParseContext context, EdgWrappers.IEdgIlHeader modelUnit);

    void parseModelUnitScopeFinished(ParseContext context, EdgWrappers.IEdgIlHeader modelUnit);

    void parseModelUnitFinished(ParseContext context, EdgWrappers.IEdgIlHeader modelUnit);

    void parseErrors(ParseContext context, String errorMessage);

}
