/*
 * Integration tests of the snapshot rules. Each test builds entities, then commits with
 * commitAndStart so that the versions recorded for the committed changes can be read back through
 * snapshotRepository. The tests check that a delete records a version without model data, that
 * serialization drops left-out fields and stores relationships as separate rows, and that a
 * dynamic snapshot describes uncommitted live changes without writing anything. Recorded
 * application events show the order in which snapshots were generated.
 */
package org.seldania.snapshot.model.test.snapshot;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.seldania.model.entity.TestCategory;
import org.seldania.model.entity.TestDetailedObject;
import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestCategoryBuilder;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.model.repository.TestSimpleObjectRepository;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.entity.SnapshotRelationship;
import org.seldania.snapshot.model.repository.SnapshotGenerator;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonData;
import org.seldania.snapshot.model.snapshot.SnapshotGeneratedEventData;
import org.seldania.snapshot.model.snapshot.SnapshotSerializer;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.transaction.annotation.Transactional;

/**
 * Makes the events field collect the SnapshotGeneratedEventData published during each test.
 */
@SpringBootTest
@RecordApplicationEvents
public class SnapshotRulesTest extends SeldaniaSnapshotRepositoryTest {

	@Autowired
	private TestSimpleObjectRepository testSimpleObjectRepository;

	@Autowired
	private SnapshotGenerator snapshotGenerator;

	@Autowired
	private ApplicationEvents events;

	@Test
	@Transactional
	public void testDelete_recordsVersionWithoutDataNorRelationships() {
		// Built with one category so that the CREATE version has a relationship row, which is
		// counted after the delete.
		TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").withCategories(1).buildOne();
		this.commitAndStart();

		this.testSimpleObjectRepository.deleteById(model.getId());
		this.commitAndStart();

		// Versions come back newest first, so index 0 is the DELETE and index 1 is the CREATE.
		List<SnapshotVersion> versions = this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), model.getId());
		Assertions.assertEquals(List.of(SnapshotAction.DELETE, SnapshotAction.CREATE), versions.stream().map(SnapshotVersion::getAction).collect(Collectors.toList()));
		// The DELETE version stores neither model data nor a model version; it only marks the
		// removal.
		Assertions.assertNull(versions.get(0).getSnapshotEntity().getModelData());
		Assertions.assertNull(versions.get(0).getEntity().getModelVersion());
		Assertions.assertEquals("seldania", versions.get(0).getSnapshot().getUsername());
		// One relationship row in total: the CREATE version's link to its category. The DELETE
		// version adds none.
		Assertions.assertEquals(1L, this.entityManager.createQuery("select count(r) from SnapshotRelationship r").getSingleResult());
		// Category CREATE, object CREATE, object DELETE
		Assertions.assertEquals(List.of(SnapshotAction.CREATE, SnapshotAction.CREATE, SnapshotAction.DELETE),
				this.events.stream(SnapshotGeneratedEventData.class).map(SnapshotGeneratedEventData::getAction).collect(Collectors.toList()));
	}

	@Test
	@Transactional
	public void testSerializer_leavesOutExcludedFieldsAndKeepsRelationships() throws Exception {
		// A detailed object with a password, a main category and the same category in its
		// collection covers the left-out fields and both relationship kinds.
		TestCategory category = new TestCategoryBuilder(this.entityManager).buildOne();
		TestDetailedObject model = new TestDetailedObject();
		model.setName("detailed");
		model.setPassword("secret");
		model.setMainCategory(category);
		model.getCategories().add(category);
		this.entityManager.persist(model);
		this.commitAndStart();

		// With a single commit, the first result is the CREATE written by that commit.
		SnapshotVersion version = this.snapshotRepository.findSnapshotEntities(TestDetailedObject.class.getName(), model.getId()).get(0);
		// Static, transient, Lob, ignored, Blob and excluded fields are left out; relationships are kept apart.
		Set<String> fieldNames = new TreeSet<>();
		// Parses the stored bytes as a JSON tree and collects its top-level field names.
		this.objectMapper.readTree(version.getSnapshotEntity().getModelData()).fieldNames().forEachRemaining(fieldNames::add);
		// Neither password nor the two relationship fields appear, while secret is still
		// serialized.
		Assertions.assertEquals(Set.of("id", "version", "name", "date", "status", "active", "address", "dimensions", "title", "secret"), fieldNames);

		List<SnapshotRelationship> relationships = this.snapshotRepository.findSnapshotRelationships(version.getEntity());
		// Each relationship is named after its field and typed ONE or MANY; sorting makes the
		// check independent of row order.
		Assertions.assertEquals(List.of("categories MANY", "mainCategory ONE"),
				relationships.stream().map(r -> r.getName() + " " + r.getType()).sorted().collect(Collectors.toList()));
		// Both relationship rows point at the same category by model id.
		Assertions.assertTrue(relationships.stream().allMatch(r -> category.getId().equals(r.getTarget().getModelId())));
		// getRelationshipFieldNames also works on a reference obtained through getReference, and
		// finds both relationship fields.
		Assertions.assertEquals(2, new SnapshotSerializer().getRelationshipFieldNames(this.entityManager.getReference(TestDetailedObject.class, model.getId())).size());
	}

	@Test
	@Transactional
	public void testDynamicSnapshot_describesLiveStateWithoutPersisting() {
		// Age 43 is committed, so the single stored CREATE version holds the old value.
		TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").setAge(43).withCategories(1).buildOne();
		this.commitAndStart();

		TestSimpleObject live = this.testSimpleObjectRepository.findById(model.getId()).get();
		// The change to 50 is made on the managed object and is never committed before the dynamic
		// snapshot is taken.
		live.setAge(50);
		SnapshotComparisonData data = this.snapshotGenerator.generateDynamicSnapshot(live);

		// Both the JSON data and the model object carry the uncommitted 50 rather than the stored
		// 43.
		Assertions.assertEquals(50, data.getModelData().get("age").asInt());
		Assertions.assertEquals(50, ((TestSimpleObject) data.getModel()).getAge());
		// A dynamic snapshot has no Snapshot row and no action, and its relationship has no
		// snapshot id, because nothing is persisted.
		Assertions.assertNull(data.getSnapshot());
		Assertions.assertNull(data.getEntity().getAction());
		Assertions.assertEquals(1, data.getRelationships().size());
		Assertions.assertNull(data.getRelationships().get(0).getSnapshotId());
		// Still one stored version, so generating the dynamic snapshot wrote no SnapshotEntity.
		Assertions.assertEquals(1, this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), model.getId()).size());
	}

}
