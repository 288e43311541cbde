/*
 * Fluent builder that fills a single `TestSimpleObject` and persists it in `buildOne`.
 */
package org.seldania.model.entity.builder;

import javax.persistence.EntityManager;

import org.seldania.model.entity.TestSimpleObject;

public class TestSimpleObjectBuilder {

	private final EntityManager entityManager;
	/**
	 * Each builder fills one instance, so a second `buildOne` persists that same object again.
	 */
	private final TestSimpleObject object = new TestSimpleObject();

	public TestSimpleObjectBuilder(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public TestSimpleObjectBuilder setName(String name) {
		this.object.setName(name);
		return this;
	}

	public TestSimpleObjectBuilder setAge(int age) {
		this.object.setAge(age);
		return this;
	}

	/**
	 * Each category is created and persisted at once. For a count of 2, two separate "category"
	 * rows are added.
	 */
	public TestSimpleObjectBuilder withCategories(int count) {
		for (int i = 0; i < count; i++) {
			this.object.getCategories().add(new TestCategoryBuilder(this.entityManager).buildOne());
		}
		return this;
	}

	public TestSimpleObject buildOne() {
		this.entityManager.persist(this.object);
		return this.object;
	}

}
