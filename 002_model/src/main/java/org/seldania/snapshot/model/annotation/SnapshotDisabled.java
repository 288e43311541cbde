package org.seldania.snapshot.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation at model class level for disabling snapshot generation
 * (can't be used at attribute level) 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ 
	// Type-only target; runtime retention lets isAnnotationPresent find it when deciding whether
	// to snapshot a model.
	ElementType.TYPE
})
public @interface SnapshotDisabled {
}
