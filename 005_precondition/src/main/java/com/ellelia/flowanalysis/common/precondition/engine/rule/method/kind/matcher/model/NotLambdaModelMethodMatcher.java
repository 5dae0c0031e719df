/*
 * Classifies model methods by flags of the method or of its declaring type, and never matches a
 * lambda or a method without a declaring type. The public match runs these fixed checks first,
 * then two hooks: one on the method and one on the declaring type. Both hooks return true by
 * default, so each constant below overrides just one hook and the other stays permissive. The
 * hooks are joined with a short-circuit and, so the type hook runs only if the method hook passed.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;

public abstract class NotLambdaModelMethodMatcher implements IMethodKindMatcher {
	
	/**
	 * This overloads match with a declaring-type parameter and is separate from the interface
	 * method, so constants that override it change only the type-based check.
	 */
	protected boolean match(IModelType declaringType) {
		return true;
	}
	
	protected boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
		return true;
	}
	
	@Override
	public boolean match(IModelMethod method) {
		// Lambdas are rejected first, whatever flags their declaring type carries.
		if(LAMBDA_MATCHER.match(method)) return false;
		
		IModelType declaringType = method.getDeclaringType();
		// Without a declaring type no constant here can match, not even those that read only the
		// method's own flags.
		if(declaringType == null) return false;
		return matchNotNullDeclaringTypeModelMethod(method) && match(declaringType);
	}
	
	public static final IMethodKindMatcher ABSTRACT_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		protected boolean match(IModelType declaringType) {
			// This reads the abstract flag of the declaring type, not of the method, so a concrete
			// method of an abstract type matches.
			return UFlags.isAbstract(declaringType.getFlags());
		}
	};
	
	public static final IMethodKindMatcher ANONYMOUS_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		protected boolean match(IModelType declaringType) {
			// An empty type name counts as anonymous even when the anonymous flag is not set.
			return UFlags.isAnonymous(declaringType.getFlags()) || declaringType.getName().isEmpty();
		}
	};
	
	public static final IMethodKindMatcher PRIVATE_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isPrivate(method.getFlags());
		}
	};
	
	public static final IMethodKindMatcher PROTECTED_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isProtected(method.getFlags());
		}
	};
	
	public static final IMethodKindMatcher PUBLIC_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isPublic(method.getFlags());
		}
	};
	
	public static final IMethodKindMatcher DEFAULT_ACCESS_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			// Matches only when none of the private, protected or public flags is set on the
			// method.
			return !UFlags.isPrivate(method.getFlags()) && !UFlags.isProtected(method.getFlags()) && !UFlags.isPublic(method.getFlags());
		}
	};
  
	public static final IMethodKindMatcher CTOR_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isConstructor(method.getFlags());
		}
	};
	
	public static final IMethodKindMatcher DTOR_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isDestructor(method.getFlags());
		}
	};
	
	public static final IMethodKindMatcher STATIC_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isStatic(method.getFlags());
		}
	};
	
	public static final IMethodKindMatcher FINAL_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
		
		@Override
		public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod method) {
			return UFlags.isFinal(method.getFlags());
		}
	};
}
