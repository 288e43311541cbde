/*
 * Checks that TestSimpleObjectView, loaded as a projection through
 * TestSimpleObjectRepository.findById, carries the object's name and age and a non-null snapshot
 * audit info. The object is created and then updated in two committed transactions before the view
 * is loaded. The audit info is logged at info level so it can be inspected.
 */
package org.seldania.snapshot.model.test.snapshot;

import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.model.repository.TestSimpleObjectRepository;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.seldania.snapshot.model.test.snapshot.view.TestSimpleObjectView;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
public class TestSimpleObjectViewTest extends SeldaniaSnapshotRepositoryTest {

    private static final Logger logger = LoggerFactory.getLogger(TestSimpleObjectViewTest.class);

    @Autowired
    private TestSimpleObjectRepository testSimpleObjectRepository;

    @Test
    @Transactional
    public void testTestSimpleObjectView_withSnapshotAuditInfo() throws Exception {
        this.entityManager.joinTransaction();

        TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").setAge(43).buildOne();

        this.commitAndStart();

        // The 500 ms pause separates the create and update commits in time, so any timestamps
        // stored for them differ.
        Thread.sleep(500);
        model.setAge(44);
        this.testSimpleObjectRepository.update(model);

        this.commitAndStart();

        // Passing the view class makes findById return the projection instead of the entity.
        TestSimpleObjectView view = this.testSimpleObjectRepository.findById(model.getId(),
                TestSimpleObjectView.class);

        Assertions.assertEquals(model.getName(), view.getName());
        // model holds age 44 after the update, so this also checks that the view reflects the
        // latest committed state.
        Assertions.assertEquals(model.getAge(), view.getAge());
        Assertions.assertNotNull(view.getSnapshotAuditInfo());
        logger.info("AUDIT INFO: {}", view.getSnapshotAuditInfo());
    }

}
