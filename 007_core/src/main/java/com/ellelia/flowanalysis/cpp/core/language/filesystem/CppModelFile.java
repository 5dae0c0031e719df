/*
 * Models one C/C++ source file: its location, an id reference to its project, id references to the
 * simple types found in it, and itself as its single unit. Instances are made from a path plus
 * project name and id, from a testable input, or rebuilt through an
 * ILanguageElementCreationProcessor. The rebuild reads the "FileAbsolutePath" and "Project"
 * entries that processElement writes. Equality, hashing and the unique key all come from
 * getIdentifier, which joins the unified absolute path with the project's name and identifier.
 * initialize sets a locator on the parse context before parsing, and addTypes appends types while
 * clearing the serialized flag.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppModelElement;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.api.IDecoratorForSerializableObject;
import com.ellelia.flowanalysis.cpp.core.language.utils.URepository;
import com.ellelia.flowanalysis.cpp.core.parser.EdgParser;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.flowanalysis.cpp.core.parser.ParseException;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;

import java.io.File;
import java.io.Serializable;

/**
 * A class representing a cpp file
 */
public class CppModelFile
    extends CppModelElement
    implements Serializable, IDecoratorForSerializableObject, ICppModelFile
{
    private static final long serialVersionUID = 6961962368031067962L;

    /**
     * Joins path, project name and project identifier in getIdentifier; CppModelFileFactory splits
     * on it and takes a project only when there are exactly three parts.
     */
    public final static String SEPARATOR = "||";

    /**
     * Null when built from a null input or an empty stored path; getIdentifier and processElement
     * handle null, but getName requires it non-null.
     */
    private File _file;

    /** Identifiers of simple types in the file */
    private IModelId<CppSimpleGeneralType>[] _generalTypesIds = ModelIdFactory.getArrayOfModelIdentifiers(CppSimpleGeneralType.EMPTY);

    /** Identifier of the project */
    private final IModelId<IModelProject> _projectId;

    /** Identifiers of the units of this file */
    @SuppressWarnings("unchecked")
    private transient IModelId<IModelUnit>[] _unitsIds = ModelIdFactory.getArrayOfModelIdentifiers(new IModelUnit[0]);

    /**
     * Transient, so it reads false after deserialization; set only through setSerialized and
     * cleared by addTypes.
     */
    private transient boolean _bSerialized = false;

    /**
     * Used when no testable input is available but the project name and id are known; the project
     * comes from the project factory keyed by both.
     */
    CppModelFile(File file, String sProjectName, String sProjectId) {
        _projectId = ModelIdFactory.getModelIdentifier(CppModelProject.Factory.getInstance(sProjectName, sProjectId));
        _file = file;
        // The file lists itself as its only unit, which keeps _unitsIds non-empty in every
        // constructor.
        _unitsIds = ModelIdFactory.getArrayOfModelIdentifiers(new IModelUnit[] {this});
    }

    CppModelFile(IFileTestableInput fileTestableInput) {
        // Only project-aware inputs carry a project; any other input, and null, gets the empty
        // project.
        if (fileTestableInput instanceof IProjectFileTestableInput) {
            final IProjectFileTestableInput in = (IProjectFileTestableInput)fileTestableInput;
            _projectId = ModelIdFactory.getModelIdentifier(
                CppModelProject.Factory.getInstance(in.getProjectName(), in.getProjectId()));
        } else {
            _projectId = ModelIdFactory.getModelIdentifier(CppModelProject.Factory.getEmptyInstance());
        }

        // A null input leaves the file null, so getIdentifier returns "".
        if (fileTestableInput != null) {
            _file = fileTestableInput.getFileLocation();
        } else {
            _file = null;
        }

        _unitsIds = ModelIdFactory.getArrayOfModelIdentifiers(new IModelUnit[] {this});
    }

    public CppModelFile(ILanguageElementCreationProcessor elementCreationProcessor, final String sKey) {
        super(elementCreationProcessor, sKey);

        // The path was stored after unifyPath in processElement and is passed through recoverPath
        // here; an empty value means no file.
        String sAbsolutePath = elementCreationProcessor.getString("FileAbsolutePath");
        if (UString.isEmpty(sAbsolutePath)) {
            _file = null;
        } else {
            _file = new File(PathMapper.getInstance().recoverPath(sAbsolutePath));
        }

        // Reads back as a model id the project id string that processElement stored under the same
        // key.
        _projectId = elementCreationProcessor.getModel("Project");

        _unitsIds = ModelIdFactory.getArrayOfModelIdentifiers(new IModelUnit[] {this});
    }

    /**
     * Parses the given IL data file with the given parser
     * @throws ParseException
     */
    @Override
    public void initialize(final EdgParser parser, final File ilDataFile)
        throws ParseException
    {
        try {
            // The locator must be on the context before the parser runs.
            prepareForParsing(parser.getParseContext());
            parser.parse(ilDataFile);

        } catch (ParseException e) {
            // ParseException passes through unchanged; any other Throwable, Errors included, is
            // wrapped so callers only need to handle ParseException.
            throw e;

        } catch (Throwable t) {
            // wrap any not parse exceptions to ParseExceptions
            throw new ParseException(t);
        }
    }

    private static void prepareForParsing(final ParseContext parseContext) {
        // Stores the repository locator on the context under the "#LOCATOR" property.
        parseContext.setProperty("#LOCATOR", URepository.getLocator(parseContext));
    }

    /**
     * Returns the name of the file.
     * @return  String: the name of the file
     */
    @Override
    public String getName() {
        return _file.getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Files are equal when their identifiers match, so two objects for the same path and
        // project compare equal, and any two files without a location also compare equal because
        // both identifiers are "".
        if (!(obj instanceof CppModelFile)) {
            return false;
        }
        return getIdentifier().equals(((CppModelFile)obj).getIdentifier());
    }

    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    /**
     * Returns the project to which the file belongs. Project implements
     * {@link IModelProject} interface
     * @return the project of the file.
     */
    @Override
    public final IModelProject getProject() {
        return _projectId.getModel();
    }

    @Override
    public String getIdentifier() {
        if (_file == null) {
            return ""; //$NON-NLS-1$
        }
        StringBuilder builder = new StringBuilder();
        // For example, "/work/a.c||demo||p1" for project "demo" with id "p1", or just the unified
        // path when the project resolves to null.
        builder.append(PathMapper.getInstance().unifyPath(_file.getAbsolutePath()));
        final IModelProject project = _projectId.getModel();
        if (project != null) {
            builder.append(CppModelFile.SEPARATOR);
            builder.append(project.getName());
            builder.append(CppModelFile.SEPARATOR);
            builder.append(project.getIdentifier());
        }
        return builder.toString();
    }

    @Override
    public boolean isBinary() {
        return false;
    }


    @Override
    public final IModelType[] getTypes() {
        // Resolves the stored ids to general types, then maps each one to its simple type.
        return toSimpleTypes(LanguageModelUtils.arrayOfIdentifiersToListOfModels(_generalTypesIds)
            .toArray(new CppSimpleGeneralType[_generalTypesIds.length]));
    }

    @Override
    public synchronized void addTypes(AbstractCppModelType[] aTypes) {
        // Resolves the existing ids, appends the converted new types, and stores a new id array;
        // duplicates are kept. Clearing _bSerialized marks the file as changed since it was last
        // serialized.
        _generalTypesIds = ModelIdFactory.getArrayOfModelIdentifiers(UArrays.concatenate(LanguageModelUtils
            .arrayOfIdentifiersToListOfModels(_generalTypesIds).toArray(new CppSimpleGeneralType[_generalTypesIds.length]), toGeneralTypes(aTypes)));
        _bSerialized = false;
    }

    public boolean isSerialized() {
        return _bSerialized;
    }

    public void setSerialized(boolean bSerialized) {
        _bSerialized = bSerialized;
    }

    private static CppSimpleGeneralType[] toGeneralTypes(AbstractCppModelType[] types) {
        // An empty input returns the shared empty constant instead of a new array.
        if (types.length == 0) {
            return CppSimpleGeneralType.EMPTY;
        }
        CppSimpleGeneralType[] result = new CppSimpleGeneralType[types.length];
        for (int i = 0; i < types.length; ++i) {
            result[i] = types[i].toGeneralType();
        }

        return result;
    }

    private static AbstractCppModelType[] toSimpleTypes(CppSimpleGeneralType[] generalTypes) {
        if (generalTypes.length == 0) {
            return AbstractCppModelType.EMPTY;
        }
        AbstractCppModelType[] result = new AbstractCppModelType[generalTypes.length];
        for (int i = 0; i < generalTypes.length; ++i) {
            result[i] = generalTypes[i].getSimpleType();
        }

        return result;
    }


    @Override
    public Object getDecoratedObject() {
        return this;
    }

    @Override
    public void setDecoratedObject(Object object) {
    }

    @Override
    public void processElement(ILanguageElementProcessor languageElementProcessor) {
        // Writes "" when there is no file, which the creation constructor turns back into a null
        // file.
        String sFileAbsolutePath = ""; //$NON-NLS-1$
        if (_file != null) {
            sFileAbsolutePath = PathMapper.getInstance().unifyPath(_file.getAbsolutePath());
        }
        languageElementProcessor.processString("FileAbsolutePath", sFileAbsolutePath);

        languageElementProcessor.processString("Project", _projectId.getId());
        // Besides storing the project id, it hands the project model to the processor's stack.
        languageElementProcessor.addToProcessingStack(_projectId.getModel());
    }

    @Override
    protected String calculateUniqueKey() {
        // Appends the identifier to the parent's key and hashes the result, so the key changes
        // with path or project.
        StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
        sb.append(getIdentifier());
        return LangKeyGenUtil.hashLanguageElement(sb.toString());
    }
}
