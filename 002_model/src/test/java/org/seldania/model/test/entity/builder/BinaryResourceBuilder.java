/*
 * Test helper that creates a BinaryResource holding a fixed three-byte payload and persists it
 * through the entity manager it was given.
 */
package org.seldania.model.test.entity.builder;

import javax.persistence.EntityManager;

import org.seldania.model.entity.BinaryResource;

public class BinaryResourceBuilder {

	private final EntityManager entityManager;

	public BinaryResourceBuilder(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public BinaryResource buildOne() {
		BinaryResource resource = new BinaryResource();
		resource.setData(new byte[] { 1, 2, 3 });
		this.entityManager.persist(resource);
		return resource;
	}

}
