package org.seldania.snapshot.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that should be set for any ignored attribute in the model (classes that inherit
 * from Model)
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ 
	// Field-only target, kept at runtime so reflection can find it on model attributes.
	ElementType.FIELD
})
public @interface SnapshotModelDataIgnore {
}
