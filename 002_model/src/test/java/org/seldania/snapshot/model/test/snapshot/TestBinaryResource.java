/*
 * Checks that a BinaryResource can be persisted and read back while the base class enables
 * snapshots. It builds one resource with BinaryResourceBuilder, commits with commitAndStart, and
 * checks that findAll returns exactly that resource, matched by id. Snapshot records are not
 * queried here.
 */
package org.seldania.snapshot.model.test.snapshot;

import java.util.List;

import org.seldania.model.entity.BinaryResource;
import org.seldania.model.repository.BinaryResourceRepository;
import org.seldania.model.test.entity.builder.BinaryResourceBuilder;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
public class TestBinaryResource extends SeldaniaSnapshotRepositoryTest {

    @Autowired
    private BinaryResourceRepository repository;

    @Test
    @Transactional
    public void testInsertBinaryResource_withSnapshots() {
        this.entityManager.joinTransaction();

        BinaryResource binaryResource = new BinaryResourceBuilder(this.entityManager).buildOne();

        // Committing before the read means findAll sees the committed row.
        this.commitAndStart();

        List<BinaryResource> all = this.repository.findAll();
        Assertions.assertEquals(1, all.size());
        Assertions.assertEquals(binaryResource.getId(), all.get(0).getId());
    }

}
