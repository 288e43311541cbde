/*
 * Builds and persists one category named "category" through the given entity manager.
 */
package org.seldania.model.entity.builder;

import javax.persistence.EntityManager;

import org.seldania.model.entity.TestCategory;

public class TestCategoryBuilder {

	private final EntityManager entityManager;

	public TestCategoryBuilder(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public TestCategory buildOne() {
		TestCategory category = new TestCategory();
		category.setName("category");
		// Persisted at once, so a referring object can be persisted after it.
		this.entityManager.persist(category);
		return category;
	}

}
