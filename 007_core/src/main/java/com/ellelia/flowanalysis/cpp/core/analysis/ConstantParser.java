/*
 * Turns constants from the C/C++ front end into analysis values and control-flow elements. parse
 * looks up a handler in the _PARSERS table by the constant's kind and converts any non-fatal
 * failure into an unknown typed value. Aggregate constants go through parseStructureInit or
 * parseArrayInit, which define a temporary and append one definition per non-zero member or
 * element to the caller's graph. Each constant also gets a display name from
 * getConstantNameFromExpression, which parses the source expression in a throwaway scope and
 * prints it. That routine and the sizeof naming share the SIZEOF_NAME_PROCESSING property on the
 * parse context.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.SubCfg;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall.ComponentsBundle;
import com.ellelia.flowanalysis.common.cfg.element.UnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.FixedPointConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstant;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstantVariantAddress;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstantVariantAggregate;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstantVariantInitRepeat;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstantVariantPtrToMember;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInitVariantConstructor;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNodeVariantSizeofInfo;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgField;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgVariable;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_constant_repr_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_dynamic_init_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_address_base_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.flowanalysis.cpp.core.parser.UEdg;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.math.UMath;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser for the constant expressions.
 */
public final class ConstantParser {

  /**
   * Only static members exist, so no instance is ever created.
   */
  private ConstantParser() {
  }

  /**
   * The handler is chosen by using the constant's kind as an index into _PARSERS. A kind outside
   * the table raises an index exception, which the Throwable clause turns into an unknown value
   * like any other failure.
   */
  public static ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, IRWCfg subCfg)
    throws LanguageModelException {
    try {
      short constantKind = (short)constant.getKind();
      // The display name is computed for every constant before dispatch, even for kinds whose
      // handler ignores it. Computing it can itself parse the constant's expression into a
      // throwaway graph.
      String sConstNameFromExpr = getConstantNameFromExpression(ctx, constant.getExpr());
      return _PARSERS[constantKind].parse(ctx, constant, sConstNameFromExpr, subCfg);
    } catch (FatalILDataException e) {
      throw e;
    } catch (Throwable e) {
      return GraphProducer.createUnknownTypedValue(ctx, subCfg,
                                                   CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext()),
                                                   "Failed to parse constant", e);
    }
  }

  /**
   * Creates a temporary of the array type, with an ArrayInitValueProvider as its initial value,
   * and then lets parseArrayInitImpl fill the element values.
   */
  static ITyped parseArrayInit( ICfgBuildingContext ctx,
                                IModelGeneralType type,
                                IEdgConstant constant,
                                IRWCfg subCfg )
    throws LanguageModelException, GraphCreationException {
    Map<Integer, ISimpleExpression> valueMap = new HashMap<Integer, ISimpleExpression>();
    List<Integer> setIndexes = new ArrayList<Integer>();

    int[] aDimensions = type.getDimensions();
    // Only a one-dimensional array passes its length. For example, int[4] gives 4, while int[2][3]
    // gives -1.
    int dim = aDimensions.length == 1 ? aDimensions[0] : -1;
    // The provider is given the same map and index list that parseArrayInitImpl fills after the
    // temporary has been defined. It also gives the set that receives the accessed values.
    ArrayInitValueProvider valueProvider = new ArrayInitValueProvider( valueMap, setIndexes, false, dim, type.getComponentType() );
    TemporaryVariable result = UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), type, valueProvider, null, subCfg);
    return parseArrayInitImpl( ctx, constant, subCfg, result, valueMap, setIndexes, valueProvider.getAccessedValues() );
  }

  /**
   * Walks the aggregate's linked list of element constants and returns result, the array lvalue.
   * Each element is parsed into its own small graph, recorded in valueMap and setIndexes, and,
   * within the configured limit, defined through an element access and appended to subCfg. Any of
   * the three collections may be null, and then that record is skipped.
   */
  public static ITyped parseArrayInitImpl( ICfgBuildingContext ctx,
                                           IEdgConstant constant,
                                           IRWCfg subCfg,
                                           ILValue result,
                                           Map<Integer, ISimpleExpression> valueMap,
                                           List<Integer> setIndexes,
                                           Set<ISimpleExpression> accessedValues )
    throws LanguageModelException, GraphCreationException {
    IEdgConstantVariantAggregate aggregate = constant.getAggregate();
    // With no aggregate or no first element, the lvalue is returned with no definitions added.
    if (aggregate == null) {
      return result;
    }

    IEdgConstant currConstant = aggregate.getFirst_constant();
    if (currConstant == null) {
      return result;
    }

    // A repeated initializer is modelled as a single call to an artificial array initializer built
    // from the constructor. Any other shape of repeat makes the method return the lvalue
    // untouched.
    if (currConstant.getKind() == a_constant_repr_kind_tag.ck_init_repeat.swigValue()) {
      // repeated initializer: only a constructor call is handled
      IEdgConstantVariantInitRepeat initRepeat = currConstant.getInit_repeat();
      if (initRepeat == null) {
        return result;
      }

      IEdgConstant initConstant = initRepeat.getConstant();

      if (initConstant == null ||
          initConstant.getKind() != a_constant_repr_kind_tag.ck_dynamic_init.swigValue()) {
        return result;
      }

      IEdgDynamicInit elementDynamicInit = initConstant.getDynamic_init();
      if (elementDynamicInit == null ||
          elementDynamicInit.getKind() != a_dynamic_init_kind_tag.dik_constructor.swigValue()) {
        return result;
      }

      IEdgDynamicInitVariantConstructor constructor = elementDynamicInit.getConstructor();
      if (constructor == null) {
        return result;
      }

      ParseContext parseContext = ctx.getParseContext();
      IModelGeneralType exprType = CppGeneralTypeFactory.getType(constant.getType(), parseContext);
      ICppModelMethod method = CppMethodFactory.getMethod(constructor.getPtr(), parseContext);

      IModelMethod arrayInitializer = UArtificialMethodsFactory.getArrayInitializer(method, parseContext);

      Collection<ISimpleExpression> parameters = new ArrayList<ISimpleExpression>();
      // The array itself is passed as the first argument, ahead of the constructor's own
      // arguments.
      parameters.add(result);

      GraphProducer.addParameters(parameters, method, constructor.getArgs(), ctx, subCfg);

      TemporaryVariable returnedVariable = ctx.getBuilder().createTemporaryVariable(exprType);
      ComponentsBundle bundle = new ComponentsBundle(arrayInitializer, null, USimpleExpression.toArray(parameters),
                                                     returnedVariable);
      // The call's result is a new temporary of the constant's type, and that temporary, not the
      // array, is what this branch returns.
      MethodCall methodCall = ctx.getBuilder().createMethodCall(null, bundle, false);
      subCfg.append(methodCall);
      return returnedVariable;
    }

    int i = 0;
    // i counts list positions, not array indexes, so the limit applies to the number of elements
    // visited.
    int maxNumberOfArrayElementsInInitializer = FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInInitializer();
    // Starting at -1 makes the first positional element land at index 0. For example, {a, [5] = b,
    // c} gives indexes 0, 5 and 6, because a designator resets the index and later positional
    // elements continue from it.
    IntegerConstant index = IntegerConstant.get(CppLanguage.INT_TYPE, BigInteger.valueOf(-1));
    while (currConstant != null) {
      if (currConstant.getKind() == a_constant_repr_kind_tag.ck_designator.swigValue()) {
        index = IntegerConstant.get(CppLanguage.INT_TYPE, BigInteger.valueOf(currConstant.getDesignator().getArray_element()));
        // A designator constant only carries the index; the value is the next constant in the
        // list, which is parsed below.
        currConstant = currConstant.getNext();
      } else {
        index = IntegerConstant.get(CppLanguage.INT_TYPE, index.getValue().add(BigInteger.ONE));
      }

      ITyped value = null;

      // A fresh graph per element keeps the element's own elements apart until the limit check
      // decides whether they join subCfg.
      IRWCfg cfg = new RWCfg(ctx.getBuilder());
      if (i >= maxNumberOfArrayElementsInInitializer) {
        // elements beyond the limit are still parsed, without registering temporaries, but not added to the graph
        ctx.getParseContext().setProperty("SKIP_REGISTER_TEMPORARIES", Boolean.TRUE);
        value = parse( ctx, currConstant, cfg );
        ctx.getParseContext().removeProperty("SKIP_REGISTER_TEMPORARIES");
      } else {
        value = parse( ctx, currConstant, cfg );
      }

      // The value and index are recorded even past the limit and even for zero values, so the
      // provider still sees every element that was initialized.
      if (valueMap != null && value != null) {
        valueMap.put(index.getNumber().intValue(), value);
      }

      if (setIndexes != null) {
        setIndexes.add(index.getNumber().intValue());
      }

      // retrieve all accessed values form value and cfg
      if (accessedValues != null) {
        // Temporaries are left out, so only real variables and other values read by the
        // initializer are reported.
        for (IControlFlowElement element : cfg) {
          for (ISimpleExpression expr : element.getAccessedValues()) {
            if (!(expr instanceof TemporaryVariable)) {
              accessedValues.add(expr);
            }
          }
        }
        if (value != null) {
          for (ISimpleExpression expr : value.getValues()) {
            if (!(expr instanceof TemporaryVariable)) {
              accessedValues.add(expr);
            }
          }
        }
      }

      // A zero value gets no explicit element definition. It is still present in valueMap.
      if (i < maxNumberOfArrayElementsInInitializer && !UConstant.isZero(value)) {
        ArrayElementAccess element = GraphProducer.createArrayElementAccess(ctx, result, index, cfg);
        GraphProducer.createDefinition( ctx, element, value, false, false, null, cfg );
      }

      // Past the limit the element's graph is dropped, so its elements never reach subCfg.
      if (i < maxNumberOfArrayElementsInInitializer) {
        subCfg.append(cfg);
      }

      i++;
      // This advances past the value constant; after a designator the list has moved two steps in
      // this iteration.
      currConstant = currConstant.getNext();
    }
    return result;
  }

  /**
   * Defines a default-valued temporary of the structure type, then assigns each non-zero member
   * constant to its field, matched by designator name or by declaration position. Aggregate
   * entries marked as base-class initializers are skipped.
   */
  static ITyped parseStructureInit( ICfgBuildingContext ctx,
                                    IModelGeneralType type,
                                    IEdgConstant constant,
                                    IRWCfg subCfg )
    throws LanguageModelException {
    // Field positions are resolved against the unreferenced front-end type, not against the model
    // type.
    IEdgType originalType = UEdg.unref(constant.getType());

    ILValue lValue = UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(), type, DefaultValueProvider.INSTANCE,
                                                                   null, subCfg);

    IEdgConstantVariantAggregate aggregate = constant.getAggregate();

    IEdgConstant currConstant = aggregate.getFirst_constant();

    IModelType simpleType = type.getSimpleType();

    // Starts at -1 so the first positional member maps to original index 0.
    int index = -1;
    while (currConstant != null) {
      // if aggregate of constant represent base class initializer
      // lets skip it
      if (currConstant.getKind() == a_constant_repr_kind_tag.ck_aggregate.swigValue() &&
          currConstant.isBaseClassConstant()) {
        currConstant = currConstant.getNext();
        continue;
      }
      IModelField modelField = null;

      // A designator fixes the field by name. Later positional members continue from its index, so
      // {.b = 1, 2} with b at index 1 puts 2 at index 2. If the name is not found, the index is
      // kept and the value is parsed but not assigned.
      if (currConstant.getKind() == a_constant_repr_kind_tag.ck_designator.swigValue()) {
        IEdgField field = currConstant.getDesignator().getField();
        String sFieldName = field != null ? field.getName() : "";
        modelField = UModelField.findField(sFieldName != null ? sFieldName : "", simpleType);
        if (modelField != null)
          index = CppGeneralTypeFactory.getOriginalIndexByField(originalType, modelField, ctx.getParseContext());
        currConstant = currConstant.getNext();
      } else {
        // A positional member takes the next original index, and the field there may be null, in
        // which case nothing is assigned.
        index++;
        modelField = CppGeneralTypeFactory.getFieldByOriginalIndex(originalType, index, ctx.getParseContext());
      }

      // Unlike the array path, the member's elements go straight into subCfg, whether or not a
      // field was found.
      ITyped value = parse(ctx, currConstant, subCfg);
      currConstant = currConstant.getNext();

      // Zero values are not written, since the temporary already starts from the default value
      // provider.
      if (modelField != null && !UConstant.isZero(value)) {
        GraphProducer.createDefinition( ctx, FieldAccess.getInstanceFieldAccess( modelField, lValue ), value, false, false,
                                        null, subCfg );
      }
    }

    return lValue;
  }

  /**
   * One handler per constant kind. sConstNameFromExpr is the display name computed by the outer
   * parse, or null.
   */
  private interface IConstantParser {

    public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
      throws LanguageModelException, GraphCreationException;
  }

  /**
   * Indexed by the kind's numeric value, with one slot per kind below ck_last.
   */
  private static final IConstantParser[] _PARSERS = new IConstantParser[a_constant_repr_kind_tag.ck_last.swigValue()];

  static {
    // Every slot first gets the unsupported-kind handler; the assignments that follow must come
    // after it to override it for the handled kinds.
    UArrays.setValueToAll(_PARSERS, new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException {
        return GraphProducer.createUnknownTypedValue(ctx, subCfg,
                                                     CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext()),
                                                     "Constant kind '" +
                                                       a_constant_repr_kind_tag.swigToEnum(constant.getKind()) +
                                                       "' is not supported yet.");
      }
    });

    // Reads the textual value, either decimal or with a 0x prefix as hex. It returns a boolean
    // constant for bool-shaped types and an integer constant in all other cases.
    _PARSERS[a_constant_repr_kind_tag.ck_integer.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        String sRep = constant.getStrRepresentation();
        if (sRep == null) {
          throw new LanguageModelException("Null constant representation");
        }
        int radix = 10;
        // For example, "0x1F" becomes "1F" with radix 16, giving 31. Any other text, including a
        // leading minus, is read as decimal.
        if (sRep.startsWith("0x")) {
          sRep = sRep.substring(2);
          radix = 16;
        }
        BigInteger value = new BigInteger(sRep, radix);

        IEdgExprNode expr = constant.getExpr();
        // A zero value whose expression is a variable reference is returned as that variable,
        // wrapped by the context, instead of as a literal.
        if (value.intValue() == 0 && expr != null &&
            expr.getKind() == an_expr_node_kind_tag.enk_variable.swigValue()) {
          IEdgVariable edgVariable = expr.getVariable();
          INamedVariable namedVariable = ctx.getVariable(edgVariable);
          return ctx.wrap(namedVariable);
        }

        IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());
        // Types are compared by binary structure, so any type laid out like bool yields true for
        // every non-zero value and false for zero.
        if (GraphProducer.compareTypesByBinaryStructure(type, CppLanguage.BOOL_TYPE)) {
          return BooleanConstant.get(CppLanguage.BOOL_TYPE, !UMath.isZero(value), constant.getName(), sConstNameFromExpr);
        }

        // The MISRA C essential type and the MISRA C++ underlying type are attached next to the
        // plain type.
        IModelGeneralType mcEssentialType = CppGeneralTypeFactory.getType(constant.getMISRACEssentialType(),
                                                                          ctx.getParseContext());
        IModelGeneralType mcppUnderlyingType = CppGeneralTypeFactory.getType(constant.getMISRACppUnderlyingType(),
                                                                             ctx.getParseContext());
        return IntegerConstant.get(type, mcEssentialType, mcppUnderlyingType, value, constant.getName(), sConstNameFromExpr);
      }
    };

    // The last character of the text is dropped before decimal parsing, so "1.5k" gives 1.5.
    _PARSERS[a_constant_repr_kind_tag.ck_fixed_point.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        String originalString = constant.getStrRepresentation();
        if (originalString == null) {
          throw new LanguageModelException("Null constant representation");
        }
        BigDecimal value = new BigDecimal(originalString.substring(0, originalString.length() - 1));
        IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());
        return new FixedPointConstant( type, value );
      }
    };

    // Strips one pair of enclosing parentheses and one trailing suffix letter (F, L, W or Q, in
    // either case), then reads the rest as a BigDecimal. For example, "(2.5f)" gives 2.5.
    _PARSERS[a_constant_repr_kind_tag.ck_float.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException {
        IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());
        String sRepresentation = constant.getStrRepresentation();
        if (sRepresentation.charAt(0) == '(') {
          sRepresentation = sRepresentation.substring(1, sRepresentation.length() - 1);
        }
        int lastIndex = sRepresentation.length() - 1;
        char lastCharUpper = Character.toUpperCase(sRepresentation.charAt(lastIndex));
        if (lastCharUpper == 'F' || lastCharUpper == 'L' || lastCharUpper == 'W' || lastCharUpper == 'Q') {
          sRepresentation = sRepresentation.substring(0, lastIndex);
        }
        // Both texts raise a LanguageModelException, which the outer parse turns into an unknown
        // value of the constant's type.
        if ("+Infinity".equals(sRepresentation) || "NaN".equals(sRepresentation)) {
          throw new LanguageModelException("PR63837: Infinity and NaN constants aren't supported yet.");
        }
        BigDecimal value = new BigDecimal(sRepresentation);
        return DecimalConstant.get(type, value, constant.getName(), sConstNameFromExpr);
      }
    };

    // Builds a string constant typed by the array's element type. Text starting with L or U is
    // rebuilt from backslash-separated numeric parts and ends with an added '\0'. Other strings
    // use the front end's decoded value, with null becoming empty.
    _PARSERS[a_constant_repr_kind_tag.ck_string.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());
        StringBuffer sbRepresentation;
        String sRepresentation = constant.getStrRepresentation();
        // substring(2, length - 1) removes the prefix letter, the opening quote and the last
        // character.
        if (sRepresentation.charAt(0) == 'L' || sRepresentation.charAt(0) == 'U') {
          sbRepresentation = new StringBuffer(sRepresentation.substring(2, sRepresentation.length() - 1));

          // decode the backslash-separated byte values
          try {
            // Splitting on a backslash leaves whatever precedes the first backslash as element 0,
            // which is why the byte array is one shorter than the split result.
            String[] byteArray = sbRepresentation.toString().trim().split("\\\\");
            byte[] bytes = new byte[byteArray.length - 1];
            // Prefixing "0" lets Byte.decode read a part with digits as octal, or a part starting
            // with x as hex.
            for (int i = 0; i < bytes.length; i++)
              bytes[i] = Byte.decode("0" + byteArray[i + 1]).byteValue();

            sbRepresentation = new StringBuffer(new String(bytes, "ASCII"));
          } catch (FatalILDataException e) {
            throw e;
          } catch (Throwable e) {
            // On any non-fatal decoding failure, only a warning is logged and the stripped text is
            // kept as is.
            Logger.INSTANCE.warn("Unsupported encoding bytes.");

          }
          sbRepresentation.append('\0');
        } else {
          String sValue = constant.getString().getValue();
          sbRepresentation = sValue != null ? new StringBuffer(sValue) : new StringBuffer();
        }
        // Both branches take the length from the front end's string record, not from the built
        // text.
        return StringConstant.get(type.getElementType(), sbRepresentation.toString(),
                                  (int)constant.getString().getLength());
      }
    };

    // Resolves what the address refers to. Constant, temporary and variable bases build a value
    // that is then wrapped in an address-of expression. Routine, typeid and unsupported bases
    // return directly.
    _PARSERS[a_constant_repr_kind_tag.ck_address.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        IEdgConstantVariantAddress address = constant.getAddress();
        if (address == null) {
          throw new LanguageModelException("Address is null");
        }
        ITyped result = null;
        int kind = address.getKind();
        // Constant and temporary bases are parsed recursively as constants.
        if (kind == an_address_base_kind_tag.abk_constant.swigValue() ||
            kind == an_address_base_kind_tag.abk_temporary.swigValue()) {
          result = ConstantParser.parse(ctx, address.getConstant(), subCfg);
        } else if (kind == an_address_base_kind_tag.abk_variable.swigValue()) {
          // When the address comes with an expression, that expression is parsed instead of the
          // bare variable.
          if (constant.getExpr() != null) {
            return ExpressionParser.parse(ctx, constant.getExpr(), subCfg);
          }
          result = ctx.getVariable(address.getVariable());
        } else if (kind == an_address_base_kind_tag.abk_routine.swigValue()) {
          return UMemberPointer.getFunctionPointer(address.getRoutine(), ctx);
        } else if (kind == an_address_base_kind_tag.abk_typeid.swigValue()) {
          IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());
          // typeid addresses have no modelled value, so an unknown value of the constant's type is
          // used.
          return (ITyped)UnknownValueProvider.getInstance().getValue(type);
        } else {
          return GraphProducer.createUnknownTypedValue(ctx, subCfg,
                                                       CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext()),
                                                       "Address constant of type '" +
                                                         an_address_base_kind_tag.swigToEnum(kind) +
                                                         "' is not supported yet.");
        }
        // An array base whose type converts to the constant's type is returned as is, with no
        // address-of applied.
        if (result != null && result.getType().isArray() &&
            GraphProducer.convertibleType(result.getType(),
                                          CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext()))) {
          return result;
        }
        // Every other base becomes a temporary holding the address of result.
        return UCfgBuilder.createTemporaryVariableDefinition(ctx.getBuilder(),
                                                             CppGeneralTypeFactory.getType(constant.getType(),
                                                                                           ctx.getParseContext()),
                                                             new UnaryOperatorExpression(UnaryOperator.ADDRESS, result),
                                                             null, subCfg);
      }
    };

    // Builds member-pointer values from the element type of the constant's type. A missing routine
    // or field gives the zero value of that type.
    _PARSERS[a_constant_repr_kind_tag.ck_ptr_to_member.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        IEdgConstantVariantPtrToMember ptrToMember = constant.getPtr_to_member();
        if (ptrToMember == null) {
          throw new LanguageModelException("Not a pointer to member");
        }
        IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());

        if (ptrToMember.getIs_function_ptr()) {
          IEdgRoutine routine = ptrToMember.getRoutine();
          if (routine == null) {
            return UConstant.getZero(type);
          }

          IModelGeneralType elementType = type.getElementType();
          if (elementType == null) {
            throw new LanguageModelException("Cannot get element type of the ck_ptr_to_member");
          }
          // The element type's simple type is cast to AbstractCppModelType, so any other model
          // type fails here and falls back to an unknown value in the outer parse.
          return UMemberPointer.getPointerToMethod(ctx, routine, (AbstractCppModelType)elementType.getSimpleType());
        }

        IEdgField field = ptrToMember.getField();
        if (field == null) {
          return UConstant.getZero(type);
        }

        IModelGeneralType elementType = type.getElementType();
        if (elementType == null) {
          throw new LanguageModelException("Cannot get element type of the ck_ptr_to_member");
        }
        return UMemberPointer.getPointerToField(field, (AbstractCppModelType)elementType.getSimpleType(), ctx);
      }
    };

    // Structures (simple types) and arrays are the only aggregate targets; any other type gets an
    // unknown value.
    _PARSERS[a_constant_repr_kind_tag.ck_aggregate.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        IModelGeneralType type = CppGeneralTypeFactory.getType(constant.getType(), ctx.getParseContext());
        if (type.isSimple()) {
          return parseStructureInit(ctx, type, constant, subCfg);
        } else if (type.isArray()) {
          return parseArrayInit(ctx, type, constant, subCfg);
        }
        return GraphProducer.createUnknownTypedValue(ctx, subCfg, type,
                                                     "Aggregate constant is not supported for type: " + type.getName());
      }
    };

    // The whole dynamic initializer is handed to DynamicInitParser, with no target variable or
    // type given.
    _PARSERS[a_constant_repr_kind_tag.ck_dynamic_init.swigValue()] = new IConstantParser() {

      public ITyped parse(ICfgBuildingContext ctx, IEdgConstant constant, String sConstNameFromExpr, IRWCfg subCfg)
        throws LanguageModelException, GraphCreationException {
        return DynamicInitParser.parse(ctx, null, null, constant.getDynamic_init(), subCfg, null);
      }
    };
  }

  /**
   * Set to TRUE while a sizeof operand is being named, so that naming does not report used values
   * or methods to the builder.
   */
  private static final String _CTX_SIZEOF_NAME_PROCESSING_PROPERTY = "SIZEOF_NAME_PROCESSING";

  /**
   * Returns constant name from its expression
   */
  public static String getConstantNameFromExpression(ICfgBuildingContext ctx, IEdgExprNode expr) {
    // With no expression, no name is built.
    if (expr == null) {
      return null;
    }

    // sizeof is named from its operand. The previous flag value, possibly null, is put back
    // afterwards, so nested sizeof operands keep the flag set until the outermost one ends.
    if (expr.getKind() == an_expr_node_kind_tag.enk_sizeof.swigValue()) {
      Boolean bCurrentSizeofNameProcessing = (Boolean)ctx.getParseContext()
        .getProperty(_CTX_SIZEOF_NAME_PROCESSING_PROPERTY);
      ctx.getParseContext().setProperty(_CTX_SIZEOF_NAME_PROCESSING_PROPERTY, Boolean.TRUE);
      try {
        return getSizeofNameFromExpression(ctx, expr);
      } finally {
        ctx.getParseContext().setProperty(_CTX_SIZEOF_NAME_PROCESSING_PROPERTY, bCurrentSizeofNameProcessing);
      }
    }

    // The expression is parsed only to print it, so it goes into a separate SubCfg that never
    // joins the caller's graph.
    IRWCfg tmpCfg = new SubCfg();

    // The builder's discard flag is saved here and restored in finally, after the scope block is
    // left.
    boolean bCurrentCfgToBeDiscarded = ctx.getBuilder().isCfeToBeDiscarded();

    try {
      ctx.getBuilder().setCfeToBeDiscarded(true);
      // A scope block is opened so the temporaries created while parsing are closed off by
      // leaveScopeBlock below.
      ctx.getBuilder().enterScopeBlock(null);

      ITyped expression = ExpressionParser.parse(ctx, expr, tmpCfg);
      PathValueDumper pathValueDumper = new ConstantNamePathValueDumper(true, true);
      TempVarDefinitionsCollector result = new TempVarDefinitionsCollector();

      Iterator iterator = tmpCfg.iterator();
      while (iterator.hasNext()) {
        IControlFlowElement element = (IControlFlowElement)iterator.next();
        // Values read while building the name are still reported to the builder, unless sizeof
        // naming is in progress.
        for (ISimpleExpression e : element.getAccessedValues()) {
          processAdditionalUsedValues(e, ctx);
        }
        // Definitions, including method calls, are collected so the dumper can print temporaries
        // through the expressions that defined them.
        if (element instanceof IDefinition) {
          if (element instanceof IMethodCall) {
            processUsedMethod(((IMethodCall)element).getTargetMethod(), ctx);
          }
          result.addDefinition((IDefinition)element);
        } else if (element instanceof UnprocessedCodeElement) {
          return null;
        }
      }
      processAdditionalUsedValues(expression, ctx);
      // The collector must be attached before dump, or temporaries could not be expanded into
      // their defining expressions.
      pathValueDumper.getTemporaryVariablesDumper().setTempVarDefinitions(result);
      return pathValueDumper.dump(expression);
    } finally {
      try {
        // An error while leaving the scope is only logged, so the discard flag is still restored.
        ctx.getBuilder().leaveScopeBlock(tmpCfg, null);
      } catch (InternalGraphCreationException ie) {
        Logger.INSTANCE.error(ie);
      }
      ctx.getBuilder().setCfeToBeDiscarded(bCurrentCfgToBeDiscarded);
    }
  }

  /**
   * Reports e as used to the builder, except during sizeof naming.
   */
  private static void processAdditionalUsedValues(ISimpleExpression e, ICfgBuildingContext ctx) {
    if (Boolean.TRUE.equals(ctx.getParseContext().getProperty(_CTX_SIZEOF_NAME_PROCESSING_PROPERTY))) {
      return;
    }
    ctx.getBuilder().processAdditionalUsedValues(e);
  }

  /**
   * Reports m as used by the next element, except during sizeof naming.
   */
  private static void processUsedMethod(IModelMethod m, ICfgBuildingContext ctx) {
    if (Boolean.TRUE.equals(ctx.getParseContext().getProperty(_CTX_SIZEOF_NAME_PROCESSING_PROPERTY))) {
      return;
    }
    ctx.getBuilder().addUsedMethodInNextElement(m);
  }

  /**
   * Only sizeof applied to an expression is named, as "sizeof(" + operand name + ")"; for example,
   * an operand named x gives "sizeof(x)". sizeof of a type, or missing sizeof info, gives null.
   */
  private static String getSizeofNameFromExpression(ICfgBuildingContext ctx, IEdgExprNode expr) {
    IEdgExprNodeVariantSizeofInfo sizeof = expr.getSizeof_info();
    return sizeof != null && !sizeof.getIs_type() ? UFormat.format("sizeof({0})",
                                                                   new Object[] {getConstantNameFromExpression(ctx, sizeof.getExpr())}) :
           null;
  }
}
