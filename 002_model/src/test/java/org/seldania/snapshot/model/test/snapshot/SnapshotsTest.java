/*
 * Checks the snapshot versions and relationship records stored when a TestSimpleObject is created
 * or updated, with and without categories. Each test builds the object, commits with
 * commitAndStart, optionally changes it and commits again. It then reads the versions by class
 * name and id 1, decodes each version with getModelObjectFromVersion and counts its relationships.
 * Versions come back newest first: after an update, index 0 is the UPDATE and index 1 the CREATE.
 */
package org.seldania.snapshot.model.test.snapshot;

import java.util.List;

import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestCategoryBuilder;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.model.repository.TestSimpleObjectRepository;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.entity.SnapshotRelationship;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
public class SnapshotsTest extends SeldaniaSnapshotRepositoryTest {

	private static final Logger logger = LoggerFactory.getLogger(SnapshotsTest.class);

	@Autowired
	private TestSimpleObjectRepository testSimpleObjectRepository;

	@Test
	@Transactional
	public void testInsert_withoutCategories() throws Exception {
		this.entityManager.joinTransaction();

		// buildOne persists through the given entity manager. Only name and age are set, so no
		// categories are linked.
		new TestSimpleObjectBuilder(this.entityManager)
				.setName("name")
				.setAge(43)
				.buildOne();

		// The commit comes before any lookup, so the object and its snapshot are read in a later
		// transaction.
		this.commitAndStart();

		List<TestSimpleObject> findAll = this.testSimpleObjectRepository.findAll();
		Assertions.assertEquals(1, findAll.size());

		// The literal 1L assumes that the built object is the first to receive an id in this
		// test's database.
		List<SnapshotVersion> versions = this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), 1L);
		// One creation and no updates give exactly one version.
		Assertions.assertEquals(1, versions.size());

		// Check current version, after creation of model
		SnapshotVersion version = versions.get(0);
		Assertions.assertEquals(SnapshotAction.CREATE, version.getSnapshotEntity().getAction());

		// The decoded copy must carry the built values, name "name" and age 43.
		TestSimpleObject entity = getModelObjectFromVersion(version, TestSimpleObject.class);
		Assertions.assertNotNull(entity);
		Assertions.assertEquals("name", entity.getName());
		Assertions.assertEquals(43, entity.getAge());

		// Relationships are looked up by the version's entity. With no categories there are none.
		List<SnapshotRelationship> relationships = this.snapshotRepository.findSnapshotRelationships(version.getSnapshotEntity().getEntity());
		Assertions.assertEquals(0, relationships.size());
	}

	@Test
	@Transactional
	public void testInsert_withCategories() throws Exception {
		this.entityManager.joinTransaction();

		new TestSimpleObjectBuilder(this.entityManager)
				.setName("name")
				.setAge(43)
				.withCategories(1)
				.buildOne();

		this.commitAndStart();

		// Clearing after the commit makes findAll load the object and its category from the
		// database, not from the instances the builder left managed.
		this.entityManager.clear();

		List<TestSimpleObject> findAll = this.testSimpleObjectRepository.findAll();
		Assertions.assertEquals(1, findAll.size());

		List<SnapshotVersion> versions = this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), 1L);
		Assertions.assertEquals(1, versions.size());

		// Check current version, after creation of model
		SnapshotVersion version = versions.get(0);
		Assertions.assertEquals(SnapshotAction.CREATE, version.getSnapshotEntity().getAction());

		TestSimpleObject entity = getModelObjectFromVersion(version, TestSimpleObject.class);
		Assertions.assertNotNull(entity);
		Assertions.assertEquals("name", entity.getName());
		Assertions.assertEquals(43, entity.getAge());

		List<SnapshotRelationship> relationships = this.snapshotRepository.findSnapshotRelationships(version.getSnapshotEntity().getEntity());
		// The single category linked at creation gives one relationship.
		Assertions.assertEquals(1, relationships.size());
	}

	@Test
	@Transactional
	public void testUpdate_withoutCategories() throws Exception {
		this.entityManager.joinTransaction();

		TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager)
				.setName("name")
				.setAge(43)
				.buildOne();

		this.commitAndStart();

		// Changing the age from 43 to 44 and committing again must add a second version.
		model.setAge(44);
		this.testSimpleObjectRepository.update(model);

		this.commitAndStart();

		List<TestSimpleObject> findAll = this.testSimpleObjectRepository.findAll();
		Assertions.assertEquals(1, findAll.size());

		List<SnapshotVersion> versions = this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), 1L);
		// Two versions: the CREATE and the UPDATE.
		Assertions.assertEquals(2, versions.size());

		// Check current version, after update of model
		SnapshotVersion version1 = versions.get(0);
		Assertions.assertEquals(SnapshotAction.UPDATE, version1.getSnapshotEntity().getAction());

		// Index 0 is the newest version and must decode to age 44. Index 1 still decodes to 43, so
		// each version keeps its own copy of the model data.
		TestSimpleObject entity1 = getModelObjectFromVersion(version1, TestSimpleObject.class);
		Assertions.assertNotNull(entity1);
		Assertions.assertEquals("name", entity1.getName());
		Assertions.assertEquals(44, entity1.getAge());

		SnapshotVersion version0 = versions.get(1);
		Assertions.assertEquals(SnapshotAction.CREATE, version0.getSnapshotEntity().getAction());

		TestSimpleObject entity0 = getModelObjectFromVersion(version0, TestSimpleObject.class);
		Assertions.assertNotNull(entity0);
		Assertions.assertEquals("name", entity0.getName());
		Assertions.assertEquals(43, entity0.getAge());

		List<SnapshotRelationship> relationships1 = this.snapshotRepository.findSnapshotRelationships(version1.getSnapshotEntity().getEntity());
		// Neither version has categories, so both relationship counts are zero.
		Assertions.assertEquals(0, relationships1.size());

		List<SnapshotRelationship> relationships0 = this.snapshotRepository.findSnapshotRelationships(version0.getSnapshotEntity().getEntity());
		Assertions.assertEquals(0, relationships0.size());
	}

	@Test
	@Transactional
	public void testUpdate_withCategories() throws Exception {
		this.entityManager.joinTransaction();

		TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager)
				.setName("name")
				.setAge(43)
				.withCategories(1)
				.buildOne();

		this.commitAndStart();

		model.setAge(44);
		// A second category is added before the update, so the new version should reference two
		// categories and the old one still one.
		model.getCategories().add(new TestCategoryBuilder(this.entityManager).buildOne());
		this.testSimpleObjectRepository.update(model);

		this.commitAndStart();

		List<TestSimpleObject> findAll = this.testSimpleObjectRepository.findAll();
		Assertions.assertEquals(1, findAll.size());

		List<SnapshotVersion> versions = this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), 1L);
		Assertions.assertEquals(2, versions.size());

		// Check current version, after update of model
		SnapshotVersion version1 = versions.get(0);
		Assertions.assertEquals(SnapshotAction.UPDATE, version1.getSnapshotEntity().getAction());

		TestSimpleObject entity1 = getModelObjectFromVersion(version1, TestSimpleObject.class);
		Assertions.assertNotNull(entity1);
		Assertions.assertEquals("name", entity1.getName());
		Assertions.assertEquals(44, entity1.getAge());

		List<SnapshotRelationship> relationships1 = this.snapshotRepository.findSnapshotRelationships(version1.getSnapshotEntity().getEntity());
		// Two relationships: the category from creation plus the one added before the update.
		Assertions.assertEquals(2, relationships1.size());

		SnapshotVersion version0 = versions.get(1);
		Assertions.assertEquals(SnapshotAction.CREATE, version0.getSnapshotEntity().getAction());

		TestSimpleObject entity0 = getModelObjectFromVersion(version0, TestSimpleObject.class);
		Assertions.assertNotNull(entity0);
		Assertions.assertEquals("name", entity0.getName());
		Assertions.assertEquals(43, entity0.getAge());

		List<SnapshotRelationship> relationships0 = this.snapshotRepository.findSnapshotRelationships(version0.getSnapshotEntity().getEntity());
		// The CREATE version reports 1 while the UPDATE reports 2, so each version's getEntity()
		// keys its own set of relationships.
		Assertions.assertEquals(1, relationships0.size());
	}

}
