/*
 * Reports whether a method or field carries an annotation whose type is listed in the test
 * configuration. Fields and methods each have their own lazily built matcher, keyed by the kind
 * "field" or "method". The configuration is read the first time a check needs it. cleanUp discards
 * both matchers, so the next check reads the configuration again.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.UXmlTableProperties;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UAnnotation {

	private static AnnotationTypeMatcher _fieldAnnotationsMatcher = new AnnotationTypeMatcher("field");
	private static AnnotationTypeMatcher _methodAnnotationsMatcher = new AnnotationTypeMatcher("method");

	/**
	 * The {0} placeholder is replaced with the matcher's kind to form the configuration key.
	 */
	private static final String _CUSTOM_JTEST_ANNOTATION_KEY_PATTERN = "com.ellelia.jtest.ioc.{0}.annotations"; //$NON-NLS-1$

	public static boolean isInjectingMethod(IModelMethod method) {
		for (IModelAnnotation annotation : method.getAnnotations()) {
			if(_methodAnnotationsMatcher.matches(annotation)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isInjectedField(IModelField field) {
		for (IModelAnnotation annotation : field.getAnnotations()) {
			if(_fieldAnnotationsMatcher.matches(annotation)) {
				return true;
			}
		}
		return false;
	}

	public static void cleanUp() {
		_fieldAnnotationsMatcher.cleanUp();
		_methodAnnotationsMatcher.cleanUp();
	}

	private static class AnnotationTypeMatcher  {

		private final String _sKind;
		private ITypeMatcher<IModelType> _matcher = null;

		public AnnotationTypeMatcher(String sKind) {
			_sKind = sKind;
		}

		/**
		 * The null check here is unsynchronized. initializeMatcher repeats it under the lock, so
		 * concurrent first calls build the matcher only once.
		 */
		public boolean matches(IModelAnnotation annotation) {
			if(_matcher == null) {
				initializeMatcher();
			}
			// Only the annotation type's simple type is matched against the configured range.
			return _matcher.match(annotation.getType().getSimpleType());
		}

		public void cleanUp() {
			_matcher = null;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private synchronized void initializeMatcher() {
			if (_matcher == null) {
				Map<String,String> initializedByTypes = new HashMap<String,String>();
				// An unset property defaults to the empty string, which is passed to the table
				// decoder.
				List<String> annotationTypes = UXmlTableProperties.decodeXmlTableOfStrings(FAGlobalProperties.INSTANCE.getTestConfigPropertyString(UFormat.format(_CUSTOM_JTEST_ANNOTATION_KEY_PATTERN,_sKind),"",null),1,2);
				for(String sAnnotationType : annotationTypes) {
					// Each configured type name is mapped to itself to build the map that
					// TypeRange expects.
					initializedByTypes.put(sAnnotationType, sAnnotationType);
				}
				_matcher = (ITypeMatcher)new TypeRange(initializedByTypes,true);
			}
		}
	}

}
