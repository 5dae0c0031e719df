/*
 * Static helpers over the wrapped compiler type model: unref strips typeref layers to reach the
 * underlying type, and getRoutineType uses it to require that a routine's type resolves to a
 * routine kind.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

public class UEdg {

	public static final String NOT_SUPPORTED = "' is not supported yet.";
	
	private UEdg() {
	}

	public static EdgWrappers.IEdgTypeVariantRoutine getRoutineType(EdgWrappers.IEdgRoutine routine) {
		EdgWrappers.IEdgType type = unref(routine.getType());
		if (type == null)
			throw new AssertionError("Type of routine is null");
		if(type.getKind() != EdgWrappers.a_type_kind_tag.tk_routine.swigValue()){
			throw new AssertionError("Wrong type of routine: '"
					+ EdgWrappers.a_type_kind_tag.swigToEnum(type.getKind())
					+ "' instead of '" + EdgWrappers.a_type_kind_tag.tk_routine + '\'');
		}
		return type.getRoutine();
	}

	public static EdgWrappers.IEdgType unref(EdgWrappers.IEdgType type_) {
		// Follows typeref links until a non-typeref kind is found; a missing typeref payload or a
		// null type ends the walk with null.
		for (EdgWrappers.IEdgType type = type_; type != null;) {
			if (type.getKind() != EdgWrappers.a_type_kind_tag.tk_typeref.swigValue())
				return type;
			EdgWrappers.IEdgTypeVariantTyperef typeref = type.getTyperef();
			type = typeref != null ? typeref.getType() : null;
		}
		return null;
	}

}
