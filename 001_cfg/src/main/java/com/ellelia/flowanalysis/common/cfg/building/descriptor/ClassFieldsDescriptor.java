/*
 * Describes, for each model type, the lvalues that its code can use as fields: its declared fields
 * plus artificial fields added later, such as an accessor to the enclosing instance. Descriptors
 * are cached in a static concurrent map keyed by type, so getDescriptor returns one shared
 * instance per type until clear empties the cache. The constructor decides whether the
 * enclosing-instance accessor exists, and refreshVariables rebuilds the variable array whenever a
 * fake field is added. Lookups by name go through that array.
 */
package com.ellelia.flowanalysis.common.cfg.building.descriptor;

import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IStructuralElement;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClassFieldsDescriptor {

    public ILValue[] getVariables() {
        return _variables;
    }

    /**
     * Creates a new fake field access expression. Used for example when direct access to a java enclosing symbol must
     * be captured inside lambdaExpression.
     * 
     * @param name - the fake field name
     * @param type - general type of the field
     * @return the existing or newly created fake field
     */
    public synchronized IModelField getFakeSourceField(String name, IModelGeneralType type) {
        // Fake fields are keyed by name alone, so asking twice for the same name returns the first
        // field even if the second call passes another type.
        IModelField result = _compilerGeneratedFields.get(name);

        if (result == null) {
            result = new FakeModelField(_type, type, name, true);
            // The array is rebuilt after the insertion so that getVariables and getVariable see
            // the new field.
            _compilerGeneratedFields.put(name, result);

            //Add fake field expressions as variables
            refreshVariables();
        }

        return result;
    }

    public IModelField getEnclosingInstanceAccessor() {
        return _enclosingInstanceAccessor;
    }

    /**
     * Scans in array order, so a declared field wins over a fake field of the same name. An
     * instance field match is not returned as stored: a new access is built whose qualifier comes
     * from UCfgBuilder.findParentField for the field's declaring type. Other named variables are
     * returned as stored, and null comes back when nothing matches.
     */
    public ILValue getVariable(String name, CfgBuilder builder) {
        for (int i = 0; i < _variables.length; i++) {
            ILValue variable = _variables[i];
            if (variable instanceof FieldAccess) {
                IModelField field = ((FieldAccess) variable).getField();
                if (field.getName().equals(name)) {
                    return FieldAccess.getInstanceFieldAccess(field, UCfgBuilder.findParentField(builder,
                            field.getDeclaringType()));
                }
            } else if (variable instanceof INamedVariable) {
                if (((INamedVariable) variable).getName().equals(name)) {
                    return variable;
                }
            }
        }
        return null;
    }

    /**
     * Equality rests on the type alone, like hashCode, so two descriptors for the same type are
     * equal even if their fake fields differ.
     */
    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return _type.equals(((ClassFieldsDescriptor) other)._type);
    }

    public int hashCode() {
        return _type.hashCode();
    }

    public static ClassFieldsDescriptor getDescriptor(IModelType type) {
        // putIfAbsent settles races: if two threads build a descriptor for the same type, both get
        // the one stored first and the other instance is dropped.
        ClassFieldsDescriptor result = _DESCRIPTORS_CACHE.get(type);
        if (result == null) {
            ClassFieldsDescriptor newDescriptor = new ClassFieldsDescriptor(type);
            result = _DESCRIPTORS_CACHE.putIfAbsent(type, newDescriptor);
            if (result == null) {
                result = newDescriptor;
            }
        }
        return result;
    }

    public static void clear() {
        _DESCRIPTORS_CACHE.clear();
    }

    public static boolean isNonStaticNested(IModelType type) {
        long flags = type.getFlags();
        // True only for source types that are not static, are not enums and have a declaring type;
        // binary types always give false.
        return !type.isBinary() && !UFlags.isStatic(flags) && !UFlags.isEnum(flags) && type.getDeclaringType() != null;
    }

    /**
     * This method returns an lvalue expression representing accessing a field in a specific context.
     * 
     * @param field the field to create the expression for.
     * @param type current type context.
     * @return the access expression, or null if the field or the type is null
     */
    public static ILValue getFieldAccessDescriptor(IModelField field, IModelType type) {
        if (field == null || type == null) {
            return null;
        }

        // Static fields become global variables of the given type; all other fields become an
        // access through this of that type.
        if (UFlags.isStatic(field.getFlags())) {
            return GlobalVariable.getGlobalVariable(field, type);
        }

        return FieldAccess.getInstanceFieldAccess(field, ThisReference.get(type));
    }

    private ClassFieldsDescriptor(IModelType type) {
        _type = type;

        // Only lambdas, and non-static nested types that are not interfaces, are checked for a
        // link to the enclosing instance.
        if (UFlags.isLambdaExpression(_type.getFlags())
                || (isNonStaticNested(_type) && !UFlags.isInterface(_type.getFlags()))) {

            //Get parent declaring methods
            Set<IModelMethod> declaringMethods = new LinkedHashSet<>();

            IModelElement parent;
            // Walks up the parent chain while elements are structural and collects each enclosing
            // method, innermost first; the set drops repeats.
            for (IModelElement e = _type; e instanceof IStructuralElement; e = parent) {
                parent = ((IStructuralElement) e).getParent();

                if (parent instanceof IModelMethod) {
                    declaringMethods.add((IModelMethod) parent);
                }
            }

            // The accessor is skipped only when there is exactly one enclosing method and it is
            // static. For example, an anonymous class in a static method gets none, one in an
            // instance method gets one, and a lambda in an anonymous class inside a static method
            // (two enclosing methods) gets one.
            IModelMethod[] aDeclaringMethods = declaringMethods.toArray(new IModelMethod[declaringMethods.size()]);

            //If the only declaring method is static it can't access the enclosing instance field
            if (aDeclaringMethods.length != 1 || !UFlags.isStatic(aDeclaringMethods[0].getFlags())) {

                String accessorName = UModelElement.getArtificialEntityName("parent"); //$NON-NLS-1$

                // Typed with the general type of the declaring type, and also stored among the
                // fake fields, so it shows up in the variable array and getFakeSourceField with
                // its name returns it.
                _enclosingInstanceAccessor =
                        new FakeModelField(_type, _type.getDeclaringType().toGeneralType(), accessorName, true);

                //Add this fake field as the field that must have expression excluded or replaced by variables
                _compilerGeneratedFields.put(accessorName, _enclosingInstanceAccessor);
            }
        }

        //Init supported variables
        refreshVariables();
    }

    private void refreshVariables() {
        List<ILValue> result = new ArrayList<>();

        // Declared fields come first, then fake fields in insertion order, with the accessor first
        // when the constructor made one.
        IModelField[] fields = _type.getFields();
        for (int i = 0; i < fields.length; i++) {
            result.add(getFieldAccessDescriptor(fields[i], _type));
        }

        for (Iterator<IModelField> iter = _compilerGeneratedFields.values().iterator(); iter.hasNext();) {
            IModelField fakeField = iter.next();
            result.add(getFieldAccessDescriptor(fakeField, _type));
        }

        _variables = result.toArray(new ILValue[result.size()]);
    }

    private final IModelType _type;

    private IModelField _enclosingInstanceAccessor = null;

    /**
     * Insertion-ordered, so the variable array keeps a stable order.
     */
    private final Map<String, IModelField> _compilerGeneratedFields = new LinkedHashMap<>();

    /**
     * Replaced by a new array on each refresh rather than changed in place.
     */
    private ILValue[] _variables;

    private static final ConcurrentHashMap<IModelType, ClassFieldsDescriptor> _DESCRIPTORS_CACHE =
            new ConcurrentHashMap<>();

}
