package org.seldania.snapshot.model.converter;

import java.util.List;
import java.util.Locale;

import org.seldania.snapshot.model.snapshot.SnapshotComparisonAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedComplexAttribute;

/**
 * Interface to be implemented by any converter for custom types
 * 
 *
 */
public interface CustomSnapshotConverter {
	
	/**
	 * Ask for differences between "embedded" objects
	 * @param value1
	 * @param value2
	 * @param locale
	 * @return
	 */
	List<SnapshotComparisonAttribute<Object>> compareEmbeddedComplexValues(Object value1, Object value2, Locale locale);
	
	/**
	 * After calculation list of differences between value without taking into account possible differences
	 * in sublevels in the embedded object. Ask the converter for considering a light transformation in the result object
	 * if necessary
	 * @param result
	 */
	void calculateEmbeddedAttributeResult(SnapshotComparisonEmbeddedComplexAttribute result);
}
