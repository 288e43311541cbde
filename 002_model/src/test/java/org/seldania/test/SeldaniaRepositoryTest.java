package org.seldania.test;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.transaction.TestTransaction;

/**
 * Test helper of the core framework: each test method runs on a fresh in-memory database, and may
 * commit its transaction to see what happens after a commit.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
public class SeldaniaRepositoryTest {

	@PersistenceContext
	protected EntityManager entityManager;

	protected void commitAndStart() {
		TestTransaction.flagForCommit();
		TestTransaction.end();
		TestTransaction.start();
	}

}
