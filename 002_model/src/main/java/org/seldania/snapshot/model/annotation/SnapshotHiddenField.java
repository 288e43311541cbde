package org.seldania.snapshot.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be set on model fields that are hidden in snapshots
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ 
	// Field-only target; runtime retention keeps it visible to reflection while model data is
	// serialized.
	ElementType.FIELD
})
public @interface SnapshotHiddenField {

	/**
	 * Key attribute for formatting the value in snapshot LOG logging
	 */
	String key() default "";
	
}
