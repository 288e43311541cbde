/*
 * Builds side-by-side comparisons of a model's state: its live entity, regenerated through the
 * snapshot generator, against a stored snapshot, or any two references against each other. Each
 * side becomes comparison data holding the parsed JSON model data, a deserialized model and its
 * relationship rows. The union of both sides' attribute names, minus hidden fields, is sorted, and
 * reflection on the model class sorts each name into a simple, translated, model, collection,
 * embedded or localized kind. Each kind builds its own attribute with left and right values,
 * rendered as strings where they are scalars. Any non-equal attribute marks the whole comparison
 * modified, and a missing right side marks it new.
 */
package org.seldania.snapshot.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.Embedded;

import org.apache.commons.lang3.StringUtils;
import org.seldania.model.entity.Category;
import org.seldania.model.entity.LocalizedModel;
import org.seldania.model.entity.LocalizedString;
import org.seldania.model.entity.Model;
import org.seldania.model.entity.ModelReference;
import org.seldania.model.valueobjects.ValueObject;
import org.seldania.services.impl.LocalizedMessageService;
import org.seldania.services.impl.LocalizedObjectService;
import org.seldania.snapshot.model.annotation.SnapshotHiddenField;
import org.seldania.snapshot.model.annotation.SnapshotJsonEmbedded;
import org.seldania.snapshot.model.converter.CustomSnapshotConverter;
import org.seldania.snapshot.model.entity.SnapshotEntity;
import org.seldania.snapshot.model.entity.SnapshotRelationship;
import org.seldania.snapshot.model.repository.SnapshotGenerator;
import org.seldania.snapshot.model.repository.SnapshotRepository;
import org.seldania.snapshot.model.snapshot.ModelReferenceWithSnapshot;
import org.seldania.snapshot.model.snapshot.SnapshotComparison;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonCollectionAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonData;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedComplexAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonModelAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonSimpleAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

/**
 * Compares two states of a model attribute by attribute. The left side is the current or first
 * state, and the right side is the stored or second state.
 * Each call runs in one read-only transaction, so the live state's lazy collections can be read.
 */
@Service
@Transactional(readOnly = true)
public class SnapshotComparerService {

	private static final Logger logger = LoggerFactory.getLogger(SnapshotComparerService.class);

	/**
	 * Serves stored snapshot lookups, loading of live model entities and the relationship rows of
	 * a stored snapshot.
	 */
	@Autowired
	private SnapshotRepository repository;
	
	/**
	 * Not required for injection, yet getCurrentData calls it for every side that has no stored
	 * snapshot, so comparisons against live state need a generator bean.
	 */
	@Autowired(required = false)
	private SnapshotGenerator snapshotGenerator;
	
	/**
	 * Resolves a LocalizedString to the single value shown at the top level of a localized
	 * attribute.
	 */
	@Autowired
	private LocalizedObjectService localizedObjectService;
	
	/**
	 * Turns enum values into labels, using keys of the form "<uncapitalized enum type
	 * name>.<constant>".
	 */
	@Autowired
	private LocalizedMessageService messageSource;
	
	/**
	 * Fixed day-first patterns, used whatever locale is passed in; the locale reaches only enum
	 * labels and custom converters.
	 */
	private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private final DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	// Stored JSON may hold properties that the class has since dropped.
	private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Delegates by class name, so both overloads query snapshots by the same fully qualified name.
	 */
	public <T extends Model> List<SnapshotVersion> getVersions(Class<T> modelClass, Long modelId) {
		return getVersions(modelClass.getName(), modelId);
	}

	/**
	 * compareWithLatestVersion takes element 0 as the latest version, so the order the repository
	 * returns decides which snapshot counts as latest.
	 */
	public List<SnapshotVersion> getVersions(String modelClassName, Long modelId) {
		return repository.findSnapshotEntities(modelClassName, modelId);
	}

	public <T extends Model> SnapshotComparison compareWithLatestVersion(Class<T> modelClass, Long modelId, Locale locale) {
		return compareWithLatestVersion(modelClass.getName(), modelId, locale);
	}

	/**
	 * The left side is always the live state. The right side is the first stored version, or null
	 * when none exists, which makes the comparison NEW.
	 */
	public SnapshotComparison compareWithLatestVersion(String modelClassName, Long modelId, Locale locale) {
		var versions = getVersions(modelClassName, modelId);
		var currentVersion = getCurrentVersion(modelClassName, modelId);
		SnapshotVersion latestVersion = null;
		if (!versions.isEmpty()) {
			latestVersion = versions.get(0);
		}
		return compareVersions(currentVersion, latestVersion, locale);
	}

	public <T extends Model> SnapshotComparison compareWithVersion(Class<T> modelClass, Long modelId, Long selectedVersion, Locale locale) {
		return compareWithVersion(modelClass.getName(), modelId, selectedVersion, locale);
	}

	/**
	 * The selected version is matched with equals on the boxed model version number. If nothing
	 * matches, the right side is null and the result is NEW rather than an error.
	 */
	public SnapshotComparison compareWithVersion(String modelClassName, Long modelId, Long selectedVersion, Locale locale) {
		var versions = getVersions(modelClassName, modelId);
		var currentVersion = getCurrentVersion(modelClassName, modelId);
		var otherVersion = versions.stream()
				.filter(version -> version.getEntity().getModelVersion().equals(selectedVersion))
				.findAny()
				.orElse(null);
		return compareVersions(currentVersion, otherVersion, locale);
	}

	/**
	 * Either reference may be null; that side then has no data, and a null right side gives a NEW
	 * result.
	 */
	public SnapshotComparison compareEntities(ModelReference left, ModelReference right, Locale locale) {
		var leftVersion = getSnapshotVersion(left, locale);
		var rightVersion = getSnapshotVersion(right, locale);
		return compareVersions(leftVersion, rightVersion, locale);
	}

	/**
	 * There are three cases. A reference carrying a snapshot is resolved through that snapshot. A
	 * reference without a model version means the live state. Any other reference is looked up by
	 * its model version.
	 */
	private SnapshotVersion getSnapshotVersion(ModelReference modelReference, Locale locale) {
		SnapshotVersion snapshotVersion = null;
		if (modelReference != null) {
			if (modelReference instanceof ModelReferenceWithSnapshot modelReferenceWithSnapshot) {
				// The attached snapshot is replaced with the repository's copy, loaded by id,
				// before the entity is looked up through it.
				modelReferenceWithSnapshot.setSnapshot(this.repository.findById(modelReferenceWithSnapshot.getSnapshot().getId()));
				snapshotVersion = repository.findSnapshotEntity(modelReferenceWithSnapshot);
			} else {
				if (modelReference.getModelVersion() == null) {
					snapshotVersion = this.getCurrentVersion(modelReference);
				} else {
					snapshotVersion = repository.findSnapshotEntity(modelReference);
				}
			}
		}
		return snapshotVersion;
	}

	private SnapshotVersion getCurrentVersion(String modelClassName, Long modelId) {
		ModelReference modelReference = new ModelReference();
		modelReference.setModelClassName(modelClassName);
		modelReference.setModelId(modelId);
		return getCurrentVersion(modelReference);
	}

	/**
	 * No snapshot is set on the version. createSnapshotComparisonData reads a version without a
	 * snapshot as a request for live data, built from the reference held here.
	 */
	private SnapshotVersion getCurrentVersion(ModelReference modelReference) {
		var version = new SnapshotVersion();
		version.setSnapshotEntity(new SnapshotEntity());
		version.getSnapshotEntity().setEntity(modelReference);

		return version;
	}

	/**
	 * Loads the entity by class name and id, then has the generator build comparison data from it,
	 * in the same shape as data built from a stored snapshot.
	 */
	private SnapshotComparisonData getCurrentData(ModelReference modelReference) {
		// Generate current snapshot of this model
		Model model = this.repository.findModelEntity(modelReference.getModelClassName(), modelReference.getModelId());
		return this.snapshotGenerator.generateDynamicSnapshot(model);
	}

	private SnapshotComparison compareVersions(SnapshotVersion currentVersion, SnapshotVersion otherVersion, Locale locale) {
		logger.debug("comparing versions: currentVersion = {}, otherVersion = {}",
				Optional.ofNullable(currentVersion).map(SnapshotVersion::getEntity).orElse(null),
				Optional.ofNullable(otherVersion).map(SnapshotVersion::getEntity).orElse(null));
		
		// The data for each side is built before the comparison is run, and either side may be
		// null.
		var comparison = new SnapshotComparison();

		comparison.setLeft(createSnapshotComparisonData(currentVersion));
		comparison.setRight(createSnapshotComparisonData(otherVersion));

		calculateComparisonResult(comparison, locale);

		return comparison;
	}

	/**
	 * Attributes are added in sorted name order. A null attribute, such as an embedded field that
	 * is null on both sides, is left out and does not affect the result. For example, with three
	 * attributes of which one differs, the result is MODIFIED. With no right side, the result is
	 * NEW whatever the attributes say.
	 */
	private void calculateComparisonResult(SnapshotComparison comparison, Locale locale) {
		SnapshotComparison.Result globalResult = SnapshotComparison.Result.EQUAL;

		Collection<String> attributeNames = getAttributeNames(comparison);
		for (String attributeName : attributeNames) {
			SnapshotComparisonAttribute<?> attribute = getAttributeComparison(comparison, attributeName, locale);
			if (attribute != null) {
				if (attribute.getResult() != SnapshotComparison.Result.EQUAL) {
					globalResult = SnapshotComparison.Result.MODIFIED;
				}
				comparison.getAttributes().add(attribute);
			}
		}

		if (comparison.getRight() == null) {
			comparison.setResult(SnapshotComparison.Result.NEW);
		} else {
			comparison.setResult(globalResult);
		}
	}

	/**
	 * The TreeSet removes duplicates and sorts names alphabetically. It gathers JSON keys and
	 * relationship names from both sides, so an attribute present on only one side is still
	 * compared.
	 */
	private Collection<String> getAttributeNames(SnapshotComparison comparison) {
		Set<String> attributeNames = new TreeSet<>();

		attributeNames.addAll(getAttributeNamesFromModelData(comparison.getLeft()));
		attributeNames.addAll(getAttributeNamesFromModelData(comparison.getRight()));
		attributeNames.addAll(getAttributeNamesFromRelationships(comparison.getLeft()));
		attributeNames.addAll(getAttributeNamesFromRelationships(comparison.getRight()));

		// Filter out model hidden fields
		this.removeSnapshotHiddenFields(attributeNames, comparison);

		return attributeNames;
	}

	private void removeSnapshotHiddenFields(Set<String> attributeNames, SnapshotComparison comparison) {
		var comparisonData = this.getComparisonData(comparison);
		var modelReference = comparisonData.getEntity().getEntity();
		if (modelReference == null) {
			return;
		}
		try {
			Class<?> clazz = Class.forName(modelReference.getModelClassName());
			Set<String> snapshotFields = attributeNames.stream()
					.filter(item -> this.isSnapshotShownField(clazz, item))
					.collect(Collectors.toSet());

			// The TreeSet is refilled rather than replaced by the collected set, so the names keep
			// their sorted order.
			attributeNames.clear();
			attributeNames.addAll(snapshotFields);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isSnapshotShownField(Class<?> clazz, String fieldName) {
		Field field = ReflectionUtils.findField(clazz, fieldName);
		if (field == null) {
			return false;
		}
		return !field.isAnnotationPresent(SnapshotHiddenField.class);
	}

	/**
	 * Field names come from the top-level keys of the JSON model data, in the order that JsonNode
	 * gives them.
	 */
	private List<String> getAttributeNamesFromModelData(SnapshotComparisonData comparisonData) {
		List<String> attributeNames = new ArrayList<>();
		if (comparisonData != null) {
			comparisonData.getModelData().fieldNames()
					.forEachRemaining(attributeNames::add);
		}
		return attributeNames;
	}

	private List<String> getAttributeNamesFromRelationships(SnapshotComparisonData comparisonData) {
		List<String> attributeNames = new ArrayList<>();
		if (comparisonData != null) {
			for (SnapshotRelationship relationship : comparisonData.getRelationships()) {
				attributeNames.add(relationship.getName());
			}
		}
		return attributeNames;
	}

	/**
	 * The kind of attribute and its display name are taken from the left side, or the right when
	 * the left is null. Values are then read from each side separately. SIMPLE and TRANSLATED
	 * share one attribute class, and TRANSLATED only sets its type. A null return leaves the
	 * attribute out of the comparison.
	 */
	private SnapshotComparisonAttribute<?> getAttributeComparison(SnapshotComparison comparison, String attributeName, Locale locale) {
		var attributeType = this.getAttributeType(comparison, attributeName);
		var fullAttributeName = this.getFullAttributeName(comparison, attributeName);
		SnapshotComparisonAttribute<?> attribute = null;

		switch (attributeType) {
			case SIMPLE:
				var simpleAttribute = new SnapshotComparisonSimpleAttribute();
				simpleAttribute.setName(fullAttributeName);
				simpleAttribute.setValueLeft(this.getAttributeValue(comparison.getLeft(), attributeName, locale));
				simpleAttribute.setValueRight(this.getAttributeValue(comparison.getRight(), attributeName, locale));
				attribute = simpleAttribute;
				break;
			case TRANSLATED:
				var translatedAttribute = new SnapshotComparisonSimpleAttribute();
				translatedAttribute.setType(SnapshotComparisonAttribute.AttributeType.TRANSLATED);
				translatedAttribute.setName(fullAttributeName);
				translatedAttribute.setValueLeft(this.getAttributeValue(comparison.getLeft(), attributeName, locale));
				translatedAttribute.setValueRight(this.getAttributeValue(comparison.getRight(), attributeName, locale));
				attribute = translatedAttribute;
				break;
			case MODEL:
				var relationshipAttribute = new SnapshotComparisonModelAttribute();
				relationshipAttribute.setName(fullAttributeName);
				relationshipAttribute.setValueLeft(this.getRelationshipValue(comparison.getLeft(), attributeName));
				relationshipAttribute.setValueRight(this.getRelationshipValue(comparison.getRight(), attributeName));
				attribute = relationshipAttribute;
				break;
			// Both lists are sorted by toString, then paired by class name and id in
			// compareCollections to build the indexed child rows.
			case COLLECTION:
				var collectionAttribute = new SnapshotComparisonCollectionAttribute();
				collectionAttribute.setName(fullAttributeName);
				collectionAttribute.setValueLeft(getRelationshipValues(comparison.getLeft(), attributeName));
				collectionAttribute.setValueRight(getRelationshipValues(comparison.getRight(), attributeName));
				collectionAttribute.setChildren(compareCollections(collectionAttribute));
				attribute = collectionAttribute;
				break;
			case EMBEDDED:
				Object valueLeft = getEmbeddedValue(comparison.getLeft(), attributeName);
				Object valueRight = getEmbeddedValue(comparison.getRight(), attributeName);
				// An embedded value that is null on both sides produces no row at all.
				if (valueLeft == null && valueRight == null) {
					return attribute;
				}

				var field = this.getField(comparison, attributeName);
				var snapshotJsonEmbeddedAnnotation = field.getAnnotation(SnapshotJsonEmbedded.class);
				if (snapshotJsonEmbeddedAnnotation != null) {
					CustomSnapshotConverter customSnapshotConverter = null;
					try {
						// A new converter is created through its no-argument constructor for each
						// compared attribute. If that fails, null is returned and the attribute is
						// left out.
						customSnapshotConverter = snapshotJsonEmbeddedAnnotation.converter().newInstance();
					} catch (Exception exception) {
						return attribute;
					}

					var embeddedComplexAttribute = new SnapshotComparisonEmbeddedComplexAttribute();
					embeddedComplexAttribute.setName(fullAttributeName);
					// The base result comes from the two raw values. The converter builds the
					// children first and then gets the whole attribute, so it can set the final
					// result from them.
					embeddedComplexAttribute.calculateResult(valueLeft, valueRight);
					
					embeddedComplexAttribute.setChildren(customSnapshotConverter.compareEmbeddedComplexValues(valueLeft, valueRight, locale));
					
					customSnapshotConverter.calculateEmbeddedAttributeResult(embeddedComplexAttribute);
					attribute = embeddedComplexAttribute;

					break;
				} else {
					var embeddedAttribute = new SnapshotComparisonEmbeddedAttribute();
					embeddedAttribute.setName(fullAttributeName);
					embeddedAttribute.setValueLeft(valueLeft);
					embeddedAttribute.setValueRight(valueRight);

					// Children are built by reflecting over the embedded objects' fields, and the
					// result is computed only after they are set, since it depends on them.
					embeddedAttribute.setChildren(this.compareEmbeddedValues(embeddedAttribute.getValueLeft(), embeddedAttribute.getValueRight(),
							fullAttributeName, locale));
					embeddedAttribute.calculateEmbeddedAttributeResult();
					attribute = embeddedAttribute;
				}
				break;
			case LOCALIZED_STRING:
				LocalizedString localizedStringLeft = getLocalizedStringValue(comparison.getLeft(), attributeName);
				LocalizedString localizedStringRight = getLocalizedStringValue(comparison.getRight(), attributeName);

				var localizedAttribute = new SnapshotComparisonEmbeddedAttribute();
				localizedAttribute.setName(fullAttributeName);
				// Each side's top-level value is whatever localizedObjectService returns for it.
				// The per-language differences are kept in the children.
				localizedAttribute.setValueLeft(Optional.ofNullable(localizedStringLeft).map(ls -> localizedObjectService.getValue(ls)).orElse(null));
				localizedAttribute.setValueRight(Optional.ofNullable(localizedStringRight).map(ls -> localizedObjectService.getValue(ls)).orElse(null));

				localizedAttribute.setChildren(this.compareLocalizedValues(localizedStringLeft, localizedStringRight));
				localizedAttribute.calculateEmbeddedAttributeResult();
				attribute = localizedAttribute;
				break;
			case LOCALIZED_MODEL:
				LocalizedModel<?> localizedModelLeft = getLocalizedModelValue(comparison.getLeft(), attributeName);
				LocalizedModel<?> localizedModelRight = getLocalizedModelValue(comparison.getRight(), attributeName);

				break;
		}
		return attribute;
	}

	/**
	 * Reads the deserialized model's field when that side has a model. Otherwise it converts the
	 * JSON subtree to the field's declared type. The model is missing when deserializing the
	 * stored JSON failed in createSnapshotComparisonData. Access errors are printed and give null.
	 */
	private Object getEmbeddedValue(SnapshotComparisonData comparisonData, String attributeName) {
		if (comparisonData == null) {
			return null;
		}
		Model model = comparisonData.getModel();
		Field field = getField(comparisonData, attributeName);
		Object embeddedValue = null;
		field.setAccessible(true);
		try {
			if (model != null) {
				embeddedValue = field.get(model);
			} else {
				embeddedValue = objectMapper.convertValue(comparisonData.getModelData().get(attributeName), field.getType());
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return embeddedValue;
	}

	/**
	 * Same read order as getEmbeddedValue: the model's field first, the JSON subtree converted to
	 * the field type otherwise, with the result cast to LocalizedString.
	 */
	protected LocalizedString getLocalizedStringValue(SnapshotComparisonData comparisonData, String attributeName) {
		if (comparisonData == null)
			return null;

		Model model = comparisonData.getModel();
		Field field = getField(comparisonData, attributeName);
		LocalizedString embeddedValue = null;
		field.setAccessible(true);
		try {
			if (model != null) {
				embeddedValue = (LocalizedString) field.get(model);
			} else {
				embeddedValue = (LocalizedString) objectMapper.convertValue(comparisonData.getModelData().get(attributeName), field.getType());
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return embeddedValue;
	}
	
	/**
	 * Same read order as getEmbeddedValue, with the result cast to LocalizedModel.
	 */
	protected LocalizedModel<?> getLocalizedModelValue(SnapshotComparisonData comparisonData, String attributeName) {
		if (comparisonData == null) {
			return null;
		}
		
		Model model = comparisonData.getModel();
		Field field = getField(comparisonData, attributeName);
		LocalizedModel<?> embeddedValue = null;
		field.setAccessible(true);
		try {
			if (model != null) {
				embeddedValue = (LocalizedModel<?>) field.get(model);
			} else {
				embeddedValue = (LocalizedModel<?>) objectMapper.convertValue(comparisonData.getModelData().get(attributeName), field.getType());
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return embeddedValue;
	}

	/**
	 * Merges the two objects' fields in a TreeMap keyed by field name, so the children come out
	 * sorted. The left pass creates rows and the right pass fills or adds them. For example, with
	 * left {street "A", zip "1"}, right {street "B", zip null} and prefix "customer.address", the
	 * rows are customer.address.street (A, B) and customer.address.zip (1, ""), because a null
	 * field renders as "".
	 */
	private List<SnapshotComparisonSimpleAttribute> compareEmbeddedValues(Object valueLeft, Object valueRight, String prefix, Locale locale) {
		if (valueLeft == null && valueRight == null) {
			return null;
		}

		Map<String, SnapshotComparisonSimpleAttribute> embeddedAttributes = new TreeMap<>();

		if (valueLeft != null) {
			// ReflectionUtils.doWithFields also walks superclass fields, so inherited fields
			// become children as well.
			ReflectionUtils.doWithFields(valueLeft.getClass(), field -> {
				if (this.excludeFieldFromEmbedded(field)) {
					return;
				}
				String fieldName = field.getName();
				String value = getAttributeValue(valueLeft, field, locale);
				// getAttributeValue gives "" for a null field, so a row is skipped only when
				// rendering itself yields null, such as a message lookup returning null.
				if (value != null) {
					var embeddedAttribute = new SnapshotComparisonSimpleAttribute();
					embeddedAttribute.setName(prefix + "." + fieldName);
					if (this.isTranslatedAttribute(field, fieldName)) {
						embeddedAttribute.setType(SnapshotComparisonAttribute.AttributeType.TRANSLATED);
					}
					embeddedAttribute.setValueLeft(value);
					embeddedAttributes.put(fieldName, embeddedAttribute);
				}
			});
		}

		if (valueRight != null) {
			ReflectionUtils.doWithFields(valueRight.getClass(), field -> {
				if (this.excludeFieldFromEmbedded(field)) {
					return;
				}
				String fieldName = field.getName();
				String value = getAttributeValue(valueRight, field, locale);
				if (value != null) {
					SnapshotComparisonSimpleAttribute embeddedAttribute = null;
					if (embeddedAttributes.containsKey(fieldName)) {
						embeddedAttribute = embeddedAttributes.get(fieldName);
					} else {
						embeddedAttribute = new SnapshotComparisonSimpleAttribute();
						if (this.isTranslatedAttribute(field, fieldName)) {
							embeddedAttribute.setType(SnapshotComparisonAttribute.AttributeType.TRANSLATED);
						}
						embeddedAttribute.setName(prefix + "." + fieldName);
						embeddedAttributes.put(fieldName, embeddedAttribute);
					}

					embeddedAttribute.setValueRight(value);
				}
			});
		}

		return new ArrayList<>(embeddedAttributes.values());
	}

	/**
	 * Static fields, such as constants, are left out of embedded children.
	 */
	private boolean excludeFieldFromEmbedded(final Field field) {
		return Modifier.isStatic(field.getModifiers());
	}
	
	/**
	 * Child names are "lang.<code>" with no attribute prefix, sorted by language code. A language
	 * present on only one side leaves the other side's value unset, and a language whose text is
	 * null on both sides gets no row.
	 */
	protected List<SnapshotComparisonSimpleAttribute> compareLocalizedValues(LocalizedString valueLeft, LocalizedString valueRight) {
		if (valueLeft == null && valueRight == null) {
			return Collections.emptyList();
		}
		
		Map<String, SnapshotComparisonSimpleAttribute> languages = new TreeMap<>();
		
		if (valueLeft != null) {
			valueLeft.getLanguageCodes().forEach(language -> {
				String fieldName = String.format("lang.%s", language);
				String value = valueLeft.get(language);
				if (value != null) {
					var embeddedAttribute = new SnapshotComparisonSimpleAttribute();
					embeddedAttribute.setName(fieldName);
					embeddedAttribute.setValueLeft(value);
					languages.put(fieldName, embeddedAttribute);
				}
			});
		}

		if (valueRight != null) {
			valueRight.getLanguageCodes().forEach(language -> {
				String fieldName = String.format("lang.%s", language);
				String value = valueRight.get(language);
				if (value != null) {
					SnapshotComparisonSimpleAttribute embeddedAttribute = null;
					if (languages.containsKey(fieldName)) {
						embeddedAttribute = languages.get(fieldName);
					} else {
						embeddedAttribute = new SnapshotComparisonSimpleAttribute();
						embeddedAttribute.setName(fieldName);
						languages.put(fieldName, embeddedAttribute);
					}

					embeddedAttribute.setValueRight(value);
				}
			});
		}
		
		return new ArrayList<>(languages.values());
	}

	/**
	 * Rows are numbered from 1. Left items come first, in list order, each paired with the right
	 * item that has the same class name and id. Right-only items follow and continue the
	 * numbering. For example, left [A, B] and right [B, C] give [1] A/none, [2] B/B and [3]
	 * none/C.
	 */
	private List<SnapshotComparisonModelAttribute> compareCollections(SnapshotComparisonCollectionAttribute comparedAttribute) {
		List<ModelReference> valueLeft = comparedAttribute.getValueLeft();
		List<ModelReference> valueRight = comparedAttribute.getValueRight();
		int index = 1;

		List<SnapshotComparisonModelAttribute> comparison = new ArrayList<>();
		if (valueLeft != null) {
			for (ModelReference modelReference : valueLeft) {
				var attribute = new SnapshotComparisonModelAttribute();
				attribute.setName(String.format("[%d]", index++));
				attribute.setValueLeft(modelReference);
				if (valueRight != null) {
					ModelReference referenceContainedInRight = getContainedModelReference(valueRight, modelReference);
					if (referenceContainedInRight != null) {
						attribute.setValueRight(referenceContainedInRight);
					}
				}
				comparison.add(attribute);
			}
		}

		if (valueRight != null) {
			for (ModelReference modelReference : valueRight) {
				if (valueLeft != null) {
					ModelReference referenceContainedInLeft = getContainedModelReference(valueLeft, modelReference);
					if (referenceContainedInLeft != null) {
						continue;
					}
				}
				var attribute = new SnapshotComparisonModelAttribute();
				attribute.setName(String.format("[%d]", index++));
				attribute.setValueRight(modelReference);
				comparison.add(attribute);
			}
		}
		return comparison;
	}

	/**
	 * Matches on class name and id only, not equals, so a reference that differs in other
	 * properties still counts as the same item. The first match wins.
	 */
	private ModelReference getContainedModelReference(List<ModelReference> list, ModelReference modelReference) {
		for (ModelReference item : list) {
			if (item.getModelClassName().equals(modelReference.getModelClassName()) && item.getModelId().equals(modelReference.getModelId())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Only the field's declared type decides: boolean or Boolean.
	 */
	private boolean isTranslatedAttribute(Field field, String attributeName) {
		return boolean.class.equals(field.getType()) || Boolean.class.equals(field.getType());
	}

	private boolean isLocalizedStringAttribute(Field field, String attributeName) {
		return LocalizedString.class.equals(field.getType());
	}
	
	/**
	 * This is an exact class match, so a field declared as a subtype of LocalizedModel is not
	 * caught here.
	 */
	private boolean isLocalizedModelAttribute(Field field, String attributeName) {
		return LocalizedModel.class.equals(field.getType());
	}

	private SnapshotRelationship.RelationshipType getRelationshipType(SnapshotComparison comparison, String attributeName) {
		SnapshotComparisonData comparisonData = getComparisonData(comparison);
		return getRelationshipType(comparisonData, attributeName);
	}

	/**
	 * The first relationship with that name decides the type. The result is null when the side has
	 * no relationship of that name.
	 */
	private SnapshotRelationship.RelationshipType getRelationshipType(SnapshotComparisonData snapshotComparisonData, String attributeName) {
		if (snapshotComparisonData == null) {
			return null;
		}
		return snapshotComparisonData.getRelationships().stream()
				.filter(relationship -> relationship.getName().equals(attributeName))
				.map(SnapshotRelationship::getType)
				.findFirst()
				.orElse(null);
	}

	/**
	 * If the side has no deserialized model, or the name isn't a field of its class, the
	 * reflective read throws. The raw JSON value is then used instead, so any exception here means
	 * a JSON fallback, not a failure.
	 */
	private String getAttributeValue(SnapshotComparisonData comparisonData, String attributeName, Locale locale) {
		if (comparisonData == null) {
			return null;
		}

		String attributeValue = null;

		try {
			attributeValue = this.getAttributeValueFromModel(comparisonData, attributeName, locale);
		} catch (Exception e) {
			attributeValue = this.getAttributeValueFromJson(comparisonData.getModelData(), attributeName);
		}

		return attributeValue;
	}

	private String getAttributeValueFromModel(SnapshotComparisonData comparisonData, String attributeName, Locale locale) throws NoSuchFieldException,
			SecurityException, IllegalArgumentException, IllegalAccessException {
		Model model = comparisonData.getModel();
		Field field = ReflectionUtils.findField(model.getClass(), attributeName);
		return this.getAttributeValue(model, field, locale);
	}

	/**
	 * A null value renders as "", while other values are rendered by type. For example, an enum
	 * field of type OrderStatus holding OPEN is looked up under the key "orderStatus.OPEN". Values
	 * that fit no other case use toString.
	 */
	private String getAttributeValue(Object obj, Field field, Locale locale) throws IllegalAccessException {
		field.setAccessible(true);
		Object value = field.get(obj);
		String attributeValue = "";
		if (value != null) {
			if (value instanceof Date) {
				attributeValue = this.dateFormatter.format(getLocalDate((Date) value));
			} else if (value instanceof LocalDate) {
				attributeValue = this.dateFormatter.format((LocalDate) value);
			} else if (value instanceof LocalDateTime) {
				attributeValue = this.datetimeFormatter.format((LocalDateTime) value);
			} else if (value instanceof LocalizedString) {
				attributeValue = ((LocalizedString) value).getDefaultText();
			} else if (value instanceof ValueObject) {
				attributeValue = ((ValueObject) value).getValue();
			} else if (value instanceof Enum) {
				String prefix = StringUtils.uncapitalize(field.getType().getSimpleName());
				attributeValue = messageSource.getMessage(prefix + "." + value);
			} else {
				attributeValue = value.toString();
			}
		}
		return attributeValue;
	}

	/**
	 * Uses the server's default time zone, so a Date close to midnight may render as a different
	 * day on hosts in different zones.
	 */
	private LocalDate getLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * Prefers the deserialized model's runtime class and otherwise loads the class named in the
	 * snapshot entity's reference. An unknown class name gives null.
	 */
	private Class<?> getComparisonClass(SnapshotComparisonData comparisonData) {
		if (comparisonData == null) {
			return null;
		}
		Model model = comparisonData.getModel();
		if (model != null) {
			return model.getClass();
		}
		String className = comparisonData.getEntity().getEntity().getModelClassName();
		if (className != null) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The field is resolved on the left side's class, or the right's. Embedding annotations win
	 * even when the name is also a JSON key. A JSON key on that same side then gives a scalar
	 * kind. Otherwise a ONE relationship gives MODEL, and anything else gives COLLECTION,
	 * including a name that appears only in the other side's relationships.
	 */
	protected SnapshotComparisonAttribute.AttributeType getAttributeType(SnapshotComparison comparison, String fieldName) {
		Field field = getField(comparison, fieldName);
		if (field.isAnnotationPresent(Embedded.class)  || field.isAnnotationPresent(SnapshotJsonEmbedded.class)) {
			return SnapshotComparisonAttribute.AttributeType.EMBEDDED;
		}
		
		SnapshotComparisonData comparisonData = getComparisonData(comparison);
		if (comparisonData.getModelData().has(fieldName)) {
			if (isTranslatedAttribute(field, fieldName)) {
				return SnapshotComparisonAttribute.AttributeType.TRANSLATED;
			}
			if (isLocalizedStringAttribute(field, fieldName)) {
				return SnapshotComparisonAttribute.AttributeType.LOCALIZED_STRING;
			}
			if (isLocalizedModelAttribute(field, fieldName)) {
				return SnapshotComparisonAttribute.AttributeType.LOCALIZED_MODEL;
			}
			return SnapshotComparisonAttribute.AttributeType.SIMPLE;
		}
		if (getRelationshipType(comparison, fieldName) == SnapshotRelationship.RelationshipType.ONE) {
			return SnapshotComparisonAttribute.AttributeType.MODEL;
		}
		return SnapshotComparisonAttribute.AttributeType.COLLECTION;
	}

	/**
	 * The left side is preferred, so the type, display name and hidden-field filter follow the
	 * left side's class whenever it exists.
	 */
	private SnapshotComparisonData getComparisonData(SnapshotComparison comparison) {
		return comparison.getLeft() != null ? comparison.getLeft() : comparison.getRight();
	}

	/**
	 * "id" and "version" are always shown as "model.id" and "model.version". Other names get a
	 * lowercase class prefix, so a Customer field "email" becomes "customer.email".
	 */
	protected String getFullAttributeName(SnapshotComparison comparison, String fieldName) {
		String fullAttributeName = null;

		if (fieldName.equals("id") || fieldName.equals("version")) {
			fullAttributeName = String.format("model.%s", fieldName);
		} else {
			SnapshotComparisonData comparisonData = getComparisonData(comparison);
			String prefix = calculatePrefix(comparisonData, fieldName);
			fullAttributeName = String.format("%s.%s", prefix, fieldName);
		}

		return fullAttributeName;
	}

	/**
	 * Needs a deserialized model on the chosen side, because the prefix comes from the model's
	 * runtime class.
	 */
	protected String calculatePrefix(SnapshotComparisonData snapshotComparisonData, String fieldName) {
		Class<? extends Model> modelClass = snapshotComparisonData.getModel().getClass();
		return calculatePrefix(modelClass, fieldName);
	}

	/**
	 * On Category and its subclasses, "name" and "description" share the prefix "category". For
	 * example, a ProductCategory field "name" gives "category", while its field "code" gives
	 * "productcategory".
	 */
	protected String calculatePrefix(Class<?> clazz, String fieldName) {
		String prefix;

		if (Category.class.isAssignableFrom(clazz)
				&& (fieldName.equals("name")
				|| fieldName.equals("description"))) {
			prefix = Category.class.getSimpleName().toLowerCase();
		} else {
			prefix = clazz.getSimpleName();
		}
		return prefix.toLowerCase();
	}

	/**
	 * ReflectionUtils.findField searches superclasses too. The result is null when the class can't
	 * be determined or declares no such field.
	 */
	protected Field getField(SnapshotComparisonData comparisonData, String fieldName) {
		Class<?> clazz = getComparisonClass(comparisonData);
		if (clazz != null) {
			return ReflectionUtils.findField(clazz, fieldName);
		}
		return null;
	}

	protected Field getField(SnapshotComparison comparison, String fieldName) {
		SnapshotComparisonData comparisonData = getComparisonData(comparison);
		Class<?> clazz = getComparisonClass(comparisonData);
		if (clazz == null) {
			return null;
		}
		return ReflectionUtils.findField(clazz, fieldName);
	}

	/**
	 * A JSON null or a missing field becomes an empty string, matching how a null model field is
	 * rendered. Objects and arrays are compared as their raw JSON text.
	 */
	private String getAttributeValueFromJson(JsonNode jsonNode, String attributeName) {
		String attributeValue = null;
		// path returns a missing node instead of null for an absent key, so the checks below never
		// see null.
		var node = jsonNode.path(attributeName);

		if (node.isTextual()) {
			attributeValue = node.asText();
		} else if (node.isBoolean()) {
			attributeValue = Boolean.toString(node.asBoolean());
		} else if (node.isNull() || node.isMissingNode()) {
			attributeValue = "";
		} else if (node.isNumber()) {
			attributeValue = node.asText();
		} else if (node.isObject()) {
			// TODO to show a comparison view of related json objects
			attributeValue = node.toString();
		} else if (node.isArray()) {
			// TODO to show a comparison view of related json objects
			attributeValue = node.toString();
		} else {
			// Reached only by node types outside the cases above, such as binary or POJO nodes.
			attributeValue = "<unknown-type: " + node.getNodeType() + ">";
		}
		return attributeValue;
	}

	/**
	 * If several relationships share the name, findAny may return any one of their targets.
	 */
	private ModelReference getRelationshipValue(SnapshotComparisonData snapshotComparisonData, String attributeName) {
		if (snapshotComparisonData == null) {
			return null;
		}
		return snapshotComparisonData.getRelationships().stream()
				.filter(relationship -> relationship.getName().equals(attributeName))
				.map(SnapshotRelationship::getTarget)
				.findAny()
				.orElse(null);
	}

	/**
	 * The targets are sorted by toString, so compareCollections numbers the rows in the same order
	 * on every call.
	 */
	private List<ModelReference> getRelationshipValues(SnapshotComparisonData snapshotComparisonData, String attributeName) {
		if (snapshotComparisonData == null) {
			return null;
		}
		return snapshotComparisonData.getRelationships().stream()
				.filter(relationship -> relationship.getName().equals(attributeName))
				.map(SnapshotRelationship::getTarget)
				.sorted(Comparator.comparing(ModelReference::toString))
				.collect(Collectors.toList());
	}

	/**
	 * A version without a snapshot stands for live state and is rebuilt from the entity. A stored
	 * snapshot is read from its JSON bytes, together with its relationship rows.
	 */
	private SnapshotComparisonData createSnapshotComparisonData(SnapshotVersion snapshotVersion) {
		if (snapshotVersion == null) {
			return null;
		}
		SnapshotEntity snapshotEntity = snapshotVersion.getSnapshotEntity();
		SnapshotComparisonData data;

		if (snapshotVersion.getSnapshot() == null) {
			data = this.getCurrentData(snapshotVersion.getEntity());

		} else {
			data = new SnapshotComparisonData();
			data.setSnapshot(snapshotVersion.getSnapshot());
			data.setEntity(snapshotEntity);
			data.setRelationships(repository.findSnapshotRelationships(snapshotEntity.getEntity()));

			try {
				// The JSON is parsed twice: once as a tree, for attribute names and the JSON
				// fallback, and once as the model class, for reflective reads. If the second parse
				// fails, the model stays null and reads fall back to the tree. The bytes are
				// decoded with the platform's default charset.
				data.setModelData(objectMapper.readTree(new String(snapshotEntity.getModelData())));
				data.setModel((Model) objectMapper.readValue(new String(snapshotEntity.getModelData()), Class.forName(snapshotEntity.getEntity().getModelClassName())));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return data;
	}
}
