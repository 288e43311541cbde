/*
 * Exercises SnapshotComparerService end to end. An object with simple, translated, reference,
 * collection, embedded and localized attributes is committed, changed and committed again. It is
 * then compared with its versions outside any transaction. The describe helper flattens each
 * returned attribute tree into a name-to-row map, so one equality check covers every attribute's
 * type, result and values. Further checks cover raw reference comparisons, a version whose stored
 * data no longer fits its class, and a class with no versions.
 */
package org.seldania.snapshot.services.test;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.seldania.model.entity.LocalizedString;
import org.seldania.model.entity.ModelReference;
import org.seldania.model.entity.TestCategory;
import org.seldania.model.entity.TestDetailedObject;
import org.seldania.model.entity.TestDetailedObject.Address;
import org.seldania.model.entity.TestDetailedObject.Dimensions;
import org.seldania.model.entity.TestDetailedObject.Status;
import org.seldania.model.entity.TestDisabledObject;
import org.seldania.model.entity.builder.TestCategoryBuilder;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.snapshot.ModelReferenceWithSnapshot;
import org.seldania.snapshot.model.snapshot.SnapshotComparison;
import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonCollectionAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedComplexAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonModelAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonSimpleAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.seldania.snapshot.services.SnapshotComparerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.transaction.TestTransaction;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@ContextConfiguration(classes = SnapshotServicesTestConfig.class)
public class SnapshotComparerServiceTest extends SeldaniaSnapshotRepositoryTest {

	@Autowired
	private SnapshotComparerService comparer;

	@Test
	@Transactional
	public void testCompareWithStoredVersion_comparesEachAttributeKind() {
		// Two categories let mainCategory and the collection change from the first to the second
		// between versions.
		TestCategory first = new TestCategoryBuilder(this.entityManager).buildOne();
		TestCategory second = new TestCategoryBuilder(this.entityManager).buildOne();
		TestDetailedObject model = new TestDetailedObject();
		// First state: name first, status OPEN, active, main category first, city Bilbao, width 2
		// and an English-only title.
		this.fill(model, "first", LocalDate.of(2024, 1, 31), Status.OPEN, true, first, "Bilbao", 2, Map.of("en", "Title"));
		model.getCategories().add(first);
		// Persisted alongside so that comparing an object that has no versions can be shown to
		// give NEW.
		TestDisabledObject withoutVersions = new TestDisabledObject();
		this.entityManager.persist(model);
		this.entityManager.persist(withoutVersions);
		this.commitAndStart();

		TestDetailedObject live = this.entityManager.find(TestDetailedObject.class, model.getId());
		// The second state changes every field except the street and the English title, and adds a
		// Spanish title. Secret also changes, because fill sets it to the name.
		this.fill(live, "second", LocalDate.of(2024, 2, 1), Status.CLOSED, false, second, "Madrid", 4, Map.of("en", "Title", "es", "Titulo"));
		// The first category stays in the collection and the second is added, so the collection
		// grows from one element to two.
		live.getCategories().add(second);
		// Stored before the class renamed a field.
		this.snapshotRepository.findSnapshotEntities(TestCategory.class.getName(), first.getId()).get(0).getSnapshotEntity().setModelData("{\"dropped\":1}".getBytes());
		this.commitAndStart();
		// The panel calls the service outside any transaction.
		TestTransaction.end();

		// Newest first: the UPDATE from the second commit, then the CREATE.
		List<SnapshotVersion> versions = this.comparer.getVersions(TestDetailedObject.class, model.getId());
		Assertions.assertEquals(List.of(SnapshotAction.UPDATE, SnapshotAction.CREATE), versions.stream().map(SnapshotVersion::getAction).collect(Collectors.toList()));
		// The latest version holds the committed second state, so comparing it with the live
		// object gives EQUAL.
		Assertions.assertEquals(Result.EQUAL, this.comparer.compareWithLatestVersion(TestDetailedObject.class, model.getId(), Locale.ENGLISH).getResult());

		// Compares with the CREATE version, whose model.version is 0. Each row puts the current
		// value on the left and the stored value on the right.
		SnapshotComparison comparison = this.comparer.compareWithVersion(TestDetailedObject.class.getName(), model.getId(), 0L, Locale.ENGLISH);
		Assertions.assertEquals(Result.MODIFIED, comparison.getResult());
		Map<String, String> rows = new TreeMap<>();
		comparison.getAttributes().forEach(attribute -> this.describe(attribute, rows));
		Map<String, String> expected = new TreeMap<>();
		// Rows built by describe read: type, result, then left|right for simple and model
		// attributes. Collection and embedded parents carry only type and result, and their
		// children follow as rows of their own.
		expected.put("model.id", "SIMPLE EQUAL 1|1");
		expected.put("model.version", "SIMPLE MODIFIED 1|0");
		expected.put("testdetailedobject.name", "SIMPLE MODIFIED second|first");
		// Dates are rendered as a two-digit day, a two-digit month, then a four-digit year.
		expected.put("testdetailedobject.date", "SIMPLE MODIFIED 01/02/2024|31/01/2024");
		// Enum values appear as the status. prefix followed by the constant name.
		expected.put("testdetailedobject.status", "SIMPLE MODIFIED status.CLOSED|status.OPEN");
		// The boolean attribute is typed TRANSLATED rather than SIMPLE.
		expected.put("testdetailedobject.active", "TRANSLATED MODIFIED false|true");
		expected.put("testdetailedobject.mainCategory", "MODEL MODIFIED 2|1");
		expected.put("testdetailedobject.categories", "COLLECTION MODIFIED");
		// Collection children are keyed by position. The first category is in both states. The
		// second exists only in the current state, so it is NEW with a null right side.
		expected.put("[1]", "MODEL EQUAL 1|1");
		expected.put("[2]", "MODEL NEW 2|null");
		// The address children keep the full testdetailedobject.address prefix, while the
		// dimensions children are prefixed only with dimensions.
		expected.put("testdetailedobject.address", "EMBEDDED MODIFIED");
		expected.put("testdetailedobject.address.street", "SIMPLE EQUAL Main|Main");
		expected.put("testdetailedobject.address.city", "SIMPLE MODIFIED Madrid|Bilbao");
		expected.put("testdetailedobject.dimensions", "EMBEDDED MODIFIED");
		expected.put("dimensions.width", "SIMPLE MODIFIED 4|2");
		expected.put("testdetailedobject.title", "EMBEDDED MODIFIED");
		// The localized title gives one lang. row per language; es exists only in the current
		// state, so it is NEW.
		expected.put("lang.en", "SIMPLE EQUAL Title|Title");
		expected.put("lang.es", "SIMPLE NEW Titulo|null");
		// The @SnapshotHiddenField secret is left out.
		Assertions.assertEquals(expected, rows);

		// A reference that carries the UPDATE's Snapshot stands for that stored version, while the
		// plain ModelReference below stands for the live object.
		ModelReferenceWithSnapshot updated = new ModelReferenceWithSnapshot();
		updated.setModelClassName(TestDetailedObject.class.getName());
		updated.setModelId(model.getId());
		updated.setSnapshot(versions.get(0).getSnapshot());
		ModelReference current = new ModelReference();
		current.setModelClassName(TestDetailedObject.class.getName());
		current.setModelId(model.getId());
		// UPDATE against CREATE differs. The live object against the UPDATE is EQUAL, because
		// nothing changed after the second commit.
		Assertions.assertEquals(Result.MODIFIED, this.comparer.compareEntities(updated, versions.get(1).getEntity(), Locale.ENGLISH).getResult());
		Assertions.assertEquals(Result.EQUAL, this.comparer.compareEntities(current, updated, Locale.ENGLISH).getResult());

		// The first category's CREATE data was overwritten with an unknown field only, so it
		// differs from the live category.
		Assertions.assertEquals(Result.MODIFIED, this.comparer.compareWithVersion(TestCategory.class, first.getId(), 0L, Locale.ENGLISH).getResult());
		// TestDisabledObject has no stored version, so the live object is reported as NEW.
		Assertions.assertEquals(Result.NEW, this.comparer.compareWithLatestVersion(TestDisabledObject.class, withoutVersions.getId(), Locale.ENGLISH).getResult());
	}

	/**
	 * Sets every compared field; secret receives the name, so it changes between the two states
	 * yet stays out of the compared rows.
	 */
	private void fill(TestDetailedObject model, String name, LocalDate date, Status status, boolean active, TestCategory mainCategory,
			String city, int width, Map<String, String> title) {
		model.setName(name);
		model.setDate(date);
		model.setStatus(status);
		model.setActive(active);
		model.setMainCategory(mainCategory);
		Address address = new Address();
		address.setStreet("Main");
		address.setCity(city);
		model.setAddress(address);
		Dimensions dimensions = new Dimensions();
		dimensions.setWidth(width);
		model.setDimensions(dimensions);
		model.setTitle(new LocalizedString(new TreeMap<>(title)));
		model.setSecret(name);
	}

	/**
	 * Flattens an attribute tree depth first into rows keyed by attribute name. The parent row is
	 * stored before its children, and a repeated name overwrites the earlier row.
	 */
	private void describe(SnapshotComparisonAttribute<?> attribute, Map<String, String> rows) {
		String row = attribute.getType() + " " + attribute.getResult();
		List<? extends SnapshotComparisonAttribute<?>> children = List.of();
		if (attribute instanceof SnapshotComparisonSimpleAttribute simple) {
			row += " " + simple.getValueLeft() + "|" + simple.getValueRight();
		} else if (attribute instanceof SnapshotComparisonModelAttribute reference) {
			row += " " + this.id(reference.getValueLeft()) + "|" + this.id(reference.getValueRight());
		} else if (attribute instanceof SnapshotComparisonCollectionAttribute collection) {
			children = collection.getChildren();
		} else if (attribute instanceof SnapshotComparisonEmbeddedAttribute embedded) {
			children = embedded.getChildren();
		} else if (attribute instanceof SnapshotComparisonEmbeddedComplexAttribute embedded) {
			children = embedded.getChildren();
		}
		// Kinds not matched above keep only the type and result, and have no children.
		rows.put(attribute.getName(), row);
		children.forEach(child -> this.describe(child, rows));
	}

	/**
	 * A null-safe model id, so a missing side of a reference prints as null.
	 */
	private Long id(ModelReference reference) {
		return reference == null ? null : reference.getModelId();
	}

}
