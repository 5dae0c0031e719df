package com.ellelia.flowanalysis.common.language.util;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;

/**
 * This is Java related implementation of the {@link IModelMethod} attributes
 *
 */
public class UJavaModelMethod {

  private static final String SEPARATOR = "."; //$NON-NLS-1$
  private static final String PARAM_SEPARATOR = ", "; //$NON-NLS-1$
  private static final String LEFT_PARENTHESIS = "("; //$NON-NLS-1$
  private static final String RIGHT_PARENTHESIS = ")"; //$NON-NLS-1$
  private static final String CONSTRUCTOR_SIGNATURE = "<ctor>"; //$NON-NLS-1$
  private static final String TYPE_PARAM_BOUND_SEPARATOR = ":"; //$NON-NLS-1$

  /**
   * Calculates method identifier composed of class name, method name and
   * method parameters (if they exist).
   *
   * @param modelMethod method model for which identifier should be calculated
   * @param bIncludeTypParamInfo flag indicating if type parameter bounds should
   *                     be considered in the method identifier calculation
   * @return calculated method identifier
   */
  public static String calculateIdentifier(IModelMethod modelMethod, boolean bIncludeTypParamInfo) {
    StringBuilder sbIdentifier = new StringBuilder(""); //$NON-NLS-1$

    // Constructors get a "<ctor>" marker in front of the declaring type identifier, keeping them
    // apart from methods of the same name.
    if (modelMethod.isConstructor()) {
      sbIdentifier.append(CONSTRUCTOR_SIGNATURE);
    }
    sbIdentifier.append(modelMethod.getDeclaringType().getIdentifier());

    sbIdentifier.append(SEPARATOR);

    sbIdentifier.append(modelMethod.getName());

    IModelGeneralType[] aParamTypes = modelMethod.getParameterGeneralTypes();

    // With no parameters, or a null parameter array, no parentheses are added, so "A.m" is
    // produced rather than "A.m()".
    if ((aParamTypes != null) && (aParamTypes.length > 0)) {
      sbIdentifier.append(LEFT_PARENTHESIS);

      for (int i = 0; i < aParamTypes.length; i++) {
        sbIdentifier.append(aParamTypes[i].getName());
        // The parameter type name is looked up as a method type parameter; a non-null result means
        // the parameter is generic.
        IModelTypeParameter typeParameter = modelMethod.getTypeParameter(aParamTypes[i].getName());

        if (bIncludeTypParamInfo && (typeParameter != null)) {
          IModelGeneralType[] aBounds = typeParameter.getBounds();

          // Bounds follow a colon, e.g. parameter T bounded by Number gives "T:Number"; several
          // bounds are joined with ", ".
          if (aBounds.length > 0) {
            sbIdentifier.append(TYPE_PARAM_BOUND_SEPARATOR);
          }

          for (int j = 0; j < aBounds.length; j ++) {
            sbIdentifier.append(aBounds[j].getName());

            // Bounds and parameters use the same ", " separator, so "T:A, B" cannot be told apart
            // from bound A followed by parameter B.
            if (j != aBounds.length - 1) {
              sbIdentifier.append(PARAM_SEPARATOR);
            }
          }
        }

        if (i != (aParamTypes.length - 1)) {
          sbIdentifier.append(PARAM_SEPARATOR);
        }
      }
      sbIdentifier.append(RIGHT_PARENTHESIS);
    }

    return sbIdentifier.toString();
  }
}
