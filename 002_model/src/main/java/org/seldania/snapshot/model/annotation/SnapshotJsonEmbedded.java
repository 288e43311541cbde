package org.seldania.snapshot.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.seldania.snapshot.model.converter.CustomSnapshotConverter;

/**
 * Annotation to be set if the attribute is a composite model value that should be 
 * embedded as a JSON (e.g. attribute is a custom POJO)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ 
	// Field-only target; converter has no default, so every use must name a
	// CustomSnapshotConverter implementation.
	ElementType.FIELD
})
public @interface SnapshotJsonEmbedded {

	/**
	 * Converter for model values
	 */
	Class<? extends CustomSnapshotConverter> converter();
}
