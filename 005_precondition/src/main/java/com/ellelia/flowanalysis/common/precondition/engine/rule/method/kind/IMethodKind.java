package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind;

public interface IMethodKind {

  /**
   * if this is set, method represents special method not defined by user
   * representing file scope initializer
   */
  String FILE_SCOPE_INITIALIZER = "fileInit";

  /**
   * If this is set, method is private, can be accessed only in method parent
   * class.
   */
  String PRIVATE = "private";

  /**
   * If this is set, method is protected, can be accessed in method parent class
   * and classes derived from method parent in child packages.
   */
  String PROTECTED = "protected";

  /**
   * If this is set, method is public.
   */
  String PUBLIC = "public";

  /**
   * If this is set, method has default access, which depends on language and
   * can mean package access, module in OSGi or assembly in C# .
   */
  String DEFAULT_ACCESS = "defaultAccess";
  
  /**
   * If this is set, method is lambda.
   */
  String LAMBDA = "lambda";

  /**
   * If this is set, method is static.
   */
  String STATIC = "static";

  /**
   * If this is set, method is class destructor.
   */
  String DTOR = "dtor";

  /**
   * If this is set, method is class constructor.
   */
  String CTOR = "ctor";

  /**
   * If this is set, parent type of method is abstract.
   */
  String ABSTRACT_TYPE = "abstractType";

  /**
   * If this is set, parent class of method is anonymous.
   */
  String ANONYMOUS_TYPE = "anonType";

  /**
   * If this is set, parent class of method is final, if method is virtual
   * method it cannot be overwritten in subclasses.
   */
  String FINAL = "final";

  /**
   * Order decides nothing in the result, since getMethodKinds returns a set; a kind left out here
   * is never reported, even if it has a matcher.
   */
  String[] MODEL_METHOD_KINDS = {
      FILE_SCOPE_INITIALIZER,
      PRIVATE,
      PROTECTED,
      PUBLIC,
      DEFAULT_ACCESS,
      LAMBDA,
      CTOR,
      DTOR,
      ABSTRACT_TYPE,
      ANONYMOUS_TYPE,
      STATIC,
      FINAL,
  };
}
