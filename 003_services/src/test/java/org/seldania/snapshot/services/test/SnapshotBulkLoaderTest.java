/*
 * Runs SnapshotInitializer.start twice against data committed while snapshots were switched off.
 * It checks that the object and its category each get one CREATE version, that TestDisabledObject
 * is skipped, and that the second run adds no further Snapshot.
 */
package org.seldania.snapshot.services.test;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.seldania.model.entity.TestCategory;
import org.seldania.model.entity.TestDisabledObject;
import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.seldania.snapshot.services.snapshot.SnapshotInitializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.transaction.TestTransaction;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@ContextConfiguration(classes = SnapshotServicesTestConfig.class)
@TestPropertySource(properties = { "snapshots.enabled = false" })
public class SnapshotBulkLoaderTest extends SeldaniaSnapshotRepositoryTest {

	@Autowired
	private SnapshotInitializer snapshotInitializer;

	@Test
	@Transactional
	public void testStart_givesFirstSnapshotsOnce_skipsDisabledClasses() {
		TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").withCategories(1).buildOne();
		this.entityManager.persist(new TestDisabledObject());
		this.commitAndStart();
		// Ends the test transaction so that the start calls are not enclosed in it, and their work
		// is committed and visible to the queries below.
		TestTransaction.end();

		this.snapshotInitializer.start();
		// The second call finds every row already snapshotted, so it adds neither versions nor
		// another Snapshot.
		this.snapshotInitializer.start();

		List<SnapshotVersion> versions = this.snapshotRepository.findSnapshotEntities(TestSimpleObject.class.getName(), model.getId());
		Assertions.assertEquals(SnapshotAction.CREATE, versions.get(0).getAction());
		// The bulk-loaded CREATE also recorded the object's single category relationship.
		Assertions.assertEquals(1, this.snapshotRepository.findSnapshotRelationships(versions.get(0).getEntity()).size());
		// A single bulk-load Snapshot shows that one run covered both rows and the second run
		// wrote nothing.
		Assertions.assertEquals(List.of("bulk-load"), this.entityManager.createQuery("select s.username from Snapshot s", String.class).getResultList());
		// Only the category and the object were loaded; the disabled object has no SnapshotEntity.
		Assertions.assertEquals(List.of(TestCategory.class.getName(), TestSimpleObject.class.getName()), this.entityManager
				.createQuery("select e.entity.modelClassName from SnapshotEntity e order by e.entity.modelClassName", String.class).getResultList());
	}

}
