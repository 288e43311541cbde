/*
 * Concrete category entity persisted by the test builders.
 */
package org.seldania.model.entity;

import javax.persistence.Entity;

@Entity
public class TestCategory extends Category {
}
