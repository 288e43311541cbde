/*
 * Spring Data repository for the simple test entity, with a typed lookup by id.
 */
package org.seldania.model.repository;

import org.seldania.model.entity.TestSimpleObject;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TestSimpleObjectRepository extends JpaRepository<TestSimpleObject, Long> {

	<T> T findById(Long id, Class<T> type);

	/**
	 * `save` returns the saved entity, which may be a different instance, so callers should keep
	 * the returned value.
	 */
	default TestSimpleObject update(TestSimpleObject model) {
		return this.save(model);
	}

}
