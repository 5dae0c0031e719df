/*
 * Declares read-only accessor interfaces over a parsed C or C++ program, a mutable source-position
 * record, and a set of int-coded constant classes. A caller starts from an IEdgIlHeader and
 * follows getters from scopes into variables, types, routines, statements, expressions and
 * constants. Every sequence is a chain: an owner getter returns the first element and getNext, or
 * a differently named next getter, returns the one after it. Kind codes arrive as raw byte or int
 * values, and each tag class maps an int to its named constant with swigToEnum and back with
 * swigValue. The tag constants get their numbers during class initialization, in declaration
 * order.
 */
package com.ellelia.flowanalysis.cpp.core.parser;

import java.io.File;

/**
 * Members of an interface are implicitly public and static, so every nested interface and class
 * here is used from outside as EdgWrappers.Name, with no instance of EdgWrappers.
 */
public interface EdgWrappers {
    /**
     * Top-level handle for one parsed input. Walks start at getPrimary_scope and descend through
     * scopes. getNumberOfMethods and getMethodNumber give indexed access to routines, separate
     * from the getNext chains reached through scopes and classes.
     */
    interface IEdgIlHeader {
        /**
         * Root for a downward walk. Inner scopes point back outward through IEdgScope.getParent,
         * so a walk can go either way.
         */
        IEdgScope getPrimary_scope();

        IEdgRoutine getMain_routine();
        
        /**
         * Language-mode queries. getStdVersion returns a plain int, and no tag class in this file
         * names its values, so callers compare the raw number.
         */
        boolean isCplusPlus();

        int getStdVersion();

        /**
         * Upper bound for the indexed loop over getMethodNumber. A caller counts an int index
         * against it instead of following IEdgRoutine.getNext.
         */
        int getNumberOfMethods();
        
        /**
         * Indexed counterpart of getNumberOfMethods, returning one routine per index.
         */
        IEdgRoutine getMethodNumber(int i);
    }

    /**
     * One function or method. It exposes byte codes, many yes/no facts, three name strings,
     * positions, its type, and links to scopes, templates and the next routine in a chain.
     * Routines are reached from IEdgClassTypeSupplement.getRoutines,
     * IEdgScopeVariantRoutine.getPtr, expression nodes, constants and the header's indexed list.
     */
    interface IEdgRoutine {

        /**
         * These four getters return raw byte codes, not tag objects, so callers compare numbers or
         * pass them to a tag class's swigToEnum. A Java byte holds -128 to 127, so a code above
         * 127 would come back negative and fail every lookup.
         */
        byte getAccess();

        byte getName_linkage();

        /**
         * The special-function code is separate from the copy and move booleans further down.
         * a_special_function_kind_tag, for instance, numbers sfk_constructor 1 and sfk_destructor
         * 2.
         */
        byte getSpecial_kind();

        byte getSurrounding_name_linkage_state();

        /**
         * Each boolean from here to getIs_maybe_unused reports one property of the routine on its
         * own. None of them takes an argument or changes state, so they can be read in any order.
         */
        boolean getIs_prototype_instantiation();

        boolean getIs_virtual();

        boolean getIs_template_function();

        boolean getIs_inline();

        boolean getPure_virtual();

        boolean getCompiler_generated();

        boolean getIs_class_member();

        boolean getIs_defined();

        boolean getIs_implicit_declaration();

        boolean getIs_lambda();

        boolean getIs_noreturn();

        /**
         * Named differently from the surrounding underscore-style flags but read the same way, as
         * a plain boolean on the routine.
         */
        boolean getIs_thirdPartyMethodToInclude();

        /**
         * The copy and move constructor and assignment-operator flags let a caller classify
         * special members without decoding getSpecial_kind.
         */
        boolean getIsCopyConstructor();

        boolean getIsMoveConstructor();

        boolean getIsCopyAssignmentOperator();

        boolean getIsMoveAssignmentOperator();

        boolean getIsTrivial();

        boolean getIs_noexcept();

        boolean getIs_main();

        boolean getIs_constexpr();

        boolean getIs_maybe_unused();

        /**
         * Three string forms are exposed: getName, getMangled_name and getDisplayName. Code that
         * keys a map by one form must keep using that form, because the interface does not say how
         * they relate.
         */
        String getName();

        String getMangled_name();

        /**
         * getParent_scope leads outward to the enclosing scope. getAssoc_scope is a separate scope
         * link, and from such a scope IEdgScope.getRoutine leads back to an
         * IEdgScopeVariantRoutine whose getPtr returns a routine.
         */
        IEdgScope getParent_scope();

        /**
         * getDecl_position gives a single point. getDecl_pos_info gives two ranges, identifier and
         * declarator, each with start and end positions.
         */
        IEdgSourcePosition getDecl_position();

        IEdgDeclPositionSupplement getDecl_pos_info();

        IEdgScope getAssoc_scope();

        /**
         * Chains routines. From the head returned by IEdgClassTypeSupplement.getRoutines, a caller
         * repeats getNext to visit a class's other routines.
         */
        IEdgRoutine getNext();

        /**
         * The routine's type. Its return type and parameter list are reached through getRoutine(),
         * then getReturn_type() or getExtra_info().getParam_type_list().
         */
        IEdgType getType();

        /**
         * Head of a template-argument chain, continued by IEdgTemplateArg.getNext, with getKind on
         * each argument.
         */
        IEdgTemplateArg getTemplate_arg_list();

        String getDisplayName();

        /**
         * Returns another routine object linked to this one. The link runs only in this direction
         * through this interface.
         */
        IEdgRoutine getLambdaCall();

        /**
         * The routine's template. IEdgTemplate.getRoutine leads back to a routine, and
         * getDefinition_template leads to a further template.
         */
        IEdgTemplate getAssoc_template();
    }

    /**
     * A scope node. It carries a raw kind code, heads of variable lists, links to the block, type,
     * namespace or routine it belongs to, an object-lifetime tree, its parent, and two further
     * chains for static initializers and file-scope definitions.
     */
    interface IEdgScope {

        /**
         * Raw byte code. a_scope_kind_tag numbers its 19 constants 0 to 18 with no alias, so any
         * code in that range maps directly to a constant through swigToEnum.
         */
        byte getKind();

        /**
         * Two separate heads of IEdgVariable chains, each walked with IEdgVariable.getNext. A
         * caller wanting both sets of variables must walk both heads.
         */
        IEdgVariable getNonstatic_variables();

        IEdgVariable getVariables();

        /**
         * Four links to what the scope belongs to: getAssoc_block, getAssoc_type,
         * getAssoc_namespace and getRoutine. A caller picks the link that fits the scope's kind
         * code.
         */
        IEdgStatement getAssoc_block();

        IEdgType getAssoc_type();

        IEdgNamespace getAssoc_namespace();

        IEdgScopeVariantRoutine getRoutine();

        /**
         * Root of an IEdgObjectLifetime tree, walked with getChild_lifetime and getNext.
         */
        IEdgObjectLifetime getLifetime();

        /**
         * Leads one level outward. Repeating it climbs the scope nesting.
         */
        IEdgScope getParent();

        /**
         * Head of a chain of local static initializers, continued by
         * IEdgLocalStaticVariableInit.getNext.
         */
        IEdgLocalStaticVariableInit getLocal_static_variable_inits();

        /**
         * Head of an IEdgSourceSequenceEntry chain. Each entry wraps an IEdgTaggedPointer whose
         * int kind tells which of its getters applies.
         */
        IEdgSourceSequenceEntry getFileScopeVariableDefinitions();

    }

    /**
     * Pairs a variable with its initializer and an int init code, and is chained to the next pair
     * with getNext.
     */
    interface IEdgLocalStaticVariableInit {

        IEdgLocalStaticVariableInit getNext();

        IEdgVariable getVariable();

        /**
         * An int here, while IEdgVariable.getInit_kind returns a byte. Values compared across the
         * two must be widened to the same type first.
         */
        int getInit_kind();

        IEdgInitializer getInitializer();

    }

    /**
     * One link of a source-ordered chain, holding a tagged entity and the next link.
     */
    interface IEdgSourceSequenceEntry {

        IEdgTaggedPointer getEntity();

        IEdgSourceSequenceEntry getNext();

    }

    /**
     * Routine-specific view of a scope. It gives the routine itself, the this-parameter variable,
     * the head of the parameter-variable chain walked with IEdgVariable.getNext, and the
     * constructor-initializer chain.
     */
    interface IEdgScopeVariantRoutine {

        IEdgVariable getThis_param_variable();

        IEdgRoutine getPtr();

        IEdgVariable getParameters();

        /**
         * Head of a chain continued by IEdgConstructorInit.getNext. Each element names either a
         * field or a base class, chosen by its int kind.
         */
        IEdgConstructorInit getConstructor_inits();
    }

    /**
     * A namespace node with its names, a few flags and an outward scope link. It is reached from
     * IEdgScope.getAssoc_namespace.
     */
    interface IEdgNamespace {
        boolean getIs_namespace_alias();

        boolean getIs_class_member();

        boolean getUnnamed_entity_given_fabricated_name();

        String getName();

        String getMangled_name();

        /**
         * Points outward the same way IEdgScope.getParent does, so namespace nesting can be
         * climbed from here.
         */
        IEdgScope getParent_scope();

    }

    /**
     * A type node. It holds a raw kind code, size, names, a chain of based types, and one getter
     * per shape of type (typeref, class, pointer, array, member pointer, routine, integer,
     * template parameter, float, fixed point).
     */
    interface IEdgType {

        /**
         * Raw byte code. Read through a_type_kind_tag, tk_enum shares code 2 with tk_integer, so
         * swigToEnum(2) returns tk_integer. IEdgTypeVariantInteger.getEnum_type is the flag this
         * interface offers to tell the two apart.
         */
        byte getKind();

        boolean getIncomplete();

        boolean getIs_class_member();

        String getName();

        String getMangled_name();

        IEdgScope getParent_scope();

        /**
         * Size as an int, reported directly by the node.
         */
        int getSize();

        /**
         * Head of a based-type chain continued by IEdgBasedTypeListMember.getNext, with an int
         * kind on each member.
         */
        IEdgBasedTypeListMember getBased_types();

        /**
         * An int code rather than a byte. a_float_kind_tag numbers fk_float16 0 through fk_last 14
         * with no alias.
         */
        int getFloat_kind();

        /**
         * Fixed-point detail, whose getPrecision returns a tag object directly rather than a raw
         * code.
         */
        IEdgFixedPointTypeDescr getFixed_point();
        
        /**
         * Per-shape getters. A caller picks the one that matches getKind. getTyperef().getType()
         * returns another IEdgType, so resolving a typeref to what it names can take several steps
         * when one typeref names another.
         */
        IEdgTypeVariantTyperef getTyperef();

        IEdgTypeVariantClassStructUnion getClass_struct_union();

        IEdgTypeVariantPointer getPointer();

        IEdgTypeVariantArray getArray();

        IEdgTypeVariantPtrToMember getPtr_to_member();

        IEdgTypeVariantRoutine getRoutine();

        IEdgTypeVariantInteger getInteger();

        /**
         * Entry to a three-step path: getTemplate_param().getExtra_info().getCoordinates() yields
         * depth and position.
         */
        IEdgTypeVariantTemplateParam getTemplate_param();
    }

    /**
     * First step of the template-parameter path; its only content is the supplement.
     */
    interface IEdgTypeVariantTemplateParam {
        IEdgTemplateParamTypeSupplement getExtra_info();
    }

    /**
     * Middle step of the template-parameter path; its only content is the coordinate pair.
     */
    interface IEdgTemplateParamTypeSupplement {

        IEdgTemplateParamCoordinate getCoordinates();
    }

    /**
     * Locates a template parameter by two numbers of different widths: depth is a long, position
     * an int.
     */
    interface IEdgTemplateParamCoordinate {
        long getDepth();

        int getPosition();
    }

    /**
     * Integer detail. A byte kind code plus separate flags for enum, bool and the wide character
     * types.
     */
    interface IEdgTypeVariantInteger {
        /**
         * Read through an_integer_kind_tag, codes 0 to 24 map to constants. ik_none shares 24 with
         * ik_last, so swigToEnum(24) returns ik_last.
         */
        byte getInt_kind();

        boolean getEnum_type();

        boolean getBool_type();

        boolean getWchar_t_type();

        boolean getChar16_t_type();

        boolean getChar32_t_type();
    }

    /**
     * Routine-type detail: the return type directly, and everything else through the supplement.
     */
    interface IEdgTypeVariantRoutine {

        /**
         * Leads to parameters, ellipsis, constness, qualifiers and the associated class type.
         */
        IEdgRoutineTypeSupplement getExtra_info();

        IEdgType getReturn_type();
    }

    /**
     * Extra facts about a routine type. Parameters come as a chain whose head is
     * getParam_type_list.
     */
    interface IEdgRoutineTypeSupplement {

        boolean getValue_returned_by_cctor();

        boolean getHas_ellipsis();

        boolean getIs_const();

        /**
         * Head of the parameter chain. Each further parameter is reached with
         * IEdgParamType.getNext, in list order.
         */
        IEdgParamType getParam_type_list();

        IEdgType getThis_class();

        /**
         * Qualifiers are reported as a single long, alongside the separate getIs_const flag.
         */
        long getQualifiers();

    }

    /**
     * One parameter of a routine type, with its name, two types, default-argument data, and a link
     * to the next parameter.
     */
    interface IEdgParamType {

        /**
         * Reports whether a default argument exists. getDefaultValue gives the expression node for
         * it.
         */
        boolean getHas_default_arg();

        IEdgParamType getNext();

        /**
         * Two types are reported separately, the declared one and getType, and they may be
         * different objects.
         */
        IEdgType getDeclared_type();

        IEdgType getType();

        String getName();

        IEdgExprNode getDefaultValue();

    }

    /**
     * Pointer-to-member detail: the member's type and the class it is a member of, both as
     * IEdgType.
     */
    interface IEdgTypeVariantPtrToMember {

        IEdgType getType();

        IEdgType getClass_of_which_a_member();

    }

    /**
     * Array detail. Three flags describe how the bound is set, next to a long element count and
     * the element type.
     */
    interface IEdgTypeVariantArray {

        boolean getIs_variable_size_array();

        boolean getIs_template_dependent_size_array();

        boolean getBound_is_zero();

        /**
         * The count is a long, so totals beyond int range fit. It is read next to the flags above,
         * which report bounds that are variable, template-dependent or zero.
         */
        long getNumber_of_elements();

        IEdgType getElement_type();
    }

    /**
     * One interface covers pointers, references and rvalue references. getIs_reference and
     * getIs_rvalue_reference tell them apart, and getType gives what they point or refer to.
     */
    interface IEdgTypeVariantPointer {

        boolean getIs_reference();

        boolean getIs_rvalue_reference();

        IEdgType getType();
    }

    /**
     * Class, struct or union detail. Fields come from getField_list, while routines, template
     * arguments and base classes come through getExtra_info.
     */
    interface IEdgTypeVariantClassStructUnion {

        boolean getIs_template_class();

        boolean getAny_pure_virtual_functions();

        boolean getIs_lambda_closure_class();

        IEdgClassTypeSupplement getExtra_info();

        /**
         * Head of the field chain, continued by IEdgField.getNext.
         */
        IEdgField getField_list();
    }

    /**
     * A named alias for another type. The referenced type and its qualifiers are reported
     * separately.
     */
    interface IEdgTypeVariantTyperef {

        long getQualifiers();

        IEdgType getType();

    }

    /**
     * Three chains for one class: routines via IEdgRoutine.getNext, template arguments via
     * IEdgTemplateArg.getNext, and base classes via IEdgBaseClass.getNext.
     */
    interface IEdgClassTypeSupplement {

        IEdgRoutine getRoutines();

        IEdgTemplateArg getTemplate_arg_list();

        IEdgBaseClass getBase_classes();
    }

    /**
     * Wraps one EdgPosition. Callers read the file, line and column fields straight from the
     * returned object.
     */
    interface IEdgSourcePosition {
        EdgPosition getPosition();
    }

    /**
     * A span given by two IEdgSourcePosition objects, each unwrapped with getPosition.
     */
    interface IEdgSourceRange {
        IEdgSourcePosition getStart();

        IEdgSourcePosition getEnd();
    }

    /**
     * An expression node. It has a raw kind code, a link to the next sibling node, its source
     * range and types, and one getter per shape of expression.
     */
    interface IEdgExprNode {

        /**
         * Raw byte code. Read through an_expr_node_kind_tag, enk_runtime_sizeof shares 13 with
         * enk_sizeof, so swigToEnum(13) returns enk_sizeof.
         */
        byte getKind();

        boolean getResult_is_not_used();

        /**
         * Chains sibling nodes. Operand lists from IEdgExprNodeVariantOperation.getOperands and
         * argument lists from IEdgDynamicInitVariantConstructor.getArgs continue past their first
         * node through this getter.
         */
        IEdgExprNode getNext();

        IEdgSourceRange getExpr_range();

        /**
         * Three types are reported per node: getType plus the two named after the MISRA C and
         * MISRA C++ rule sets. Each is a separate getter.
         */
        IEdgType getType();

       IEdgType getMISRACEssentialType();

        IEdgType getMISRACppUnderlyingType();

        /**
         * Per-shape getters. A caller picks the one that matches getKind; each returns a
         * supplement, variable, constant, routine or nested node.
         */
        IEdgConditionSupplement getCondition();

        IEdgConstant getConstant();

        IEdgVariable getVariable();

        IEdgStatement getStatement();

        IEdgNewDeleteSupplement getNew_delete();

        IEdgThrowSupplement getThrow_info();

        IEdgRoutine getRoutine();

        IEdgField getField();

        /**
         * Operation detail: operator code, flags and the first operand node.
         */
        IEdgExprNodeVariantOperation getOperation();

        IEdgExprNodeVariantInit getInit();

        IEdgExprNodeVariantSizeofInfo getSizeof_info();

        IEdgExprNodeVariantObjectLifeTime getObject_lifetime();

        /**
         * Lambda initialization is reported as an IEdgDynamicInit, the same type used for other
         * initializers.
         */
        IEdgDynamicInit getLambdaInit();

        /**
         * Each of these three returns one nested node that the current node wraps.
         */
        IEdgExprNode getTypeIdExpression();

        IEdgExprNode getGenericResultExpression();

        IEdgExprNode getConstEvalDeferredWrappedExpression();
    }

    /**
     * Pairs an object-lifetime record with the expression evaluated within it.
     */
    interface IEdgExprNodeVariantObjectLifeTime {

        IEdgObjectLifetime getPtr();

        IEdgExprNode getExpr();

    }

    /**
     * getIs_type tells whether the operand was a type. getExpr gives the operand expression node.
     */
    interface IEdgExprNodeVariantSizeofInfo {

        boolean getIs_type();

        IEdgExprNode getExpr();

    }

    /**
     * The init shape of an expression carries only a dynamic initializer.
     */
    interface IEdgExprNodeVariantInit {

        IEdgDynamicInit getDynamic_init();

    }

    /**
     * Throw detail: the initializer of the thrown object and its type.
     */
    interface IEdgThrowSupplement {

        IEdgDynamicInit getDynamic_init();

        IEdgType getType();

    }

    /**
     * One interface for both new and delete, told apart by getIs_new. getPlacement_new and
     * getArray_delete refine each case.
     */
    interface IEdgNewDeleteSupplement {

        boolean getIs_new();

        boolean getPlacement_new();

        boolean getArray_delete();

        IEdgType getType();

        /**
         * The allocation or deallocation routine, as an IEdgRoutine.
         */
        IEdgRoutine getRoutine();

        /**
         * Three separate expression nodes: argument, element count and size. Each is read on its
         * own.
         */
        IEdgExprNode getArg();

        IEdgDynamicInit getDynamic_init();

        IEdgExprNode getNumberOfElements();

        IEdgExprNode getSize();

    }

    /**
     * One node of a lifetime tree. getChild_lifetime gives the first child and getNext the next
     * sibling, so a depth-first walk follows the child first and then the siblings.
     */
    interface IEdgObjectLifetime {
        /**
         * Raw byte code. an_object_lifetime_kind_tag numbers olk_global_static 0 through
         * olk_try_block 5.
         */
        byte getKind();

        boolean getHas_block_after_label_child_lifetime();

        IEdgObjectLifetime getChild_lifetime();

        /**
         * Head of a destruction chain, continued by IEdgDynamicInit.getNext_in_destruction_list
         * rather than a getNext method.
         */
        IEdgDynamicInit getDestructions();

        IEdgObjectLifetime getNext();
    }

    /**
     * An initialization step with a byte kind, flags, and one getter per way of initializing:
     * constant, constructor, expression or destructor. It also links to lifetimes, a master entry
     * and the next destruction.
     */
    interface IEdgDynamicInit {

        IEdgVariable getVariable();

        IEdgVariable getLambdaDynamicInitVariable();

        /**
         * Raw byte code. a_dynamic_init_kind_tag numbers dik_none 0 through dik_last 9 with no
         * alias, so dik_constructor is 5.
         */
        byte getKind();

        boolean getIs_result_for_class_rvalue_question_mark();

        boolean getDestruction_is_for_partially_constructed_aggregate();

        boolean getIs_constructor_init();

        boolean getIs_freeing_of_storage_on_exception();

        boolean getHas_temporary_lifetime();

        boolean getInside_conditional_expression();

        IEdgConstant getConstant();

        /**
         * Constructor detail: the routine and the first argument node.
         */
        IEdgDynamicInitVariantConstructor getConstructor();

        IEdgExprNode getExpression();

        IEdgRoutine getDestructor();

        IEdgObjectLifetime getInit_expr_lifetime();

        /**
         * Returns another IEdgDynamicInit, so entries can refer to each other within the same
         * type.
         */
        IEdgDynamicInit getMaster_entry();

        IEdgObjectLifetime getLifetime();

        /**
         * Next element of the chain headed by IEdgObjectLifetime.getDestructions.
         */
        IEdgDynamicInit getNext_in_destruction_list();
    }

    /**
     * Constructor-call detail. getArgs returns only the first argument, and later arguments follow
     * through IEdgExprNode.getNext.
     */
    interface IEdgDynamicInitVariantConstructor {

        boolean getIs_copy_constructor_with_implied_source();

        IEdgExprNode getArgs();

        IEdgRoutine getPtr();

    }

    /**
     * Operator detail: a byte operator code, five flags and the operands.
     */
    interface IEdgExprNodeVariantOperation {

        /**
         * Raw byte code. an_expr_operator_kind_tag numbers eok_address_of 0 through eok_last 122,
         * all inside byte range, so no code from that class turns negative here.
         */
        byte getKind();

        boolean getCompiler_generated();

        boolean getIs_reference_cast();

        boolean getPointer_operand_is_second();

        boolean getReturns_lvalue_instead_of_usual_rvalue();

        boolean getIs_virtual_call();

        /**
         * First operand only. For a binary operator a caller takes this node and then its getNext
         * for the second operand.
         */
        IEdgExprNode getOperands();

    }

    /**
     * Condition detail: a scope, an initializer, the condition expression and an initialization
     * statement.
     */
    interface IEdgConditionSupplement {

        IEdgScope getScope();

        IEdgDynamicInit getDynamic_init();

        IEdgExprNode getExpr();

        IEdgStatement getInitialization();

    }

    /**
     * A statement node. It has a raw kind code, start and end positions, a link to the next
     * statement, direct supplements, and one getter per statement shape.
     */
    interface IEdgStatement {

        /**
         * Raw byte code. a_statement_kind_tag numbers stmk_expr 0 through stmk_last 30 with no
         * alias.
         */
        byte getKind();

        /**
         * The end and start positions come from separate getters and are unwrapped separately.
         */
        IEdgSourcePosition getEnd_position();

        IEdgSourcePosition getPosition();

        /**
         * Chains statements. The head comes from IEdgStatementVariantBlock.getStatements, and a
         * block's body is walked by repeating this getter.
         */
        IEdgStatement getNext();

        IEdgExprNode getExpr();

        /**
         * Supplements exposed directly on the statement, each returning its own detail type.
         */
        IEdgTrySupplement getTry_block();

        IEdgDynamicInit getDynamic_init();

        IEdgStatement getLoop_statement();

        IEdgDynamicInit getReturn_dynamic_init();

        IEdgVlaDimension getVla_dimension();

        /**
         * Per-shape getters. A caller picks the one that matches getKind.
         */
        IEdgStatementVariantDecl getDecl();

        IEdgStatementVariantBlock getBlock();

        IEdgStatementVariantIfStmt getIf_stmt();

        IEdgStatementVariantLabel getLabel();

        IEdgStatementVariantSwitchCase getSwitch_case();

        IEdgStatementVariantForLoop getFor_loop();

        IEdgStatementVariantRangeBasedForLoop getRangeBasedFor_loop();

        IEdgStatementVariantForEachLoop getForEach_loop();

        IEdgStatementVariantSwitchStmt getSwitch_stmt();

        IEdgStatementVariantVla getVla();

    }

    /**
     * Try detail: the handler chain, the guarded statement and its lifetime.
     */
    interface IEdgTrySupplement {

        /**
         * Head of the handler chain, continued by IEdgHandler.getNext.
         */
        IEdgHandler getHandlers();

        IEdgStatement getStatement();

        IEdgObjectLifetime getLifetime();

    }

    /**
     * One handler with its body, its parameter variable, the parameter's initializer and the next
     * handler.
     */
    interface IEdgHandler {

        IEdgHandler getNext();

        IEdgStatement getStatement();

        IEdgVariable getParameter();

        IEdgDynamicInit getDynamic_init();

    }

    /**
     * VLA detail: a typedef flag and the variable declared.
     */
    interface IEdgStatementVariantVla {

        boolean getIs_typedef_decl();

        IEdgVariable getVariable();

    }

    /**
     * Switch detail. Only the body statement is exposed here.
     */
    interface IEdgStatementVariantSwitchStmt {

        IEdgStatement getBody_statement();

    }

    /**
     * For-each shape: the detail object and the loop's statement.
     */
    interface IEdgStatementVariantForEachLoop {

        IEdgForEachLoop getExtra_info();

        IEdgStatement getStatement();

    }

    /**
     * Declares no methods, so a reference of this type carries no readable data through this
     * interface.
     */
    interface IEdgForEachLoop {}

    /**
     * Range-based for shape: the detail object and the loop's statement.
     */
    interface IEdgStatementVariantRangeBasedForLoop {

        IEdgRangeBasedForLoop getExtra_info();

        IEdgStatement getStatement();

    }

    /**
     * Range-based for detail. It gives an initializer statement, four variables, two scopes, and
     * two prebuilt call expressions.
     */
    interface IEdgRangeBasedForLoop {

        IEdgStatement getInitializer();

        IEdgVariable getIterator_variable();

        IEdgVariable getRange_variable();

        IEdgVariable getBegin_variable();

        IEdgVariable getEnd_variable();

        IEdgScope getRangeBasedFor_scope();

        IEdgScope getIterator_scope();

        /**
         * Two expression nodes held ready for the loop's comparison and increment steps.
         */
        IEdgExprNode getNeCall_expr();

        IEdgExprNode getIncrCall_expr();

    }

    /**
     * For-loop shape: the detail object and the loop's statement.
     */
    interface IEdgStatementVariantForLoop {

        IEdgForLoop getExtra_info();

        IEdgStatement getStatement();

    }

    /**
     * For-loop detail: the init scope, the init statement and the increment expression.
     */
    interface IEdgForLoop {

        IEdgScope getFor_init_scope();

        IEdgStatement getInitialization();

        IEdgExprNode getIncrement();

    }

    /**
     * Switch-case shape, which holds only the entry.
     */
    interface IEdgStatementVariantSwitchCase {

        IEdgSwitchCaseEntry getExtra_info();

    }

    /**
     * A case entry, whose value is an IEdgConstant.
     */
    interface IEdgSwitchCaseEntry {

        IEdgConstant getCase_value();

    }

    /**
     * Label shape, which holds only the label.
     */
    interface IEdgStatementVariantLabel {

        IEdgLabel getPtr();

    }

    /**
     * A label with a flag and the statement it marks.
     */
    interface IEdgLabel {

        boolean getSwitch_break_label();

        IEdgStatement getExec_stmt();

    }

    /**
     * If detail: a constexpr flag and two branch statements.
     */
    interface IEdgStatementVariantIfStmt {
        boolean isConstExpr();

        IEdgStatement getThen_statement();

        IEdgStatement getElse_statement();
    }

    /**
     * Block shape. getStatements heads the statement chain, and getExtra_info gives the block
     * detail.
     */
    interface IEdgStatementVariantBlock {
        IEdgStatement getStatements();

        IEdgBlock getExtra_info();
    }

    /**
     * Block detail: a flag and the block's scope.
     */
    interface IEdgBlock {
        boolean getImplicit_scope_not_allowed();

        IEdgScope getAssoc_scope();
    }

    /**
     * Declaration shape: the head of an entity list.
     */
    interface IEdgStatementVariantDecl {
        IEdgIlEntityListEntry getEntities();
    }

    /**
     * One link of an entity list. getEntity gives the tagged entity and getNext the next link.
     */
    interface IEdgIlEntityListEntry {
        IEdgTaggedPointer getEntity();
        IEdgIlEntityListEntry getNext();
    }

    /**
     * Holds one entity of several possible types. The int getKind tells a caller whether
     * getVariable or getStaticAssert applies.
     */
    interface IEdgTaggedPointer {
        int getKind();
        IEdgVariable getVariable();
        IEdgStaticAssert getStaticAssert();
    }

    /**
     * A variable. It has byte codes, flags, name, parent scope, positions, a next link, type,
     * initializer and structured-binding links.
     */
    interface IEdgVariable {

        /**
         * Two byte codes. a_storage_class_tag numbers sc_unspecified 0 through sc_last 7, and
         * an_init_kind_tag numbers initk_none 0 through initk_last 5.
         */
        byte getInit_kind();

        byte getStorage_class();

        boolean getIs_handler_param();

        boolean getHas_variably_modified_type();

        boolean getIs_class_member();

        boolean getIs_no_return();

        boolean getIs_volatile();

        boolean getIs_template_variable();

        boolean getIs_struct_binding();

        boolean getIs_struct_binding_container();

        String getName();

        IEdgScope getParent_scope();

        IEdgDeclPositionSupplement getDecl_pos_info();

        /**
         * Chains variables for the lists headed by IEdgScope.getVariables, getNonstatic_variables
         * and IEdgScopeVariantRoutine.getParameters.
         */
        IEdgVariable getNext();

        IEdgType getType();

        /**
         * The initializer, plus the source range it covers.
         */
        IEdgInitializer getInitializer();

        IEdgSourceRange getInitializer_range();

        /**
         * A binding variable links to its container. The container's getStructBindingEntities
         * heads an entity list walked with IEdgIlEntityListEntry.getNext.
         */
        IEdgVariable getStructBindingContainer();

        IEdgIlEntityListEntry getStructBindingEntities();
    }

    /**
     * VLA dimension: the expression for the size and its type.
     */
    interface IEdgVlaDimension {
        IEdgExprNode getDimension_expr();

        IEdgType getType();
    }

    /**
     * Holds only the asserted constant.
     */
    interface IEdgStaticAssert {

        IEdgConstant getConstant();

    }

    /**
     * An initializer, offered three ways: a constant, a dynamic initializer or a bound expression.
     */
    interface IEdgInitializer {

        IEdgConstant getConstant();

        IEdgDynamicInit getDynamic();

        IEdgExprNode getBoundExpr();

    }

    /**
     * A constant node. It has a raw kind code, a name and a string form, a next link, types, and
     * one getter per shape of constant.
     */
    interface IEdgConstant {

        /**
         * Raw byte code. a_constant_repr_kind_tag numbers ck_error 0 through ck_last 17 with no
         * alias, so ck_aggregate is 11.
         */
        byte getKind();

        boolean isBaseClassConstant();

        String getName();

        /**
         * Chains constants. An aggregate's members run from
         * IEdgConstantVariantAggregate.getFirst_constant along this getter.
         */
        IEdgConstant getNext();

        IEdgExprNode getExpr();

        IEdgType getType();

        IEdgType getMISRACEssentialType();

        IEdgType getMISRACppUnderlyingType();

        IEdgDynamicInit getDynamic_init();

        /**
         * Per-shape getters. A caller picks the one that matches getKind.
         */
        IEdgConstantVariantAggregate getAggregate();

        IEdgConstantVariantAddress getAddress();

        IEdgConstantVariantDesignator getDesignator();

        IEdgConstantVariantPtrToMember getPtr_to_member();

        IEdgConstantVariantString getString();

        IEdgConstantVariantInitRepeat getInit_repeat();

        /**
         * A ready-made text form of the constant, separate from getName.
         */
        String getStrRepresentation();
    }

    /**
     * Repeat initializer detail: the constant that is repeated.
     */
    interface IEdgConstantVariantInitRepeat {

        IEdgConstant getConstant();

    }

    /**
     * String constant. Its length is reported as a separate long, so callers should not assume it
     * equals getValue().length().
     */
    interface IEdgConstantVariantString {

        String getValue();

        long getLength();
    }

    /**
     * Pointer-to-member constant. getIs_function_ptr tells whether getRoutine or getField is the
     * member.
     */
    interface IEdgConstantVariantPtrToMember {

        boolean getIs_function_ptr();

        IEdgRoutine getRoutine();

        IEdgField getField();
    }

    /**
     * Designator: an element index as a long, or a field.
     */
    interface IEdgConstantVariantDesignator {

        long getArray_element();

        IEdgField getField();
    }

    /**
     * Address constant. Its int kind sits next to routine, variable and constant getters.
     * an_address_base_kind_tag lists abk_routine 0, abk_variable 1 and abk_constant 2 in that same
     * order.
     */
    interface IEdgConstantVariantAddress {

        int getKind();

        IEdgRoutine getRoutine();

        IEdgVariable getVariable();

        IEdgConstant getConstant();

    }

    /**
     * Aggregate: both ends of a member chain. The last one is given directly, with no walk along
     * getNext.
     */
    interface IEdgConstantVariantAggregate {
        IEdgConstant getFirst_constant();

        IEdgConstant getLast_constant();
    }

    /**
     * A class member field. It carries access code, flags, name, parent scope, type, offset, next
     * link, initializer and bit-field detail.
     */
    interface IEdgField {

        /**
         * Raw byte code. an_access_specifier_tag numbers as_public 0 through as_inaccessible 5.
         */
        byte getAccess();

        /**
         * Reported next to getOffset, telling whether an offset has been set for this field.
         */
        boolean getOffset_is_set();

        boolean isBitField();

        boolean isVolatile();

        boolean isMutable();

        String getName();

        IEdgScope getParent_scope();

        IEdgType getType();

        /**
         * Offset as a long. Bit-field position is reported separately through getBitSize and
         * getOffsetBitRemainder.
         */
        long getOffset();

        /**
         * Next field in the chain headed by IEdgTypeVariantClassStructUnion.getField_list.
         */
        IEdgField getNext();

        IEdgDynamicInit getInitializer();

        IEdgSourceRange getInitializer_range();

        /**
         * Bit size and bit remainder are bytes, so each holds -128 to 127.
         */
        byte getBitSize();

        byte getOffsetBitRemainder();

    }

    /**
     * One constructor initializer: what it initializes, how, its source range, and the next one.
     */
    interface IEdgConstructorInit {

        IEdgDynamicInit getInitializer();

        IEdgField getField();

        IEdgBaseClass getBase_class();

        IEdgSourceRange getCtor_init_range();

        /**
         * Int code. a_constructor_init_kind_tag numbers cik_virtual_base_class 0,
         * cik_direct_base_class 1, cik_field 2 and cik_delegation 3, matching the choice between
         * getField and getBase_class.
         */
        int getKind();

        IEdgConstructorInit getNext();

    }

    /**
     * One base class: a direct flag, its type, and the next base class in the chain.
     */
    interface IEdgBaseClass {

        boolean getDirect();

        IEdgBaseClass getNext();

        IEdgType getType();

    }

    /**
     * One based type: an int kind, the type, and the next member.
     */
    interface IEdgBasedTypeListMember {

        /**
         * Int code. a_based_type_kind_tag numbers btk_qualified 0 through
         * btk_no_noexcept_exception_spec 11 and has no closing sentinel constant.
         */
        int getKind();

        IEdgType getBased_type();

        IEdgBasedTypeListMember getNext();

    }

    /**
     * One template argument: an int kind, its type, and the next argument.
     */
    interface IEdgTemplateArg {

        IEdgTemplateArg getNext();

        /**
         * Int code. a_templ_arg_kind_tag numbers tak_type 0 through tak_start_of_pack_expansion 3.
         */
        int getKind();

        IEdgType getType();

    }

    /**
     * A template with its declaration positions, a definition template and a routine.
     */
    interface IEdgTemplate {

        IEdgDeclPositionSupplement getDecl_pos_info();

        IEdgTemplate getDefinition_template();

        IEdgRoutine getRoutine();

    }

    /**
     * Fixed-point detail. Three flags plus a precision that is returned as an
     * a_fixed_point_precision_tag object, not a raw code.
     */
    interface IEdgFixedPointTypeDescr {
        boolean getIs_fract_type();

        boolean getIs_unsigned();

        boolean getSaturating();

        /**
         * The only getter in these interfaces typed with a tag class, so callers compare it by
         * identity with fpp_short, fpp_default, fpp_long or fpp_last.
         */
        a_fixed_point_precision_tag getPrecision();
    }

    /**
     * Two declaration ranges, one for the identifier and one for the whole declarator.
     */
    interface IEdgDeclPositionSupplement {

        IEdgSourceRange getIdentifier_range();

        IEdgSourceRange getDeclarator_range();
    }

    /**
     * Mutable position record. It holds a current file, line and column plus an orig triple, and
     * hasOrigPosition reports whether the two differ.
     */
    class EdgPosition {

        public EdgPosition() {
            super();
        }

        /**
         * Public, non-final fields that any holder can write. A new object starts with null files
         * and zero numbers.
         */
        public File file = null;
        public int line = 0;
        public int column = 0;
        /**
         * The orig triple is compared with the current triple by hasOrigPosition.
         */
        public File origFile = null;
        public int origLine = 0;
        public int origColumn = 0;
        /**
         * One shared instance with default values, public and non-final. Any write to its fields,
         * or any reassignment of the reference, is seen by every user of NULL_POSITION.
         */
        public static EdgPosition NULL_POSITION = new EdgPosition();

        /**
         * Returns true when any of the three pairs differs. On NULL_POSITION both files are null
         * and all numbers are 0, so it returns false.
         */
        public boolean hasOrigPosition() {
            return (file!=origFile || line!=origLine || column!=origColumn);
        }

    }

    /**
     * Scope kinds as 19 singleton constants. The class is final with only private constructors, so
     * these are the only instances and == compares them. Values run 0 to 18 in declaration order,
     * with no alias.
     */
    final public static class a_scope_kind_tag {
        /**
         * First constant, value 0. Each later one gets the next number because the one-argument
         * constructor post-increments swigNext.
         */
        final public static a_scope_kind_tag sck_file = new a_scope_kind_tag("sck_file");
        final public static a_scope_kind_tag sck_func_prototype = new a_scope_kind_tag("sck_func_prototype");
        final public static a_scope_kind_tag sck_block = new a_scope_kind_tag("sck_block");
        final public static a_scope_kind_tag sck_namespace = new a_scope_kind_tag("sck_namespace");
        final public static a_scope_kind_tag sck_namespace_extension = new a_scope_kind_tag("sck_namespace_extension");
        final public static a_scope_kind_tag sck_namespace_reactivation = new a_scope_kind_tag("sck_namespace_reactivation");
        final public static a_scope_kind_tag sck_class_struct_union = new a_scope_kind_tag("sck_class_struct_union");
        final public static a_scope_kind_tag sck_class_reactivation = new a_scope_kind_tag("sck_class_reactivation");
        final public static a_scope_kind_tag sck_template_declaration = new a_scope_kind_tag("sck_template_declaration");
        final public static a_scope_kind_tag sck_template_instantiation = new a_scope_kind_tag("sck_template_instantiation");
        final public static a_scope_kind_tag sck_instantiation_context = new a_scope_kind_tag("sck_instantiation_context");
        final public static a_scope_kind_tag sck_module_decl_import = new a_scope_kind_tag("sck_module_decl_import");
        final public static a_scope_kind_tag sck_module_isolated = new a_scope_kind_tag("sck_module_isolated");
        final public static a_scope_kind_tag sck_pragma = new a_scope_kind_tag("sck_pragma");
        final public static a_scope_kind_tag sck_function_access = new a_scope_kind_tag("sck_function_access");
        final public static a_scope_kind_tag sck_condition = new a_scope_kind_tag("sck_condition");
        final public static a_scope_kind_tag sck_enum = new a_scope_kind_tag("sck_enum");
        final public static a_scope_kind_tag sck_function = new a_scope_kind_tag("sck_function");
        /**
         * Value 18, so swigToEnum(18) returns it through the direct index.
         */
        final public static a_scope_kind_tag sck_none = new a_scope_kind_tag("sck_none");

        /**
         * The int code of this constant, the value swigToEnum accepts to return it again.
         */
        final public int swigValue() { return swigValue; }

        /**
         * Returns the name text passed at construction, so printing sck_block shows "sck_block".
         */
        public String toString() { return swigName; }

        /**
         * Maps an int code back to its constant, first by direct index and then by a linear scan.
         * It throws IllegalArgumentException when no constant has the code.
         */
        public static a_scope_kind_tag swigToEnum(int swigValue) {
            // Fast path. The bounds tests run before the array access, so an out-of-range or
            // negative code skips it instead of raising ArrayIndexOutOfBoundsException. The value
            // check guards against an index that differs from the value after an alias.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            // Scans every entry and returns the first with a matching value, so among aliases the
            // earlier-declared constant wins.
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            // Class.toString is used in the message, giving text such as "No enum class
            // ...EdgWrappers$a_scope_kind_tag with value 19" for swigToEnum(19).
            throw new IllegalArgumentException("No enum " + a_scope_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Uses the current swigNext as this constant's value, then increments it, which gives
         * consecutive values in declaration order.
         */
        private a_scope_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        /**
         * Sets an explicit value and moves swigNext to the value after it, so later one-argument
         * constants continue from there.
         */
        private a_scope_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * Makes an alias. The new constant takes the given constant's value, and swigNext restarts
         * just after it. The given constant must be declared earlier, or its field would still be
         * null during initialization.
         */
        private a_scope_kind_tag(String swigName, a_scope_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Its initializer runs after the constants above, so it holds built objects, in
         * declaration order. swigToEnum searches only this array, so a constant missing from it
         * could never be returned.
         */
        private static final a_scope_kind_tag[] swigValues = { sck_file, sck_func_prototype, sck_block, sck_namespace, sck_namespace_extension, sck_namespace_reactivation, sck_class_struct_union, sck_class_reactivation, sck_template_declaration, sck_template_instantiation, sck_instantiation_context, sck_module_decl_import, sck_module_isolated, sck_pragma, sck_function_access, sck_condition, sck_enum, sck_function, sck_none };
        /**
         * Declared after the constants, so they are numbered while this field still holds its
         * default 0. Its "= 0" initializer runs only afterwards and resets it, which leaves it at
         * 0, not 19, once the class is initialized.
         */
        private static int swigNext = 0;
        /**
         * Set once per constant by one of the constructors and never changed afterwards.
         */
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Special-function kinds with two aliases. sfk_first_accessor equals sfk_property_get at 13,
     * and sfk_last_accessor equals sfk_event_raise at 17. So 26 constants carry the values 0 to
     * 23, and array index and value differ after each alias.
     */
    final public static class a_special_function_kind_tag {
        /**
         * Value 0. The constants continue consecutively up to sfk_property_get at 13.
         */
        final public static a_special_function_kind_tag sfk_none = new a_special_function_kind_tag("sfk_none");
        final public static a_special_function_kind_tag sfk_constructor = new a_special_function_kind_tag("sfk_constructor");
        final public static a_special_function_kind_tag sfk_destructor = new a_special_function_kind_tag("sfk_destructor");
        final public static a_special_function_kind_tag sfk_conversion = new a_special_function_kind_tag("sfk_conversion");
        final public static a_special_function_kind_tag sfk_udl_operator = new a_special_function_kind_tag("sfk_udl_operator");
        final public static a_special_function_kind_tag sfk_operator = new a_special_function_kind_tag("sfk_operator");
        final public static a_special_function_kind_tag sfk_lambda_entry_point = new a_special_function_kind_tag("sfk_lambda_entry_point");
        final public static a_special_function_kind_tag sfk_deduction_guide = new a_special_function_kind_tag("sfk_deduction_guide");
        final public static a_special_function_kind_tag sfk_static_constructor = new a_special_function_kind_tag("sfk_static_constructor");
        final public static a_special_function_kind_tag sfk_finalizer = new a_special_function_kind_tag("sfk_finalizer");
        final public static a_special_function_kind_tag sfk_idisposable_dispose = new a_special_function_kind_tag("sfk_idisposable_dispose");
        final public static a_special_function_kind_tag sfk_dispose_bool = new a_special_function_kind_tag("sfk_dispose_bool");
        final public static a_special_function_kind_tag sfk_object_finalize = new a_special_function_kind_tag("sfk_object_finalize");
        final public static a_special_function_kind_tag sfk_property_get = new a_special_function_kind_tag("sfk_property_get");
        /**
         * Alias with value 13, which resets swigNext to 14, so sfk_property_set gets 14 while
         * sitting at array index 15.
         */
        final public static a_special_function_kind_tag sfk_first_accessor = new a_special_function_kind_tag("sfk_first_accessor", sfk_property_get);
        final public static a_special_function_kind_tag sfk_property_set = new a_special_function_kind_tag("sfk_property_set");
        final public static a_special_function_kind_tag sfk_event_add = new a_special_function_kind_tag("sfk_event_add");
        final public static a_special_function_kind_tag sfk_event_remove = new a_special_function_kind_tag("sfk_event_remove");
        final public static a_special_function_kind_tag sfk_event_raise = new a_special_function_kind_tag("sfk_event_raise");
        /**
         * Alias with value 17, which resets swigNext to 18. sfk_gnu_sync_concrete_function gets 18
         * at index 20, and sfk_last ends at 23 at index 25.
         */
        final public static a_special_function_kind_tag sfk_last_accessor = new a_special_function_kind_tag("sfk_last_accessor", sfk_event_raise);
        final public static a_special_function_kind_tag sfk_gnu_sync_concrete_function = new a_special_function_kind_tag("sfk_gnu_sync_concrete_function");
        final public static a_special_function_kind_tag sfk_gnu_atomic_nongeneric_function = new a_special_function_kind_tag("sfk_gnu_atomic_nongeneric_function");
        final public static a_special_function_kind_tag sfk_gnu_atomic_generic_function = new a_special_function_kind_tag("sfk_gnu_atomic_generic_function");
        final public static a_special_function_kind_tag sfk_builtin_operator_new = new a_special_function_kind_tag("sfk_builtin_operator_new");
        final public static a_special_function_kind_tag sfk_builtin_operator_delete = new a_special_function_kind_tag("sfk_builtin_operator_delete");
        final public static a_special_function_kind_tag sfk_last = new a_special_function_kind_tag("sfk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * Example: swigToEnum(14) finds sfk_first_accessor (value 13) at index 14, fails the value
         * check and scans to sfk_property_set at index 15. swigToEnum(13) returns
         * sfk_property_get, never the alias.
         */
        public static a_special_function_kind_tag swigToEnum(int swigValue) {
            // For codes 0 to 13 index equals value and this path answers. From 14 on the entry at
            // that index holds a smaller value, so the scan runs instead.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            // First match wins. swigToEnum(17) reaches sfk_event_raise at index 18 before
            // sfk_last_accessor at index 19.
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            // swigToEnum(25) passes the bounds test because the array has 26 entries, but sfk_last
            // at index 25 holds 23, and no constant holds 25, so this line throws.
            throw new IllegalArgumentException("No enum " + a_special_function_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Post-increment numbering continues from wherever the last alias constructor left
         * swigNext.
         */
        private a_special_function_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_special_function_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * Alias constructor used twice in this class. Each use rewinds swigNext to just past the
         * shared value.
         */
        private a_special_function_kind_tag(String swigName, a_special_function_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Lists both aliases at their own indexes, 14 and 19. This is what shifts every later
         * index above its value.
         */
        private static final a_special_function_kind_tag[] swigValues = { sfk_none, sfk_constructor, sfk_destructor, sfk_conversion, sfk_udl_operator, sfk_operator, sfk_lambda_entry_point, sfk_deduction_guide, sfk_static_constructor, sfk_finalizer, sfk_idisposable_dispose, sfk_dispose_bool, sfk_object_finalize, sfk_property_get, sfk_first_accessor, sfk_property_set, sfk_event_add, sfk_event_remove, sfk_event_raise, sfk_last_accessor, sfk_gnu_sync_concrete_function, sfk_gnu_atomic_nongeneric_function, sfk_gnu_atomic_generic_function, sfk_builtin_operator_new, sfk_builtin_operator_delete, sfk_last };
        /**
         * Holds 0 after class initialization, because this initializer runs after all 26 constants
         * are built.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Name-linkage kinds. nlk_last_standard is an alias of nlk_external at 3, so eight constants
     * carry the values 0 to 6.
     */
    final public static class a_name_linkage_kind_tag {
        final public static a_name_linkage_kind_tag nlk_none = new a_name_linkage_kind_tag("nlk_none");
        final public static a_name_linkage_kind_tag nlk_internal = new a_name_linkage_kind_tag("nlk_internal");
        final public static a_name_linkage_kind_tag nlk_cplusplus_external = new a_name_linkage_kind_tag("nlk_cplusplus_external");
        final public static a_name_linkage_kind_tag nlk_external = new a_name_linkage_kind_tag("nlk_external");
        /**
         * Alias with value 3, which moves swigNext to 4. nlk_cpp_read_write_external therefore
         * gets 4 at array index 5.
         */
        final public static a_name_linkage_kind_tag nlk_last_standard = new a_name_linkage_kind_tag("nlk_last_standard", nlk_external);
        final public static a_name_linkage_kind_tag nlk_cpp_read_write_external = new a_name_linkage_kind_tag("nlk_cpp_read_write_external");
        final public static a_name_linkage_kind_tag nlk_builtin = new a_name_linkage_kind_tag("nlk_builtin");
        /**
         * Value 6 at index 7, reached only by the scan in swigToEnum.
         */
        final public static a_name_linkage_kind_tag nlk_last = new a_name_linkage_kind_tag("nlk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * swigToEnum(3) returns nlk_external through the direct index, so nlk_last_standard is
         * never returned. swigToEnum(4) finds the alias (value 3) at index 4 and scans to
         * nlk_cpp_read_write_external.
         */
        public static a_name_linkage_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            // Also serves swigToEnum(5) and (6), whose direct indexes hold values 4 and 5.
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            // swigToEnum(7) passes the bounds test for the eight-entry array, but nlk_last at
            // index 7 holds 6, so no match exists and this throws.
            throw new IllegalArgumentException("No enum " + a_name_linkage_kind_tag.class + " with value " + swigValue);
        }

        private a_name_linkage_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_name_linkage_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * Alias constructor. Its only use in this class is nlk_last_standard.
         */
        private a_name_linkage_kind_tag(String swigName, a_name_linkage_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Contains the alias at index 4, so indexes 5 to 7 sit one above their values.
         */
        private static final a_name_linkage_kind_tag[] swigValues = { nlk_none, nlk_internal, nlk_cplusplus_external, nlk_external, nlk_last_standard, nlk_cpp_read_write_external, nlk_builtin, nlk_last };
        /**
         * Read during construction while still at its default 0, then reset to 0 by this
         * initializer after all eight constants exist.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Statement kinds. 31 constants with no alias, valued 0 to 30, so the direct index of
     * swigToEnum answers every valid code.
     */
    final public static class a_statement_kind_tag {
        /**
         * Value 0. Later constants follow in order, for example stmk_block at 11 and stmk_decl at
         * 23.
         */
        final public static a_statement_kind_tag stmk_expr = new a_statement_kind_tag("stmk_expr");
        final public static a_statement_kind_tag stmk_if = new a_statement_kind_tag("stmk_if");
        final public static a_statement_kind_tag stmk_constexpr_if = new a_statement_kind_tag("stmk_constexpr_if");
        final public static a_statement_kind_tag stmk_if_consteval = new a_statement_kind_tag("stmk_if_consteval");
        final public static a_statement_kind_tag stmk_if_not_consteval = new a_statement_kind_tag("stmk_if_not_consteval");
        final public static a_statement_kind_tag stmk_while = new a_statement_kind_tag("stmk_while");
        final public static a_statement_kind_tag stmk_goto = new a_statement_kind_tag("stmk_goto");
        final public static a_statement_kind_tag stmk_label = new a_statement_kind_tag("stmk_label");
        final public static a_statement_kind_tag stmk_return = new a_statement_kind_tag("stmk_return");
        final public static a_statement_kind_tag stmk_coroutine = new a_statement_kind_tag("stmk_coroutine");
        final public static a_statement_kind_tag stmk_coroutine_return = new a_statement_kind_tag("stmk_coroutine_return");
        final public static a_statement_kind_tag stmk_block = new a_statement_kind_tag("stmk_block");
        final public static a_statement_kind_tag stmk_end_test_while = new a_statement_kind_tag("stmk_end_test_while");
        final public static a_statement_kind_tag stmk_for = new a_statement_kind_tag("stmk_for");
        final public static a_statement_kind_tag stmk_range_based_for = new a_statement_kind_tag("stmk_range_based_for");
        final public static a_statement_kind_tag stmk_for_each = new a_statement_kind_tag("stmk_for_each");
        final public static a_statement_kind_tag stmk_switch_case = new a_statement_kind_tag("stmk_switch_case");
        final public static a_statement_kind_tag stmk_switch = new a_statement_kind_tag("stmk_switch");
        final public static a_statement_kind_tag stmk_init = new a_statement_kind_tag("stmk_init");
        final public static a_statement_kind_tag stmk_asm = new a_statement_kind_tag("stmk_asm");
        final public static a_statement_kind_tag stmk_asm_func_body = new a_statement_kind_tag("stmk_asm_func_body");
        final public static a_statement_kind_tag stmk_try_block = new a_statement_kind_tag("stmk_try_block");
        final public static a_statement_kind_tag stmk_microsoft_try = new a_statement_kind_tag("stmk_microsoft_try");
        final public static a_statement_kind_tag stmk_decl = new a_statement_kind_tag("stmk_decl");
        final public static a_statement_kind_tag stmk_set_vla_size = new a_statement_kind_tag("stmk_set_vla_size");
        final public static a_statement_kind_tag stmk_vla_decl = new a_statement_kind_tag("stmk_vla_decl");
        final public static a_statement_kind_tag stmk_assigned_goto = new a_statement_kind_tag("stmk_assigned_goto");
        final public static a_statement_kind_tag stmk_empty = new a_statement_kind_tag("stmk_empty");
        final public static a_statement_kind_tag stmk_plain_text = new a_statement_kind_tag("stmk_plain_text");
        final public static a_statement_kind_tag stmk_stmt_expr_result = new a_statement_kind_tag("stmk_stmt_expr_result");
        /**
         * Value 30, the largest code. swigToEnum(31) fails the bounds test, finds no match in the
         * scan, and throws.
         */
        final public static a_statement_kind_tag stmk_last = new a_statement_kind_tag("stmk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * With no alias, the scan only runs for codes outside 0 to 30, and for those it always
         * ends in the exception.
         */
        public static a_statement_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_statement_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Each of the 31 constants is numbered here, in declaration order.
         */
        private a_statement_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_statement_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_statement_kind_tag(String swigName, a_statement_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Must keep the same order as the declarations so that each index equals its value for the
         * direct lookup.
         */
        private static final a_statement_kind_tag[] swigValues = { stmk_expr, stmk_if, stmk_constexpr_if, stmk_if_consteval, stmk_if_not_consteval, stmk_while, stmk_goto, stmk_label, stmk_return, stmk_coroutine, stmk_coroutine_return, stmk_block, stmk_end_test_while, stmk_for, stmk_range_based_for, stmk_for_each, stmk_switch_case, stmk_switch, stmk_init, stmk_asm, stmk_asm_func_body, stmk_try_block, stmk_microsoft_try, stmk_decl, stmk_set_vla_size, stmk_vla_decl, stmk_assigned_goto, stmk_empty, stmk_plain_text, stmk_stmt_expr_result, stmk_last };
        /**
         * The constants were numbered before this initializer runs, so it resets the counter to 0
         * after all of them exist.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Dynamic initialization kinds. Ten constants with no alias, valued 0 to 9.
     */
    final public static class a_dynamic_init_kind_tag {
        /**
         * Value 0. dik_constructor follows at 5 and dik_lambda at 8.
         */
        final public static a_dynamic_init_kind_tag dik_none = new a_dynamic_init_kind_tag("dik_none");
        final public static a_dynamic_init_kind_tag dik_zero = new a_dynamic_init_kind_tag("dik_zero");
        final public static a_dynamic_init_kind_tag dik_constant = new a_dynamic_init_kind_tag("dik_constant");
        final public static a_dynamic_init_kind_tag dik_expression = new a_dynamic_init_kind_tag("dik_expression");
        final public static a_dynamic_init_kind_tag dik_call_returning_class_via_cctor = new a_dynamic_init_kind_tag("dik_call_returning_class_via_cctor");
        final public static a_dynamic_init_kind_tag dik_constructor = new a_dynamic_init_kind_tag("dik_constructor");
        final public static a_dynamic_init_kind_tag dik_nonconstant_aggregate = new a_dynamic_init_kind_tag("dik_nonconstant_aggregate");
        final public static a_dynamic_init_kind_tag dik_bitwise_copy = new a_dynamic_init_kind_tag("dik_bitwise_copy");
        final public static a_dynamic_init_kind_tag dik_lambda = new a_dynamic_init_kind_tag("dik_lambda");
        /**
         * Value 9. swigToEnum(10) throws.
         */
        final public static a_dynamic_init_kind_tag dik_last = new a_dynamic_init_kind_tag("dik_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * Every code from 0 to 9 is answered by the direct index. Other codes are scanned and then
         * rejected.
         */
        public static a_dynamic_init_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_dynamic_init_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Gives the ten constants values 0 to 9 by post-increment.
         */
        private a_dynamic_init_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_dynamic_init_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_dynamic_init_kind_tag(String swigName, a_dynamic_init_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Declaration order matches value order, so each index equals its value.
         */
        private static final a_dynamic_init_kind_tag[] swigValues = { dik_none, dik_zero, dik_constant, dik_expression, dik_call_returning_class_via_cctor, dik_constructor, dik_nonconstant_aggregate, dik_bitwise_copy, dik_lambda, dik_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Variable initializer kinds, numbered consecutively from 0 with no aliases. initk_last only
     * bounds the range and is never a kind of its own.
     */
    final public static class an_init_kind_tag {
        /**
         * Value 0. The following constants take 1 to 5 in order, with initk_binding at 4.
         */
        final public static an_init_kind_tag initk_none = new an_init_kind_tag("initk_none");
        final public static an_init_kind_tag initk_dynamic = new an_init_kind_tag("initk_dynamic");
        final public static an_init_kind_tag initk_static = new an_init_kind_tag("initk_static");
        final public static an_init_kind_tag initk_function_local = new an_init_kind_tag("initk_function_local");
        final public static an_init_kind_tag initk_binding = new an_init_kind_tag("initk_binding");
        final public static an_init_kind_tag initk_last = new an_init_kind_tag("initk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * swigToEnum(4) returns initk_binding by direct index. swigToEnum(6) passes neither lookup
         * and throws.
         */
        public static an_init_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_init_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the six constants 0 to 5.
         */
        private an_init_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_init_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private an_init_kind_tag(String swigName, an_init_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Six entries in value order, so the direct lookup covers every code.
         */
        private static final an_init_kind_tag[] swigValues = { initk_none, initk_dynamic, initk_static, initk_function_local, initk_binding, initk_last };
        /**
         * Counter that the constructors read and bump. Its initializer runs only after the six
         * constants exist.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Storage-class kinds. Eight constants with no alias, valued 0 to 7.
     */
    final public static class a_storage_class_tag {
        final public static a_storage_class_tag sc_unspecified = new a_storage_class_tag("sc_unspecified");
        final public static a_storage_class_tag sc_extern = new a_storage_class_tag("sc_extern");
        final public static a_storage_class_tag sc_static = new a_storage_class_tag("sc_static");
        final public static a_storage_class_tag sc_auto = new a_storage_class_tag("sc_auto");
        final public static a_storage_class_tag sc_typedef = new a_storage_class_tag("sc_typedef");
        final public static a_storage_class_tag sc_register = new a_storage_class_tag("sc_register");
        final public static a_storage_class_tag sc_asm = new a_storage_class_tag("sc_asm");
        /**
         * Value 7. swigToEnum(8) throws.
         */
        final public static a_storage_class_tag sc_last = new a_storage_class_tag("sc_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * For codes 0 to 7 the direct index answers. Other codes end in the exception after a full
         * scan.
         */
        public static a_storage_class_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_storage_class_tag.class + " with value " + swigValue);
        }

        /**
         * Post-increment numbering, so sc_static gets 2 and sc_typedef 4.
         */
        private a_storage_class_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_storage_class_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_storage_class_tag(String swigName, a_storage_class_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all eight entries.
         */
        private static final a_storage_class_tag[] swigValues = { sc_unspecified, sc_extern, sc_static, sc_auto, sc_typedef, sc_register, sc_asm, sc_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Based-type kinds. Twelve constants with no alias and no closing sentinel, valued 0 to 11.
     */
    final public static class a_based_type_kind_tag {
        final public static a_based_type_kind_tag btk_qualified = new a_based_type_kind_tag("btk_qualified");
        final public static a_based_type_kind_tag btk_rvalue_reference = new a_based_type_kind_tag("btk_rvalue_reference");
        final public static a_based_type_kind_tag btk_reference = new a_based_type_kind_tag("btk_reference");
        final public static a_based_type_kind_tag btk_ptr_to_member = new a_based_type_kind_tag("btk_ptr_to_member");
        final public static a_based_type_kind_tag btk_unqualified_array_type = new a_based_type_kind_tag("btk_unqualified_array_type");
        final public static a_based_type_kind_tag btk_handle = new a_based_type_kind_tag("btk_handle");
        final public static a_based_type_kind_tag btk_tracking_ref = new a_based_type_kind_tag("btk_tracking_ref");
        final public static a_based_type_kind_tag btk_interior_ptr = new a_based_type_kind_tag("btk_interior_ptr");
        final public static a_based_type_kind_tag btk_pin_ptr = new a_based_type_kind_tag("btk_pin_ptr");
        final public static a_based_type_kind_tag btk_cppcx_box = new a_based_type_kind_tag("btk_cppcx_box");
        final public static a_based_type_kind_tag btk_pointer = new a_based_type_kind_tag("btk_pointer");
        /**
         * Value 11, the largest. swigToEnum(12) throws.
         */
        final public static a_based_type_kind_tag btk_no_noexcept_exception_spec = new a_based_type_kind_tag("btk_no_noexcept_exception_spec");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * The direct index serves every code from 0 to 11, for example swigToEnum(10) gives
         * btk_pointer.
         */
        public static a_based_type_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_based_type_kind_tag.class + " with value " + swigValue);
        }

        private a_based_type_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_based_type_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * The alias constructor is present but no constant in this class calls it, so values stay
         * consecutive.
         */
        private a_based_type_kind_tag(String swigName, a_based_type_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all twelve entries.
         */
        private static final a_based_type_kind_tag[] swigValues = { btk_qualified, btk_rvalue_reference, btk_reference, btk_ptr_to_member, btk_unqualified_array_type, btk_handle, btk_tracking_ref, btk_interior_ptr, btk_pin_ptr, btk_cppcx_box, btk_pointer, btk_no_noexcept_exception_spec };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Floating-point kinds. Fifteen constants with no alias, valued 0 to 14.
     */
    final public static class a_float_kind_tag {
        final public static a_float_kind_tag fk_float16 = new a_float_kind_tag("fk_float16");
        final public static a_float_kind_tag fk_fp16 = new a_float_kind_tag("fk_fp16");
        final public static a_float_kind_tag fk_float = new a_float_kind_tag("fk_float");
        final public static a_float_kind_tag fk_float32x = new a_float_kind_tag("fk_float32x");
        final public static a_float_kind_tag fk_double = new a_float_kind_tag("fk_double");
        final public static a_float_kind_tag fk_float64x = new a_float_kind_tag("fk_float64x");
        final public static a_float_kind_tag fk_long_double = new a_float_kind_tag("fk_long_double");
        final public static a_float_kind_tag fk_float80 = new a_float_kind_tag("fk_float80");
        final public static a_float_kind_tag fk_float128 = new a_float_kind_tag("fk_float128");
        final public static a_float_kind_tag fk_std_bfloat16 = new a_float_kind_tag("fk_std_bfloat16");
        final public static a_float_kind_tag fk_std_float16 = new a_float_kind_tag("fk_std_float16");
        final public static a_float_kind_tag fk_std_float32 = new a_float_kind_tag("fk_std_float32");
        final public static a_float_kind_tag fk_std_float64 = new a_float_kind_tag("fk_std_float64");
        final public static a_float_kind_tag fk_std_float128 = new a_float_kind_tag("fk_std_float128");
        /**
         * Value 14. swigToEnum(15) throws.
         */
        final public static a_float_kind_tag fk_last = new a_float_kind_tag("fk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * Codes 0 to 14 are served by the direct index, for example swigToEnum(4) gives fk_double.
         */
        public static a_float_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_float_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the fifteen constants in declaration order.
         */
        private a_float_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_float_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_float_kind_tag(String swigName, a_float_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all fifteen entries.
         */
        private static final a_float_kind_tag[] swigValues = { fk_float16, fk_fp16, fk_float, fk_float32x, fk_double, fk_float64x, fk_long_double, fk_float80, fk_float128, fk_std_bfloat16, fk_std_float16, fk_std_float32, fk_std_float64, fk_std_float128, fk_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Access specifiers. Six constants with no alias and no closing sentinel, valued 0 to 5.
     */
    final public static class an_access_specifier_tag {
        final public static an_access_specifier_tag as_public = new an_access_specifier_tag("as_public");
        final public static an_access_specifier_tag as_protected = new an_access_specifier_tag("as_protected");
        final public static an_access_specifier_tag as_private = new an_access_specifier_tag("as_private");
        final public static an_access_specifier_tag as_published = new an_access_specifier_tag("as_published");
        final public static an_access_specifier_tag as_automated = new an_access_specifier_tag("as_automated");
        /**
         * Value 5, the largest code. swigToEnum(6) throws.
         */
        final public static an_access_specifier_tag as_inaccessible = new an_access_specifier_tag("as_inaccessible");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * The direct index serves codes 0 to 5, so swigToEnum(2) gives as_private.
         */
        public static an_access_specifier_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_access_specifier_tag.class + " with value " + swigValue);
        }

        private an_access_specifier_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        /**
         * Explicit-value constructor. None of the six constants uses it, so numbering stays
         * consecutive.
         */
        private an_access_specifier_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private an_access_specifier_tag(String swigName, an_access_specifier_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all six entries.
         */
        private static final an_access_specifier_tag[] swigValues = { as_public, as_protected, as_private, as_published, as_automated, as_inaccessible };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Constructor-initializer kinds. Four constants valued 0 to 3, with no alias.
     */
    final public static class a_constructor_init_kind_tag {
        final public static a_constructor_init_kind_tag cik_virtual_base_class = new a_constructor_init_kind_tag("cik_virtual_base_class");
        final public static a_constructor_init_kind_tag cik_direct_base_class = new a_constructor_init_kind_tag("cik_direct_base_class");
        final public static a_constructor_init_kind_tag cik_field = new a_constructor_init_kind_tag("cik_field");
        /**
         * Value 3. swigToEnum(4) throws.
         */
        final public static a_constructor_init_kind_tag cik_delegation = new a_constructor_init_kind_tag("cik_delegation");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * The direct index answers codes 0 to 3, for example swigToEnum(2) gives cik_field.
         */
        public static a_constructor_init_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_constructor_init_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the four constants 0 to 3 in order.
         */
        private a_constructor_init_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_constructor_init_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_constructor_init_kind_tag(String swigName, a_constructor_init_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Four entries, with each index equal to its value.
         */
        private static final a_constructor_init_kind_tag[] swigValues = { cik_virtual_base_class, cik_direct_base_class, cik_field, cik_delegation };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Integer kinds. ik_none is an alias of ik_last at 24, so 26 constants carry the values 0 to
     * 24.
     */
    final public static class an_integer_kind_tag {
        final public static an_integer_kind_tag ik_char = new an_integer_kind_tag("ik_char");
        final public static an_integer_kind_tag ik_signed_char = new an_integer_kind_tag("ik_signed_char");
        final public static an_integer_kind_tag ik_unsigned_char = new an_integer_kind_tag("ik_unsigned_char");
        final public static an_integer_kind_tag ik_short = new an_integer_kind_tag("ik_short");
        final public static an_integer_kind_tag ik_unsigned_short = new an_integer_kind_tag("ik_unsigned_short");
        final public static an_integer_kind_tag ik_int = new an_integer_kind_tag("ik_int");
        final public static an_integer_kind_tag ik_unsigned_int = new an_integer_kind_tag("ik_unsigned_int");
        final public static an_integer_kind_tag ik_long = new an_integer_kind_tag("ik_long");
        final public static an_integer_kind_tag ik_unsigned_long = new an_integer_kind_tag("ik_unsigned_long");
        final public static an_integer_kind_tag ik_long_long = new an_integer_kind_tag("ik_long_long");
        final public static an_integer_kind_tag ik_unsigned_long_long = new an_integer_kind_tag("ik_unsigned_long_long");
        final public static an_integer_kind_tag ik_bit = new an_integer_kind_tag("ik_bit");
        final public static an_integer_kind_tag ik_vxtc_packb = new an_integer_kind_tag("ik_vxtc_packb");
        final public static an_integer_kind_tag ik_vxtc_unsigned_packb = new an_integer_kind_tag("ik_vxtc_unsigned_packb");
        final public static an_integer_kind_tag ik_vxtc_packhw = new an_integer_kind_tag("ik_vxtc_packhw");
        final public static an_integer_kind_tag ik_vxtc_unsigned_packhw = new an_integer_kind_tag("ik_vxtc_unsigned_packhw");
        final public static an_integer_kind_tag ik_smartcode_pack2hw = new an_integer_kind_tag("ik_smartcode_pack2hw");
        final public static an_integer_kind_tag ik_smartcode_unsigned_pack2hw = new an_integer_kind_tag("ik_smartcode_unsigned_pack2hw");
        final public static an_integer_kind_tag ik_custom_int_1_t = new an_integer_kind_tag("ik_custom_int_1_t");
        final public static an_integer_kind_tag ik_custom_int_unsigned_1_t = new an_integer_kind_tag("ik_custom_int_unsigned_1_t");
        final public static an_integer_kind_tag ik_custom_int_2_t = new an_integer_kind_tag("ik_custom_int_2_t");
        final public static an_integer_kind_tag ik_custom_int_unsigned_2_t = new an_integer_kind_tag("ik_custom_int_unsigned_2_t");
        final public static an_integer_kind_tag ik_int128 = new an_integer_kind_tag("ik_int128");
        final public static an_integer_kind_tag ik_unsigned_int128 = new an_integer_kind_tag("ik_unsigned_int128");
        /**
         * Value 24, at array index 24, so swigToEnum(24) returns it directly.
         */
        final public static an_integer_kind_tag ik_last = new an_integer_kind_tag("ik_last");
        /**
         * Alias that shares value 24 with ik_last. Round trip: ik_none.swigValue() is 24, and
         * swigToEnum(24) gives ik_last, whose toString is "ik_last".
         */
        final public static an_integer_kind_tag ik_none = new an_integer_kind_tag("ik_none", ik_last);

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * Only codes 0 to 24 are valid. The alias sits last in the array, so no later index is
         * shifted.
         */
        public static an_integer_kind_tag swigToEnum(int swigValue) {
            // swigToEnum(25) passes the bounds test for the 26-entry array, but ik_none at index
            // 25 holds 24, so the scan runs.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            // For code 25 no entry matches, so the scan ends and the exception follows.
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_integer_kind_tag.class + " with value " + swigValue);
        }

        private an_integer_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_integer_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * Alias constructor, used only for ik_none. It leaves swigNext at 25, with no later
         * constant.
         */
        private an_integer_kind_tag(String swigName, an_integer_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * The alias is last here, so every earlier index equals its value.
         */
        private static final an_integer_kind_tag[] swigValues = { ik_char, ik_signed_char, ik_unsigned_char, ik_short, ik_unsigned_short, ik_int, ik_unsigned_int, ik_long, ik_unsigned_long, ik_long_long, ik_unsigned_long_long, ik_bit, ik_vxtc_packb, ik_vxtc_unsigned_packb, ik_vxtc_packhw, ik_vxtc_unsigned_packhw, ik_smartcode_pack2hw, ik_smartcode_unsigned_pack2hw, ik_custom_int_1_t, ik_custom_int_unsigned_1_t, ik_custom_int_2_t, ik_custom_int_unsigned_2_t, ik_int128, ik_unsigned_int128, ik_last, ik_none };
        /**
         * Reset to 0 by this initializer once all 26 constants exist.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Template-argument kinds. Four constants valued 0 to 3, with no alias.
     */
    final public static class a_templ_arg_kind_tag {
        final public static a_templ_arg_kind_tag tak_type = new a_templ_arg_kind_tag("tak_type");
        final public static a_templ_arg_kind_tag tak_nontype = new a_templ_arg_kind_tag("tak_nontype");
        final public static a_templ_arg_kind_tag tak_template = new a_templ_arg_kind_tag("tak_template");
        final public static a_templ_arg_kind_tag tak_start_of_pack_expansion = new a_templ_arg_kind_tag("tak_start_of_pack_expansion");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * Codes 0 to 3 are served by the direct index. Anything else throws after the scan.
         */
        public static a_templ_arg_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_templ_arg_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers tak_type 0 through tak_start_of_pack_expansion 3.
         */
        private a_templ_arg_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_templ_arg_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_templ_arg_kind_tag(String swigName, a_templ_arg_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all four entries.
         */
        private static final a_templ_arg_kind_tag[] swigValues = { tak_type, tak_nontype, tak_template, tak_start_of_pack_expansion };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Object-lifetime kinds. Six constants with no alias, valued 0 to 5.
     */
    final public static class an_object_lifetime_kind_tag {
        final public static an_object_lifetime_kind_tag olk_global_static = new an_object_lifetime_kind_tag("olk_global_static");
        final public static an_object_lifetime_kind_tag olk_block = new an_object_lifetime_kind_tag("olk_block");
        final public static an_object_lifetime_kind_tag olk_block_after_label = new an_object_lifetime_kind_tag("olk_block_after_label");
        final public static an_object_lifetime_kind_tag olk_function_static = new an_object_lifetime_kind_tag("olk_function_static");
        final public static an_object_lifetime_kind_tag olk_expr_temporary = new an_object_lifetime_kind_tag("olk_expr_temporary");
        final public static an_object_lifetime_kind_tag olk_try_block = new an_object_lifetime_kind_tag("olk_try_block");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * The direct index serves codes 0 to 5, for example swigToEnum(4) gives
         * olk_expr_temporary.
         */
        public static an_object_lifetime_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_object_lifetime_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the six constants in declaration order.
         */
        private an_object_lifetime_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_object_lifetime_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private an_object_lifetime_kind_tag(String swigName, an_object_lifetime_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all six entries.
         */
        private static final an_object_lifetime_kind_tag[] swigValues = { olk_global_static, olk_block, olk_block_after_label, olk_function_static, olk_expr_temporary, olk_try_block };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Entry kinds. A long list with no alias, numbered from 0 in declaration order, so every valid
     * code is answered by the direct index.
     */
    final public static class an_il_entry_kind {
        /**
         * Value 0. iek_variable, eighth in the list, gets 7.
         */
        final public static an_il_entry_kind iek_none = new an_il_entry_kind("iek_none");
        final public static an_il_entry_kind iek_source_file = new an_il_entry_kind("iek_source_file");
        final public static an_il_entry_kind iek_constant = new an_il_entry_kind("iek_constant");
        final public static an_il_entry_kind iek_param_type = new an_il_entry_kind("iek_param_type");
        final public static an_il_entry_kind iek_routine_type_supplement = new an_il_entry_kind("iek_routine_type_supplement");
        final public static an_il_entry_kind iek_based_type_list_member = new an_il_entry_kind("iek_based_type_list_member");
        final public static an_il_entry_kind iek_type = new an_il_entry_kind("iek_type");
        /**
         * Value 7, the position of iek_variable in the declaration list counting from 0.
         */
        final public static an_il_entry_kind iek_variable = new an_il_entry_kind("iek_variable");
        final public static an_il_entry_kind iek_field = new an_il_entry_kind("iek_field");
        final public static an_il_entry_kind iek_exception_specification = new an_il_entry_kind("iek_exception_specification");
        final public static an_il_entry_kind iek_exception_specification_type = new an_il_entry_kind("iek_exception_specification_type");
        final public static an_il_entry_kind iek_routine = new an_il_entry_kind("iek_routine");
        final public static an_il_entry_kind iek_label = new an_il_entry_kind("iek_label");
        final public static an_il_entry_kind iek_expr_node = new an_il_entry_kind("iek_expr_node");
        final public static an_il_entry_kind iek_for_loop = new an_il_entry_kind("iek_for_loop");
        final public static an_il_entry_kind iek_range_based_for_loop = new an_il_entry_kind("iek_range_based_for_loop");
        final public static an_il_entry_kind iek_for_each_loop = new an_il_entry_kind("iek_for_each_loop");
        final public static an_il_entry_kind iek_switch_case_entry = new an_il_entry_kind("iek_switch_case_entry");
        final public static an_il_entry_kind iek_switch_stmt_descr = new an_il_entry_kind("iek_switch_stmt_descr");
        final public static an_il_entry_kind iek_handler = new an_il_entry_kind("iek_handler");
        final public static an_il_entry_kind iek_try_supplement = new an_il_entry_kind("iek_try_supplement");
        final public static an_il_entry_kind iek_microsoft_try_supplement = new an_il_entry_kind("iek_microsoft_try_supplement");
        final public static an_il_entry_kind iek_block = new an_il_entry_kind("iek_block");
        final public static an_il_entry_kind iek_statement = new an_il_entry_kind("iek_statement");
        final public static an_il_entry_kind iek_object_lifetime = new an_il_entry_kind("iek_object_lifetime");
        final public static an_il_entry_kind iek_scope = new an_il_entry_kind("iek_scope");
        final public static an_il_entry_kind iek_id_name = new an_il_entry_kind("iek_id_name");
        final public static an_il_entry_kind iek_string_text = new an_il_entry_kind("iek_string_text");
        final public static an_il_entry_kind iek_other_text = new an_il_entry_kind("iek_other_text");
        final public static an_il_entry_kind iek_internal_complex_value = new an_il_entry_kind("iek_internal_complex_value");
        final public static an_il_entry_kind iek_namespace = new an_il_entry_kind("iek_namespace");
        final public static an_il_entry_kind iek_using_decl = new an_il_entry_kind("iek_using_decl");
        final public static an_il_entry_kind iek_dynamic_init = new an_il_entry_kind("iek_dynamic_init");
        final public static an_il_entry_kind iek_local_static_variable_init = new an_il_entry_kind("iek_local_static_variable_init");
        final public static an_il_entry_kind iek_vla_dimension = new an_il_entry_kind("iek_vla_dimension");
        final public static an_il_entry_kind iek_partial_class_body = new an_il_entry_kind("iek_partial_class_body");
        final public static an_il_entry_kind iek_overriding_virtual_function = new an_il_entry_kind("iek_overriding_virtual_function");
        final public static an_il_entry_kind iek_derivation_step = new an_il_entry_kind("iek_derivation_step");
        final public static an_il_entry_kind iek_base_class_derivation = new an_il_entry_kind("iek_base_class_derivation");
        final public static an_il_entry_kind iek_base_class = new an_il_entry_kind("iek_base_class");
        final public static an_il_entry_kind iek_class_list_entry = new an_il_entry_kind("iek_class_list_entry");
        final public static an_il_entry_kind iek_routine_list_entry = new an_il_entry_kind("iek_routine_list_entry");
        final public static an_il_entry_kind iek_variable_list_entry = new an_il_entry_kind("iek_variable_list_entry");
        final public static an_il_entry_kind iek_constant_list_entry = new an_il_entry_kind("iek_constant_list_entry");
        final public static an_il_entry_kind iek_class_type_supplement = new an_il_entry_kind("iek_class_type_supplement");
        final public static an_il_entry_kind iek_template_param_type_supplement = new an_il_entry_kind("iek_template_param_type_supplement");
        final public static an_il_entry_kind iek_constructor_init = new an_il_entry_kind("iek_constructor_init");
        final public static an_il_entry_kind iek_asm_entry = new an_il_entry_kind("iek_asm_entry");
        final public static an_il_entry_kind iek_asm_operand = new an_il_entry_kind("iek_asm_operand");
        final public static an_il_entry_kind iek_asm_operand_constraint = new an_il_entry_kind("iek_asm_operand_constraint");
        final public static an_il_entry_kind iek_named_register_list = new an_il_entry_kind("iek_named_register_list");
        final public static an_il_entry_kind iek_label_list = new an_il_entry_kind("iek_label_list");
        final public static an_il_entry_kind iek_template_arg = new an_il_entry_kind("iek_template_arg");
        final public static an_il_entry_kind iek_new_delete_supplement = new an_il_entry_kind("iek_new_delete_supplement");
        final public static an_il_entry_kind iek_gcnew_supplement = new an_il_entry_kind("iek_gcnew_supplement");
        final public static an_il_entry_kind iek_throw_supplement = new an_il_entry_kind("iek_throw_supplement");
        final public static an_il_entry_kind iek_condition_supplement = new an_il_entry_kind("iek_condition_supplement");
        final public static an_il_entry_kind iek_source_sequence_entry = new an_il_entry_kind("iek_source_sequence_entry");
        final public static an_il_entry_kind iek_src_seq_secondary_decl = new an_il_entry_kind("iek_src_seq_secondary_decl");
        final public static an_il_entry_kind iek_src_seq_end_of_construct = new an_il_entry_kind("iek_src_seq_end_of_construct");
        final public static an_il_entry_kind iek_src_seq_sublist = new an_il_entry_kind("iek_src_seq_sublist");
        final public static an_il_entry_kind iek_instantiation_directive = new an_il_entry_kind("iek_instantiation_directive");
        final public static an_il_entry_kind iek_scope_orphaned_list_header = new an_il_entry_kind("iek_scope_orphaned_list_header");
        final public static an_il_entry_kind iek_hidden_name = new an_il_entry_kind("iek_hidden_name");
        final public static an_il_entry_kind iek_pragma = new an_il_entry_kind("iek_pragma");
        final public static an_il_entry_kind iek_template = new an_il_entry_kind("iek_template");
        final public static an_il_entry_kind iek_macro = new an_il_entry_kind("iek_macro");
        final public static an_il_entry_kind iek_element_position = new an_il_entry_kind("iek_element_position");
        final public static an_il_entry_kind iek_decl_position_supplement = new an_il_entry_kind("iek_decl_position_supplement");
        final public static an_il_entry_kind iek_template_decl = new an_il_entry_kind("iek_template_decl");
        final public static an_il_entry_kind iek_requires_clause = new an_il_entry_kind("iek_requires_clause");
        final public static an_il_entry_kind iek_template_parameter = new an_il_entry_kind("iek_template_parameter");
        final public static an_il_entry_kind iek_name_reference = new an_il_entry_kind("iek_name_reference");
        final public static an_il_entry_kind iek_name_qualifier = new an_il_entry_kind("iek_name_qualifier");
        final public static an_il_entry_kind iek_ms_attribute = new an_il_entry_kind("iek_ms_attribute");
        final public static an_il_entry_kind iek_ms_attribute_arg = new an_il_entry_kind("iek_ms_attribute_arg");
        final public static an_il_entry_kind iek_custom_ms_attribute_arg = new an_il_entry_kind("iek_custom_ms_attribute_arg");
        final public static an_il_entry_kind iek_property_index_type = new an_il_entry_kind("iek_property_index_type");
        final public static an_il_entry_kind iek_property_or_event_descr = new an_il_entry_kind("iek_property_or_event_descr");
        final public static an_il_entry_kind iek_generic_constraint_clause = new an_il_entry_kind("iek_generic_constraint_clause");
        final public static an_il_entry_kind iek_generic_constraint = new an_il_entry_kind("iek_generic_constraint");
        final public static an_il_entry_kind iek_seq_number_lookup_entry = new an_il_entry_kind("iek_seq_number_lookup_entry");
        final public static an_il_entry_kind iek_macro_invocation_record_block = new an_il_entry_kind("iek_macro_invocation_record_block");
        final public static an_il_entry_kind iek_ms_if_exists = new an_il_entry_kind("iek_ms_if_exists");
        final public static an_il_entry_kind iek_local_expr_node_ref = new an_il_entry_kind("iek_local_expr_node_ref");
        final public static an_il_entry_kind iek_static_assertion = new an_il_entry_kind("iek_static_assertion");
        final public static an_il_entry_kind iek_linkage_spec_block = new an_il_entry_kind("iek_linkage_spec_block");
        final public static an_il_entry_kind iek_local_scope_ref = new an_il_entry_kind("iek_local_scope_ref");
        final public static an_il_entry_kind iek_il_entity_list_entry = new an_il_entry_kind("iek_il_entity_list_entry");
        final public static an_il_entry_kind iek_lambda = new an_il_entry_kind("iek_lambda");
        final public static an_il_entry_kind iek_lambda_capture = new an_il_entry_kind("iek_lambda_capture");
        final public static an_il_entry_kind iek_attribute = new an_il_entry_kind("iek_attribute");
        final public static an_il_entry_kind iek_attribute_arg = new an_il_entry_kind("iek_attribute_arg");
        final public static an_il_entry_kind iek_attribute_group = new an_il_entry_kind("iek_attribute_group");
        final public static an_il_entry_kind iek_typeref_type_supplement = new an_il_entry_kind("iek_typeref_type_supplement");
        final public static an_il_entry_kind iek_integer_type_supplement = new an_il_entry_kind("iek_integer_type_supplement");
        final public static an_il_entry_kind iek_cli_metadata_file = new an_il_entry_kind("iek_cli_metadata_file");
        final public static an_il_entry_kind iek_gnu_routine_supplement = new an_il_entry_kind("iek_gnu_routine_supplement");
        final public static an_il_entry_kind iek_coroutine_descr = new an_il_entry_kind("iek_coroutine_descr");
        final public static an_il_entry_kind iek_variable_template_info = new an_il_entry_kind("iek_variable_template_info");
        final public static an_il_entry_kind iek_event_interface = new an_il_entry_kind("iek_event_interface");
        final public static an_il_entry_kind iek_subobject_path = new an_il_entry_kind("iek_subobject_path");
        final public static an_il_entry_kind iek_constexpr_if = new an_il_entry_kind("iek_constexpr_if");
        final public static an_il_entry_kind iek_module = new an_il_entry_kind("iek_module");
        final public static an_il_entry_kind iek_module_import_decl = new an_il_entry_kind("iek_module_import_decl");
        final public static an_il_entry_kind iek_token_sequence = new an_il_entry_kind("iek_token_sequence");
        final public static an_il_entry_kind iek_token_sequence_entry = new an_il_entry_kind("iek_token_sequence_entry");
        final public static an_il_entry_kind iek_last = new an_il_entry_kind("iek_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * With no alias, a valid code always hits the direct path. Only codes past iek_last or
         * below 0 reach the scan, and they then throw.
         */
        public static an_il_entry_kind swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_il_entry_kind.class + " with value " + swigValue);
        }

        /**
         * Numbers every constant by post-increment, so inserting a new constant shifts the values
         * of all later ones.
         */
        private an_il_entry_kind(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_il_entry_kind(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private an_il_entry_kind(String swigName, an_il_entry_kind swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Must list every constant in declaration order so that index and value stay equal.
         */
        private static final an_il_entry_kind[] swigValues = { iek_none, iek_source_file, iek_constant, iek_param_type, iek_routine_type_supplement, iek_based_type_list_member, iek_type, iek_variable, iek_field, iek_exception_specification, iek_exception_specification_type, iek_routine, iek_label, iek_expr_node, iek_for_loop, iek_range_based_for_loop, iek_for_each_loop, iek_switch_case_entry, iek_switch_stmt_descr, iek_handler, iek_try_supplement, iek_microsoft_try_supplement, iek_block, iek_statement, iek_object_lifetime, iek_scope, iek_id_name, iek_string_text, iek_other_text, iek_internal_complex_value, iek_namespace, iek_using_decl, iek_dynamic_init, iek_local_static_variable_init, iek_vla_dimension, iek_partial_class_body, iek_overriding_virtual_function, iek_derivation_step, iek_base_class_derivation, iek_base_class, iek_class_list_entry, iek_routine_list_entry, iek_variable_list_entry, iek_constant_list_entry, iek_class_type_supplement, iek_template_param_type_supplement, iek_constructor_init, iek_asm_entry, iek_asm_operand, iek_asm_operand_constraint, iek_named_register_list, iek_label_list, iek_template_arg, iek_new_delete_supplement, iek_gcnew_supplement, iek_throw_supplement, iek_condition_supplement, iek_source_sequence_entry, iek_src_seq_secondary_decl, iek_src_seq_end_of_construct, iek_src_seq_sublist, iek_instantiation_directive, iek_scope_orphaned_list_header, iek_hidden_name, iek_pragma, iek_template, iek_macro, iek_element_position, iek_decl_position_supplement, iek_template_decl, iek_requires_clause, iek_template_parameter, iek_name_reference, iek_name_qualifier, iek_ms_attribute, iek_ms_attribute_arg, iek_custom_ms_attribute_arg, iek_property_index_type, iek_property_or_event_descr, iek_generic_constraint_clause, iek_generic_constraint, iek_seq_number_lookup_entry, iek_macro_invocation_record_block, iek_ms_if_exists, iek_local_expr_node_ref, iek_static_assertion, iek_linkage_spec_block, iek_local_scope_ref, iek_il_entity_list_entry, iek_lambda, iek_lambda_capture, iek_attribute, iek_attribute_arg, iek_attribute_group, iek_typeref_type_supplement, iek_integer_type_supplement, iek_cli_metadata_file, iek_gnu_routine_supplement, iek_coroutine_descr, iek_variable_template_info, iek_event_interface, iek_subobject_path, iek_constexpr_if, iek_module, iek_module_import_decl, iek_token_sequence, iek_token_sequence_entry, iek_last };
        /**
         * Reset to 0 by this initializer after the numbering is done.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Type kinds. tk_enum is an alias of tk_integer at 2, so 23 constants carry the values 0 to
     * 21, and each index from 4 on is one above its value.
     */
    final public static class a_type_kind_tag {
        final public static a_type_kind_tag tk_error = new a_type_kind_tag("tk_error");
        final public static a_type_kind_tag tk_void = new a_type_kind_tag("tk_void");
        final public static a_type_kind_tag tk_integer = new a_type_kind_tag("tk_integer");
        /**
         * Alias with value 2, which resets swigNext to 3.
         */
        final public static a_type_kind_tag tk_enum = new a_type_kind_tag("tk_enum", tk_integer);
        /**
         * Value 3 at array index 4, so swigToEnum(3) finds it only through the scan.
         */
        final public static a_type_kind_tag tk_fixed_point = new a_type_kind_tag("tk_fixed_point");
        final public static a_type_kind_tag tk_float = new a_type_kind_tag("tk_float");
        final public static a_type_kind_tag tk_imaginary = new a_type_kind_tag("tk_imaginary");
        final public static a_type_kind_tag tk_complex = new a_type_kind_tag("tk_complex");
        final public static a_type_kind_tag tk_pointer = new a_type_kind_tag("tk_pointer");
        final public static a_type_kind_tag tk_routine = new a_type_kind_tag("tk_routine");
        final public static a_type_kind_tag tk_array = new a_type_kind_tag("tk_array");
        final public static a_type_kind_tag tk_class = new a_type_kind_tag("tk_class");
        final public static a_type_kind_tag tk_struct = new a_type_kind_tag("tk_struct");
        final public static a_type_kind_tag tk_union = new a_type_kind_tag("tk_union");
        final public static a_type_kind_tag tk_typeref = new a_type_kind_tag("tk_typeref");
        final public static a_type_kind_tag tk_ptr_to_member = new a_type_kind_tag("tk_ptr_to_member");
        final public static a_type_kind_tag tk_template_param = new a_type_kind_tag("tk_template_param");
        final public static a_type_kind_tag tk_vector = new a_type_kind_tag("tk_vector");
        final public static a_type_kind_tag tk_scalable_vector = new a_type_kind_tag("tk_scalable_vector");
        final public static a_type_kind_tag tk_scalable_vector_count = new a_type_kind_tag("tk_scalable_vector_count");
        final public static a_type_kind_tag tk_nullptr = new a_type_kind_tag("tk_nullptr");
        final public static a_type_kind_tag tk_reflection = new a_type_kind_tag("tk_reflection");
        /**
         * Value 21 at index 22.
         */
        final public static a_type_kind_tag tk_unknown = new a_type_kind_tag("tk_unknown");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * swigToEnum(2) returns tk_integer directly. swigToEnum(3) meets tk_enum (value 2) at
         * index 3 and scans to tk_fixed_point at index 4.
         */
        public static a_type_kind_tag swigToEnum(int swigValue) {
            // Codes 0 to 2 pass here. For codes 3 to 21 the entry at that index holds value minus
            // 1, so they fall through to the scan.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            // First match wins, so tk_integer is found before tk_enum for code 2.
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            // swigToEnum(22) passes the bounds test for the 23-entry array, but tk_unknown there
            // holds 21, so the lookup ends here.
            throw new IllegalArgumentException("No enum " + a_type_kind_tag.class + " with value " + swigValue);
        }

        private a_type_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_type_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * Alias constructor, used only by tk_enum.
         */
        private a_type_kind_tag(String swigName, a_type_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * tk_enum at index 3 is what shifts every later index one above its value.
         */
        private static final a_type_kind_tag[] swigValues = { tk_error, tk_void, tk_integer, tk_enum, tk_fixed_point, tk_float, tk_imaginary, tk_complex, tk_pointer, tk_routine, tk_array, tk_class, tk_struct, tk_union, tk_typeref, tk_ptr_to_member, tk_template_param, tk_vector, tk_scalable_vector, tk_scalable_vector_count, tk_nullptr, tk_reflection, tk_unknown };
        /**
         * Reset to 0 by this initializer after the 23 constants exist.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Fixed-point precisions. Four constants valued 0 to 3, returned directly by
     * IEdgFixedPointTypeDescr.getPrecision.
     */
    final public static class a_fixed_point_precision_tag {
        final public static a_fixed_point_precision_tag fpp_short = new a_fixed_point_precision_tag("fpp_short");
        final public static a_fixed_point_precision_tag fpp_default = new a_fixed_point_precision_tag("fpp_default");
        final public static a_fixed_point_precision_tag fpp_long = new a_fixed_point_precision_tag("fpp_long");
        /**
         * Value 3. swigToEnum(4) throws.
         */
        final public static a_fixed_point_precision_tag fpp_last = new a_fixed_point_precision_tag("fpp_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * Codes 0 to 3 are answered by the direct index.
         */
        public static a_fixed_point_precision_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_fixed_point_precision_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers fpp_short 0, fpp_default 1, fpp_long 2 and fpp_last 3.
         */
        private a_fixed_point_precision_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_fixed_point_precision_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_fixed_point_precision_tag(String swigName, a_fixed_point_precision_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all four entries.
         */
        private static final a_fixed_point_precision_tag[] swigValues = { fpp_short, fpp_default, fpp_long, fpp_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Constant representation kinds. Eighteen constants with no alias, valued 0 to 17.
     */
    final public static class a_constant_repr_kind_tag {
        final public static a_constant_repr_kind_tag ck_error = new a_constant_repr_kind_tag("ck_error");
        final public static a_constant_repr_kind_tag ck_integer = new a_constant_repr_kind_tag("ck_integer");
        final public static a_constant_repr_kind_tag ck_fixed_point = new a_constant_repr_kind_tag("ck_fixed_point");
        final public static a_constant_repr_kind_tag ck_string = new a_constant_repr_kind_tag("ck_string");
        final public static a_constant_repr_kind_tag ck_float = new a_constant_repr_kind_tag("ck_float");
        final public static a_constant_repr_kind_tag ck_complex = new a_constant_repr_kind_tag("ck_complex");
        final public static a_constant_repr_kind_tag ck_imaginary = new a_constant_repr_kind_tag("ck_imaginary");
        final public static a_constant_repr_kind_tag ck_address = new a_constant_repr_kind_tag("ck_address");
        final public static a_constant_repr_kind_tag ck_ptr_to_member = new a_constant_repr_kind_tag("ck_ptr_to_member");
        final public static a_constant_repr_kind_tag ck_label_difference = new a_constant_repr_kind_tag("ck_label_difference");
        final public static a_constant_repr_kind_tag ck_dynamic_init = new a_constant_repr_kind_tag("ck_dynamic_init");
        final public static a_constant_repr_kind_tag ck_aggregate = new a_constant_repr_kind_tag("ck_aggregate");
        final public static a_constant_repr_kind_tag ck_init_repeat = new a_constant_repr_kind_tag("ck_init_repeat");
        final public static a_constant_repr_kind_tag ck_template_param = new a_constant_repr_kind_tag("ck_template_param");
        final public static a_constant_repr_kind_tag ck_designator = new a_constant_repr_kind_tag("ck_designator");
        final public static a_constant_repr_kind_tag ck_void = new a_constant_repr_kind_tag("ck_void");
        final public static a_constant_repr_kind_tag ck_reflection = new a_constant_repr_kind_tag("ck_reflection");
        /**
         * Value 17. swigToEnum(18) throws.
         */
        final public static a_constant_repr_kind_tag ck_last = new a_constant_repr_kind_tag("ck_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * The direct index answers every code from 0 to 17, for example swigToEnum(3) gives
         * ck_string.
         */
        public static a_constant_repr_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + a_constant_repr_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the eighteen constants in declaration order.
         */
        private a_constant_repr_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private a_constant_repr_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private a_constant_repr_kind_tag(String swigName, a_constant_repr_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all eighteen entries.
         */
        private static final a_constant_repr_kind_tag[] swigValues = { ck_error, ck_integer, ck_fixed_point, ck_string, ck_float, ck_complex, ck_imaginary, ck_address, ck_ptr_to_member, ck_label_difference, ck_dynamic_init, ck_aggregate, ck_init_repeat, ck_template_param, ck_designator, ck_void, ck_reflection, ck_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Expression-node kinds. enk_runtime_sizeof is an alias of enk_sizeof at 13, so 44 constants
     * carry the values 0 to 42.
     */
    final public static class an_expr_node_kind_tag {
        final public static an_expr_node_kind_tag enk_error = new an_expr_node_kind_tag("enk_error");
        final public static an_expr_node_kind_tag enk_operation = new an_expr_node_kind_tag("enk_operation");
        final public static an_expr_node_kind_tag enk_constant = new an_expr_node_kind_tag("enk_constant");
        final public static an_expr_node_kind_tag enk_variable = new an_expr_node_kind_tag("enk_variable");
        final public static an_expr_node_kind_tag enk_field = new an_expr_node_kind_tag("enk_field");
        final public static an_expr_node_kind_tag enk_temp_init = new an_expr_node_kind_tag("enk_temp_init");
        final public static an_expr_node_kind_tag enk_lambda = new an_expr_node_kind_tag("enk_lambda");
        final public static an_expr_node_kind_tag enk_new_delete = new an_expr_node_kind_tag("enk_new_delete");
        final public static an_expr_node_kind_tag enk_gcnew = new an_expr_node_kind_tag("enk_gcnew");
        final public static an_expr_node_kind_tag enk_throw = new an_expr_node_kind_tag("enk_throw");
        final public static an_expr_node_kind_tag enk_condition = new an_expr_node_kind_tag("enk_condition");
        final public static an_expr_node_kind_tag enk_object_lifetime = new an_expr_node_kind_tag("enk_object_lifetime");
        final public static an_expr_node_kind_tag enk_typeid = new an_expr_node_kind_tag("enk_typeid");
        final public static an_expr_node_kind_tag enk_sizeof = new an_expr_node_kind_tag("enk_sizeof");
        /**
         * Alias with value 13, which resets swigNext to 14.
         */
        final public static an_expr_node_kind_tag enk_runtime_sizeof = new an_expr_node_kind_tag("enk_runtime_sizeof", enk_sizeof);
        /**
         * Value 14 at array index 15. From here every index is one above its value.
         */
        final public static an_expr_node_kind_tag enk_sizeof_pack = new an_expr_node_kind_tag("enk_sizeof_pack");
        final public static an_expr_node_kind_tag enk_alignof = new an_expr_node_kind_tag("enk_alignof");
        final public static an_expr_node_kind_tag enk_datasizeof = new an_expr_node_kind_tag("enk_datasizeof");
        final public static an_expr_node_kind_tag enk_address_of_ellipsis = new an_expr_node_kind_tag("enk_address_of_ellipsis");
        final public static an_expr_node_kind_tag enk_statement = new an_expr_node_kind_tag("enk_statement");
        final public static an_expr_node_kind_tag enk_reuse_value = new an_expr_node_kind_tag("enk_reuse_value");
        final public static an_expr_node_kind_tag enk_routine = new an_expr_node_kind_tag("enk_routine");
        final public static an_expr_node_kind_tag enk_type_operand = new an_expr_node_kind_tag("enk_type_operand");
        final public static an_expr_node_kind_tag enk_builtin_operation = new an_expr_node_kind_tag("enk_builtin_operation");
        final public static an_expr_node_kind_tag enk_iar_c99_generic = new an_expr_node_kind_tag("enk_iar_c99_generic");
        final public static an_expr_node_kind_tag enk_bcc_classid = new an_expr_node_kind_tag("enk_bcc_classid");
        final public static an_expr_node_kind_tag enk_bcc_delphirtti = new an_expr_node_kind_tag("enk_bcc_delphirtti");
        final public static an_expr_node_kind_tag enk_param_ref = new an_expr_node_kind_tag("enk_param_ref");
        final public static an_expr_node_kind_tag enk_braced_init_list = new an_expr_node_kind_tag("enk_braced_init_list");
        final public static an_expr_node_kind_tag enk_c11_generic = new an_expr_node_kind_tag("enk_c11_generic");
        final public static an_expr_node_kind_tag enk_builtin_choose_expr = new an_expr_node_kind_tag("enk_builtin_choose_expr");
        final public static an_expr_node_kind_tag enk_yield = new an_expr_node_kind_tag("enk_yield");
        final public static an_expr_node_kind_tag enk_await = new an_expr_node_kind_tag("enk_await");
        final public static an_expr_node_kind_tag enk_fold = new an_expr_node_kind_tag("enk_fold");
        final public static an_expr_node_kind_tag enk_initializer = new an_expr_node_kind_tag("enk_initializer");
        final public static an_expr_node_kind_tag enk_concept_id = new an_expr_node_kind_tag("enk_concept_id");
        final public static an_expr_node_kind_tag enk_requires = new an_expr_node_kind_tag("enk_requires");
        final public static an_expr_node_kind_tag enk_compound_req = new an_expr_node_kind_tag("enk_compound_req");
        final public static an_expr_node_kind_tag enk_nested_req = new an_expr_node_kind_tag("enk_nested_req");
        final public static an_expr_node_kind_tag enk_const_eval_deferred = new an_expr_node_kind_tag("enk_const_eval_deferred");
        final public static an_expr_node_kind_tag enk_template_name = new an_expr_node_kind_tag("enk_template_name");
        final public static an_expr_node_kind_tag enk_token_sequence = new an_expr_node_kind_tag("enk_token_sequence");
        final public static an_expr_node_kind_tag enk_reclaimed = new an_expr_node_kind_tag("enk_reclaimed");
        /**
         * Value 42 at index 43.
         */
        final public static an_expr_node_kind_tag enk_last = new an_expr_node_kind_tag("enk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * swigToEnum(13) returns enk_sizeof directly. swigToEnum(14) meets the alias at index 14
         * and scans to enk_sizeof_pack.
         */
        public static an_expr_node_kind_tag swigToEnum(int swigValue) {
            // Codes 0 to 13 are served here. Codes 14 to 42 fail the value check and fall through
            // to the scan.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            // swigToEnum(43) passes the bounds test for the 44-entry array, but enk_last there
            // holds 42, so the scan finds nothing and the exception follows.
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_expr_node_kind_tag.class + " with value " + swigValue);
        }

        private an_expr_node_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_expr_node_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        /**
         * Alias constructor, used only by enk_runtime_sizeof.
         */
        private an_expr_node_kind_tag(String swigName, an_expr_node_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * The alias at index 14 shifts every later index one above its value.
         */
        private static final an_expr_node_kind_tag[] swigValues = { enk_error, enk_operation, enk_constant, enk_variable, enk_field, enk_temp_init, enk_lambda, enk_new_delete, enk_gcnew, enk_throw, enk_condition, enk_object_lifetime, enk_typeid, enk_sizeof, enk_runtime_sizeof, enk_sizeof_pack, enk_alignof, enk_datasizeof, enk_address_of_ellipsis, enk_statement, enk_reuse_value, enk_routine, enk_type_operand, enk_builtin_operation, enk_iar_c99_generic, enk_bcc_classid, enk_bcc_delphirtti, enk_param_ref, enk_braced_init_list, enk_c11_generic, enk_builtin_choose_expr, enk_yield, enk_await, enk_fold, enk_initializer, enk_concept_id, enk_requires, enk_compound_req, enk_nested_req, enk_const_eval_deferred, enk_template_name, enk_token_sequence, enk_reclaimed, enk_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Address base kinds. Eleven constants with no alias, valued 0 to 10.
     */
    final public static class an_address_base_kind_tag {
        final public static an_address_base_kind_tag abk_routine = new an_address_base_kind_tag("abk_routine");
        final public static an_address_base_kind_tag abk_variable = new an_address_base_kind_tag("abk_variable");
        final public static an_address_base_kind_tag abk_constant = new an_address_base_kind_tag("abk_constant");
        final public static an_address_base_kind_tag abk_temporary = new an_address_base_kind_tag("abk_temporary");
        final public static an_address_base_kind_tag abk_uuidof = new an_address_base_kind_tag("abk_uuidof");
        final public static an_address_base_kind_tag abk_typeid = new an_address_base_kind_tag("abk_typeid");
        final public static an_address_base_kind_tag abk_cli_typeid = new an_address_base_kind_tag("abk_cli_typeid");
        final public static an_address_base_kind_tag abk_cli_array = new an_address_base_kind_tag("abk_cli_array");
        final public static an_address_base_kind_tag abk_label = new an_address_base_kind_tag("abk_label");
        final public static an_address_base_kind_tag abk_param_ref = new an_address_base_kind_tag("abk_param_ref");
        /**
         * Value 10. swigToEnum(11) throws.
         */
        final public static an_address_base_kind_tag abk_last = new an_address_base_kind_tag("abk_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * The direct index serves codes 0 to 10, for example swigToEnum(1) gives abk_variable.
         */
        public static an_address_base_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_address_base_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the eleven constants in declaration order.
         */
        private an_address_base_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_address_base_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private an_address_base_kind_tag(String swigName, an_address_base_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Index equals value for all eleven entries.
         */
        private static final an_address_base_kind_tag[] swigValues = { abk_routine, abk_variable, abk_constant, abk_temporary, abk_uuidof, abk_typeid, abk_cli_typeid, abk_cli_array, abk_label, abk_param_ref, abk_last };
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }



    /**
     * Operator kinds. 123 constants with no alias, valued 0 to 122. This is the only tag class
     * here that overrides equals and hashCode.
     */
    final public static class an_expr_operator_kind_tag {
        /**
         * Value 0. eok_assign falls at 74 and eok_call at 106, each by its position in the list.
         */
        final public static an_expr_operator_kind_tag eok_address_of = new an_expr_operator_kind_tag("eok_address_of");
        final public static an_expr_operator_kind_tag eok_reference_to = new an_expr_operator_kind_tag("eok_reference_to");
        final public static an_expr_operator_kind_tag eok_handle_to = new an_expr_operator_kind_tag("eok_handle_to");
        final public static an_expr_operator_kind_tag eok_indirect = new an_expr_operator_kind_tag("eok_indirect");
        final public static an_expr_operator_kind_tag eok_ref_indirect = new an_expr_operator_kind_tag("eok_ref_indirect");
        final public static an_expr_operator_kind_tag eok_cast = new an_expr_operator_kind_tag("eok_cast");
        final public static an_expr_operator_kind_tag eok_lvalue_cast = new an_expr_operator_kind_tag("eok_lvalue_cast");
        final public static an_expr_operator_kind_tag eok_ref_cast = new an_expr_operator_kind_tag("eok_ref_cast");
        final public static an_expr_operator_kind_tag eok_lvalue_adjust = new an_expr_operator_kind_tag("eok_lvalue_adjust");
        final public static an_expr_operator_kind_tag eok_class_rvalue_adjust = new an_expr_operator_kind_tag("eok_class_rvalue_adjust");
        final public static an_expr_operator_kind_tag eok_box = new an_expr_operator_kind_tag("eok_box");
        final public static an_expr_operator_kind_tag eok_handle_to_box = new an_expr_operator_kind_tag("eok_handle_to_box");
        final public static an_expr_operator_kind_tag eok_unbox = new an_expr_operator_kind_tag("eok_unbox");
        final public static an_expr_operator_kind_tag eok_unbox_lvalue = new an_expr_operator_kind_tag("eok_unbox_lvalue");
        final public static an_expr_operator_kind_tag eok_base_class_cast = new an_expr_operator_kind_tag("eok_base_class_cast");
        final public static an_expr_operator_kind_tag eok_derived_class_cast = new an_expr_operator_kind_tag("eok_derived_class_cast");
        final public static an_expr_operator_kind_tag eok_pm_base_class_cast = new an_expr_operator_kind_tag("eok_pm_base_class_cast");
        final public static an_expr_operator_kind_tag eok_pm_derived_class_cast = new an_expr_operator_kind_tag("eok_pm_derived_class_cast");
        final public static an_expr_operator_kind_tag eok_dynamic_cast = new an_expr_operator_kind_tag("eok_dynamic_cast");
        final public static an_expr_operator_kind_tag eok_ref_dynamic_cast = new an_expr_operator_kind_tag("eok_ref_dynamic_cast");
        final public static an_expr_operator_kind_tag eok_bool_cast = new an_expr_operator_kind_tag("eok_bool_cast");
        final public static an_expr_operator_kind_tag eok_array_to_pointer = new an_expr_operator_kind_tag("eok_array_to_pointer");
        final public static an_expr_operator_kind_tag eok_dot_vacuous_destructor_call = new an_expr_operator_kind_tag("eok_dot_vacuous_destructor_call");
        final public static an_expr_operator_kind_tag eok_points_to_vacuous_destructor_call = new an_expr_operator_kind_tag("eok_points_to_vacuous_destructor_call");
        final public static an_expr_operator_kind_tag eok_assume = new an_expr_operator_kind_tag("eok_assume");
        final public static an_expr_operator_kind_tag eok_noexcept = new an_expr_operator_kind_tag("eok_noexcept");
        final public static an_expr_operator_kind_tag eok_parens = new an_expr_operator_kind_tag("eok_parens");
        final public static an_expr_operator_kind_tag eok_negate = new an_expr_operator_kind_tag("eok_negate");
        final public static an_expr_operator_kind_tag eok_unary_plus = new an_expr_operator_kind_tag("eok_unary_plus");
        final public static an_expr_operator_kind_tag eok_complement = new an_expr_operator_kind_tag("eok_complement");
        final public static an_expr_operator_kind_tag eok_not = new an_expr_operator_kind_tag("eok_not");
        final public static an_expr_operator_kind_tag eok_vector_not = new an_expr_operator_kind_tag("eok_vector_not");
        final public static an_expr_operator_kind_tag eok_vector_fill = new an_expr_operator_kind_tag("eok_vector_fill");
        final public static an_expr_operator_kind_tag eok_xconj = new an_expr_operator_kind_tag("eok_xconj");
        final public static an_expr_operator_kind_tag eok_real_part = new an_expr_operator_kind_tag("eok_real_part");
        final public static an_expr_operator_kind_tag eok_imag_part = new an_expr_operator_kind_tag("eok_imag_part");
        final public static an_expr_operator_kind_tag eok_post_incr = new an_expr_operator_kind_tag("eok_post_incr");
        final public static an_expr_operator_kind_tag eok_post_decr = new an_expr_operator_kind_tag("eok_post_decr");
        final public static an_expr_operator_kind_tag eok_pre_incr = new an_expr_operator_kind_tag("eok_pre_incr");
        final public static an_expr_operator_kind_tag eok_pre_decr = new an_expr_operator_kind_tag("eok_pre_decr");
        final public static an_expr_operator_kind_tag eok_add = new an_expr_operator_kind_tag("eok_add");
        final public static an_expr_operator_kind_tag eok_subtract = new an_expr_operator_kind_tag("eok_subtract");
        final public static an_expr_operator_kind_tag eok_multiply = new an_expr_operator_kind_tag("eok_multiply");
        final public static an_expr_operator_kind_tag eok_divide = new an_expr_operator_kind_tag("eok_divide");
        final public static an_expr_operator_kind_tag eok_remainder = new an_expr_operator_kind_tag("eok_remainder");
        final public static an_expr_operator_kind_tag eok_jmultiply = new an_expr_operator_kind_tag("eok_jmultiply");
        final public static an_expr_operator_kind_tag eok_jdivide = new an_expr_operator_kind_tag("eok_jdivide");
        final public static an_expr_operator_kind_tag eok_fjadd = new an_expr_operator_kind_tag("eok_fjadd");
        final public static an_expr_operator_kind_tag eok_jfadd = new an_expr_operator_kind_tag("eok_jfadd");
        final public static an_expr_operator_kind_tag eok_fjsubtract = new an_expr_operator_kind_tag("eok_fjsubtract");
        final public static an_expr_operator_kind_tag eok_jfsubtract = new an_expr_operator_kind_tag("eok_jfsubtract");
        final public static an_expr_operator_kind_tag eok_padd = new an_expr_operator_kind_tag("eok_padd");
        final public static an_expr_operator_kind_tag eok_psubtract = new an_expr_operator_kind_tag("eok_psubtract");
        final public static an_expr_operator_kind_tag eok_pdiff = new an_expr_operator_kind_tag("eok_pdiff");
        final public static an_expr_operator_kind_tag eok_shiftl = new an_expr_operator_kind_tag("eok_shiftl");
        final public static an_expr_operator_kind_tag eok_shiftr = new an_expr_operator_kind_tag("eok_shiftr");
        final public static an_expr_operator_kind_tag eok_and = new an_expr_operator_kind_tag("eok_and");
        final public static an_expr_operator_kind_tag eok_or = new an_expr_operator_kind_tag("eok_or");
        final public static an_expr_operator_kind_tag eok_xor = new an_expr_operator_kind_tag("eok_xor");
        final public static an_expr_operator_kind_tag eok_eq = new an_expr_operator_kind_tag("eok_eq");
        final public static an_expr_operator_kind_tag eok_ne = new an_expr_operator_kind_tag("eok_ne");
        final public static an_expr_operator_kind_tag eok_gt = new an_expr_operator_kind_tag("eok_gt");
        final public static an_expr_operator_kind_tag eok_lt = new an_expr_operator_kind_tag("eok_lt");
        final public static an_expr_operator_kind_tag eok_ge = new an_expr_operator_kind_tag("eok_ge");
        final public static an_expr_operator_kind_tag eok_le = new an_expr_operator_kind_tag("eok_le");
        final public static an_expr_operator_kind_tag eok_spaceship = new an_expr_operator_kind_tag("eok_spaceship");
        final public static an_expr_operator_kind_tag eok_vector_eq = new an_expr_operator_kind_tag("eok_vector_eq");
        final public static an_expr_operator_kind_tag eok_vector_ne = new an_expr_operator_kind_tag("eok_vector_ne");
        final public static an_expr_operator_kind_tag eok_vector_gt = new an_expr_operator_kind_tag("eok_vector_gt");
        final public static an_expr_operator_kind_tag eok_vector_lt = new an_expr_operator_kind_tag("eok_vector_lt");
        final public static an_expr_operator_kind_tag eok_vector_ge = new an_expr_operator_kind_tag("eok_vector_ge");
        final public static an_expr_operator_kind_tag eok_vector_le = new an_expr_operator_kind_tag("eok_vector_le");
        final public static an_expr_operator_kind_tag eok_gnu_min = new an_expr_operator_kind_tag("eok_gnu_min");
        final public static an_expr_operator_kind_tag eok_gnu_max = new an_expr_operator_kind_tag("eok_gnu_max");
        final public static an_expr_operator_kind_tag eok_assign = new an_expr_operator_kind_tag("eok_assign");
        final public static an_expr_operator_kind_tag eok_add_assign = new an_expr_operator_kind_tag("eok_add_assign");
        final public static an_expr_operator_kind_tag eok_subtract_assign = new an_expr_operator_kind_tag("eok_subtract_assign");
        final public static an_expr_operator_kind_tag eok_multiply_assign = new an_expr_operator_kind_tag("eok_multiply_assign");
        final public static an_expr_operator_kind_tag eok_divide_assign = new an_expr_operator_kind_tag("eok_divide_assign");
        final public static an_expr_operator_kind_tag eok_remainder_assign = new an_expr_operator_kind_tag("eok_remainder_assign");
        final public static an_expr_operator_kind_tag eok_shiftl_assign = new an_expr_operator_kind_tag("eok_shiftl_assign");
        final public static an_expr_operator_kind_tag eok_shiftr_assign = new an_expr_operator_kind_tag("eok_shiftr_assign");
        final public static an_expr_operator_kind_tag eok_and_assign = new an_expr_operator_kind_tag("eok_and_assign");
        final public static an_expr_operator_kind_tag eok_or_assign = new an_expr_operator_kind_tag("eok_or_assign");
        final public static an_expr_operator_kind_tag eok_xor_assign = new an_expr_operator_kind_tag("eok_xor_assign");
        final public static an_expr_operator_kind_tag eok_padd_assign = new an_expr_operator_kind_tag("eok_padd_assign");
        final public static an_expr_operator_kind_tag eok_psubtract_assign = new an_expr_operator_kind_tag("eok_psubtract_assign");
        final public static an_expr_operator_kind_tag eok_bassign = new an_expr_operator_kind_tag("eok_bassign");
        final public static an_expr_operator_kind_tag eok_land = new an_expr_operator_kind_tag("eok_land");
        final public static an_expr_operator_kind_tag eok_lor = new an_expr_operator_kind_tag("eok_lor");
        final public static an_expr_operator_kind_tag eok_vector_land = new an_expr_operator_kind_tag("eok_vector_land");
        final public static an_expr_operator_kind_tag eok_vector_lor = new an_expr_operator_kind_tag("eok_vector_lor");
        final public static an_expr_operator_kind_tag eok_comma = new an_expr_operator_kind_tag("eok_comma");
        final public static an_expr_operator_kind_tag eok_subscript = new an_expr_operator_kind_tag("eok_subscript");
        final public static an_expr_operator_kind_tag eok_vector_subscript = new an_expr_operator_kind_tag("eok_vector_subscript");
        final public static an_expr_operator_kind_tag eok_dot_field = new an_expr_operator_kind_tag("eok_dot_field");
        final public static an_expr_operator_kind_tag eok_points_to_field = new an_expr_operator_kind_tag("eok_points_to_field");
        final public static an_expr_operator_kind_tag eok_pm_field = new an_expr_operator_kind_tag("eok_pm_field");
        final public static an_expr_operator_kind_tag eok_pm_points_to_field = new an_expr_operator_kind_tag("eok_pm_points_to_field");
        final public static an_expr_operator_kind_tag eok_dot_pm_func_ptr = new an_expr_operator_kind_tag("eok_dot_pm_func_ptr");
        final public static an_expr_operator_kind_tag eok_points_to_pm_func_ptr = new an_expr_operator_kind_tag("eok_points_to_pm_func_ptr");
        final public static an_expr_operator_kind_tag eok_dot_static = new an_expr_operator_kind_tag("eok_dot_static");
        final public static an_expr_operator_kind_tag eok_points_to_static = new an_expr_operator_kind_tag("eok_points_to_static");
        final public static an_expr_operator_kind_tag eok_virtual_function_ptr = new an_expr_operator_kind_tag("eok_virtual_function_ptr");
        final public static an_expr_operator_kind_tag eok_question = new an_expr_operator_kind_tag("eok_question");
        final public static an_expr_operator_kind_tag eok_vector_question = new an_expr_operator_kind_tag("eok_vector_question");
        final public static an_expr_operator_kind_tag eok_call = new an_expr_operator_kind_tag("eok_call");
        final public static an_expr_operator_kind_tag eok_dot_member_call = new an_expr_operator_kind_tag("eok_dot_member_call");
        final public static an_expr_operator_kind_tag eok_points_to_member_call = new an_expr_operator_kind_tag("eok_points_to_member_call");
        final public static an_expr_operator_kind_tag eok_dot_pm_call = new an_expr_operator_kind_tag("eok_dot_pm_call");
        final public static an_expr_operator_kind_tag eok_points_to_pm_call = new an_expr_operator_kind_tag("eok_points_to_pm_call");
        final public static an_expr_operator_kind_tag eok_cli_subscript = new an_expr_operator_kind_tag("eok_cli_subscript");
        final public static an_expr_operator_kind_tag eok_va_start = new an_expr_operator_kind_tag("eok_va_start");
        final public static an_expr_operator_kind_tag eok_va_arg = new an_expr_operator_kind_tag("eok_va_arg");
        final public static an_expr_operator_kind_tag eok_va_end = new an_expr_operator_kind_tag("eok_va_end");
        final public static an_expr_operator_kind_tag eok_va_copy = new an_expr_operator_kind_tag("eok_va_copy");
        final public static an_expr_operator_kind_tag eok_va_start_single_operand = new an_expr_operator_kind_tag("eok_va_start_single_operand");
        final public static an_expr_operator_kind_tag eok_lvalue = new an_expr_operator_kind_tag("eok_lvalue");
        final public static an_expr_operator_kind_tag eok_await = new an_expr_operator_kind_tag("eok_await");
        final public static an_expr_operator_kind_tag eok_yield = new an_expr_operator_kind_tag("eok_yield");
        final public static an_expr_operator_kind_tag eok_splice = new an_expr_operator_kind_tag("eok_splice");
        final public static an_expr_operator_kind_tag eok_error = new an_expr_operator_kind_tag("eok_error");
        /**
         * Value 122, the largest. It still fits a Java byte, so a byte holding any of these codes
         * stays non-negative.
         */
        final public static an_expr_operator_kind_tag eok_last = new an_expr_operator_kind_tag("eok_last");

        final public int swigValue() { return swigValue; }

        public String toString() { return swigName; }

        /**
         * All codes 0 to 122 are served by the direct index. swigToEnum(123) fails the bounds test
         * and throws after the scan.
         */
        public static an_expr_operator_kind_tag swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            for (int i = 0; i < swigValues.length; i++)
                if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
            throw new IllegalArgumentException("No enum " + an_expr_operator_kind_tag.class + " with value " + swigValue);
        }

        /**
         * Numbers the 123 constants by post-increment in declaration order.
         */
        private an_expr_operator_kind_tag(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private an_expr_operator_kind_tag(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue+1;
        }

        private an_expr_operator_kind_tag(String swigName, an_expr_operator_kind_tag swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue+1;
        }

        /**
         * Delegates to Object, so equality stays identity. Because the constants are the only
         * instances, equals and == agree.
         */
        public  boolean equals(Object obj) { return super.equals(obj); }
        /**
         * Delegates to Object's identity hash, which stays consistent with the identity equals
         * above.
         */
        public  int hashCode() { return super.hashCode(); }

        /**
         * Index equals value for all 123 entries, in declaration order.
         */
        private static final an_expr_operator_kind_tag[] swigValues = { eok_address_of, eok_reference_to, eok_handle_to, eok_indirect, eok_ref_indirect, eok_cast, eok_lvalue_cast, eok_ref_cast, eok_lvalue_adjust, eok_class_rvalue_adjust, eok_box, eok_handle_to_box, eok_unbox, eok_unbox_lvalue, eok_base_class_cast, eok_derived_class_cast, eok_pm_base_class_cast, eok_pm_derived_class_cast, eok_dynamic_cast, eok_ref_dynamic_cast, eok_bool_cast, eok_array_to_pointer, eok_dot_vacuous_destructor_call, eok_points_to_vacuous_destructor_call, eok_assume, eok_noexcept, eok_parens, eok_negate, eok_unary_plus, eok_complement, eok_not, eok_vector_not, eok_vector_fill, eok_xconj, eok_real_part, eok_imag_part, eok_post_incr, eok_post_decr, eok_pre_incr, eok_pre_decr, eok_add, eok_subtract, eok_multiply, eok_divide, eok_remainder, eok_jmultiply, eok_jdivide, eok_fjadd, eok_jfadd, eok_fjsubtract, eok_jfsubtract, eok_padd, eok_psubtract, eok_pdiff, eok_shiftl, eok_shiftr, eok_and, eok_or, eok_xor, eok_eq, eok_ne, eok_gt, eok_lt, eok_ge, eok_le, eok_spaceship, eok_vector_eq, eok_vector_ne, eok_vector_gt, eok_vector_lt, eok_vector_ge, eok_vector_le, eok_gnu_min, eok_gnu_max, eok_assign, eok_add_assign, eok_subtract_assign, eok_multiply_assign, eok_divide_assign, eok_remainder_assign, eok_shiftl_assign, eok_shiftr_assign, eok_and_assign, eok_or_assign, eok_xor_assign, eok_padd_assign, eok_psubtract_assign, eok_bassign, eok_land, eok_lor, eok_vector_land, eok_vector_lor, eok_comma, eok_subscript, eok_vector_subscript, eok_dot_field, eok_points_to_field, eok_pm_field, eok_pm_points_to_field, eok_dot_pm_func_ptr, eok_points_to_pm_func_ptr, eok_dot_static, eok_points_to_static, eok_virtual_function_ptr, eok_question, eok_vector_question, eok_call, eok_dot_member_call, eok_points_to_member_call, eok_dot_pm_call, eok_points_to_pm_call, eok_cli_subscript, eok_va_start, eok_va_arg, eok_va_end, eok_va_copy, eok_va_start_single_operand, eok_lvalue, eok_await, eok_yield, eok_splice, eok_error, eok_last };
        /**
         * Reset to 0 by this initializer after the 123 constants have been numbered.
         */
        private static int swigNext = 0;
        private final int swigValue;
        private final String swigName;
    }
}
