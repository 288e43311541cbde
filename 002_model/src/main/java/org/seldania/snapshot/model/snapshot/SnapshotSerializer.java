/*
 * Serializes a persistent model to JSON for snapshot storage. It writes the id and version, then
 * every field that qualifies on the concrete class and its superclasses up to Model. Fields that
 * point to other models, directly or through collections, are kept apart as relationships for
 * callers. The field lists are worked out once per concrete class and cached in two maps that
 * processModelClass fills together.
 */
package org.seldania.snapshot.model.snapshot;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Lob;
import javax.persistence.Transient;

import org.hibernate.Hibernate;
import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.annotation.SnapshotModelDataIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class SnapshotSerializer extends StdSerializer<Model> {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SnapshotSerializer.class);

	/**
	 * Returned through getExcludedModelFields, so a subclass can override that method to change
	 * which field names are skipped.
	 */
	private static final List<String> EXCLUDED_MODEL_FIELDS = Arrays.asList("id", "version", "serialVersionUID", "saveSnapshot", "password");

	/**
	 * Keyed by the unproxied concrete class, so a Hibernate proxy and the real entity share one
	 * cache entry.
	 */
	private final Map<Class<?>, List<Field>> modelSnapshotFieldsMap = new HashMap<>();
	private final Map<Class<?>, List<Field>> modelRelationshipFieldsMap = new HashMap<>();

	public SnapshotSerializer() {
		this(null);
	}

	public SnapshotSerializer(Class<Model> t) {
		super(t);
	}

	@Override
	@Transactional
	public void serialize(Model value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// Unproxying first makes reflection read the real entity's fields and not those of a lazy
		// proxy.
		Model object = Hibernate.unproxy(value, Model.class);

		gen.writeStartObject();
		// The id and version are written explicitly here, and are also on the excluded list so
		// they are not written a second time.
		gen.writeNumberField("id", object.getId());
		gen.writeNumberField("version", object.getVersion());
		List<Field> modelFields = this.getSnapshotFields(object);
		for (Field field : modelFields) {
			// A field that cannot be read is printed and skipped, and the rest of the object is
			// still written.
			try {
				String fieldName = field.getName();
				field.setAccessible(true);
				Object fieldValue = field.get(object);
				provider.defaultSerializeField(fieldName, fieldValue, gen);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		gen.writeEndObject();
	}

	/**
	 * Computes the fields on first use for a class; later calls return the cached list.
	 */
	public List<Field> getSnapshotFields(Model object) {
		Class<?> clazz = SnapshotSerializer.getModelClass(object);
		if (!this.modelSnapshotFieldsMap.containsKey(clazz)) {
			this.processModelClass(object);
		}
		return this.modelSnapshotFieldsMap.get(clazz);
	}

	public List<Field> getRelationshipFields(Model object) {
		Class<?> clazz = SnapshotSerializer.getModelClass(object);
		if (!this.modelRelationshipFieldsMap.containsKey(clazz)) {
			this.processModelClass(object);
		}
		return this.modelRelationshipFieldsMap.get(clazz);
	}

	/**
	 * Fills both caches in one pass. The walk starts at the concrete class and moves up through
	 * its superclasses, so a subclass's fields come before inherited ones, and it stops before
	 * Model and Object, leaving their fields out.
	 */
	private void processModelClass(Model model) {
		Class<?> modelClazz = SnapshotSerializer.getModelClass(model);
		List<Field> snapshotFields = new ArrayList<>();
		List<Field> relationshipFields = new ArrayList<>();
		Class<?> clazz = modelClazz;
		while (clazz != null && clazz != Model.class && clazz != Object.class) {
			Field[] declaredFields = clazz.getDeclaredFields();
			for (Field field : declaredFields) {
				// A field is skipped if its name is excluded, if it is static, or if it is marked
				// Transient, SnapshotModelDataIgnore or Lob.
				if (!this.getExcludedModelFields().contains(field.getName()) && !field.isAnnotationPresent(Transient.class)
						&& !field.isAnnotationPresent(SnapshotModelDataIgnore.class) && !field.isAnnotationPresent(Lob.class) && !Modifier.isStatic(field.getModifiers())) {
					String fieldName = field.getName();
					Class<?> fieldType = field.getType();
					field.setAccessible(true);

					// Blob fields are left out of both lists.
					if (Blob.class.isAssignableFrom(fieldType)) {
						continue;
					} else if (Model.class.isAssignableFrom(fieldType)) {
						relationshipFields.add(field);

					} else if (Collection.class.isAssignableFrom(fieldType)) {
						logger.debug("field type extends Collection: {} {}", fieldName, fieldType.getName());
						// Requires a generic declaration such as List<Tag>; the first type
						// argument must be a class, and it decides whether the collection holds
						// models (a relationship) or plain values (snapshot data).
						ParameterizedType collectionType = (ParameterizedType) field.getGenericType();
						Class<?> collectionClass = (Class<?>) collectionType.getActualTypeArguments()[0];
						if (Model.class.isAssignableFrom(collectionClass)) {
							relationshipFields.add(field);
						} else {
							snapshotFields.add(field);
						}

					} else {
						snapshotFields.add(field);
					}
				}
			}

			clazz = clazz.getSuperclass();
		}
		// Both maps are written together, so whenever one has an entry for a class the other has
		// one too.
		this.modelSnapshotFieldsMap.put(modelClazz, snapshotFields);
		this.modelRelationshipFieldsMap.put(modelClazz, relationshipFields);
	}

	public List<String> getRelationshipFieldNames(Model object) {
		return this.getRelationshipFields(object).stream().map(field -> {
			return field.getName();
		}).collect(Collectors.toList());
	}

	public List<String> getExcludedModelFields() {
		return EXCLUDED_MODEL_FIELDS;
	}

	/**
	 * Unproxies before reading the class, so the cache key is the entity type and not the
	 * generated proxy subclass.
	 */
	public static Class<?> getModelClass(Model object) {
		Model model = Hibernate.unproxy(object, Model.class);
		return model.getClass();
	}

}
