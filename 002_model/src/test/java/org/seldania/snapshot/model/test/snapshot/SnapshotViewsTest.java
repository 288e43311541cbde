/*
 * Tests the snapshot view queries of SnapshotRepository. Both tests create one TestSimpleObject
 * with age 43, commit, change the age to 44 and commit again. The first test fetches the current
 * view by id and version. The second fetches the full list and checks that it holds two views, the
 * first a CREATE and the last something else.
 */
package org.seldania.snapshot.model.test.snapshot;

import java.util.List;

import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.model.repository.TestSimpleObjectRepository;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.seldania.snapshot.model.view.SnapshotEntityView;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
public class SnapshotViewsTest extends SeldaniaSnapshotRepositoryTest {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotViewsTest.class);

    @Autowired
    private TestSimpleObjectRepository testSimpleObjectRepository;

    @Test
    @Transactional
    public void testFindCurrentSnapshotEntityView() throws Exception {
        // Joining the transaction makes the builder's persist and the later update part of the
        // transaction that commitAndStart commits.
        this.entityManager.joinTransaction();

        TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").setAge(43).buildOne();

        // Committing between the create and the update puts the two changes in separate
        // transactions, each with its own transaction id.
        this.commitAndStart();

        model.setAge(44);
        this.testSimpleObjectRepository.update(model);

        this.commitAndStart();

        List<TestSimpleObject> findAll = this.testSimpleObjectRepository.findAll();
        Assertions.assertEquals(1, findAll.size());

        // The version comes from the object as reread after the update, so the query asks for the
        // view of its latest state.
        SnapshotEntityView view = this.snapshotRepository.findCurrentSnapshotEntityView(TestSimpleObject.class.getName(), findAll.get(0).getId(), findAll.get(0).getVersion());
        Assertions.assertNotNull(view);
    }

    @Test
    @Transactional
    public void testFindAllSnapshotEntityViews() throws Exception {
        this.entityManager.joinTransaction();

        TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").setAge(43).buildOne();

        this.commitAndStart();

        model.setAge(44);
        this.testSimpleObjectRepository.update(model);

        this.commitAndStart();

        List<TestSimpleObject> findAll = this.testSimpleObjectRepository.findAll();
        Assertions.assertEquals(1, findAll.size());

        List<SnapshotEntityView> views = this.snapshotRepository.findAllSnapshotEntityViews(TestSimpleObject.class.getName(), findAll.get(0).getId());
        Assertions.assertNotNull(views);
        // Two views: one for the creation and one for the update.
        Assertions.assertEquals(2, views.size());

        SnapshotEntityView view = views.get(0);
        // Here the list is oldest first, with CREATE at index 0. findSnapshotEntities in
        // SnapshotsTest returns the opposite order.
        Assertions.assertEquals(SnapshotAction.CREATE, view.getAction());

        view = views.get(views.size() - 1);
        Assertions.assertNotEquals(SnapshotAction.CREATE, view.getAction());
    }

}
