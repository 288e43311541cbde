/*
 * Checks the recording switch. With snapshots.enabled set to false for the context, a commit
 * records nothing. Setting the system property to true at run time then turns recording on for
 * later commits, while a TestDisabledObject persisted in the same commit still gets no snapshot.
 */
package org.seldania.snapshot.model.test.snapshot;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.seldania.model.entity.TestDisabledObject;
import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@TestPropertySource(properties = { "snapshots.enabled = false" })
public class SnapshotSwitchTest extends SeldaniaSnapshotRepositoryTest {

	@Test
	@Transactional
	public void testSwitchedOff_systemPropertyTurnsOn_disabledClassStaysOut() {
		new TestSimpleObjectBuilder(this.entityManager).setName("off").buildOne();
		this.commitAndStart();
		Assertions.assertEquals(List.of(), this.recordedClassNames());

		// Read after startup, this system property takes effect over the false test property for
		// the commits that follow.
		System.setProperty("snapshots.enabled", "true");
		try {
			this.entityManager.persist(new TestDisabledObject());
			new TestSimpleObjectBuilder(this.entityManager).setName("on").buildOne();
			this.commitAndStart();
		} finally {
			// Cleared in finally so that a failure cannot leave the property set for other tests
			// in the same JVM.
			System.clearProperty("snapshots.enabled");
		}
		Assertions.assertEquals(List.of(TestSimpleObject.class.getName()), this.recordedClassNames());
		// Only one Snapshot row exists, because the first commit, made while recording was off,
		// created none.
		Assertions.assertEquals(1L, this.entityManager.createQuery("select count(s) from Snapshot s").getSingleResult());
	}

	private List<String> recordedClassNames() {
		return this.entityManager.createQuery("select e.entity.modelClassName from SnapshotEntity e", String.class).getResultList();
	}

}
