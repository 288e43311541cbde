// Stand-in for the core framework's Category (see stubs/ in the README).
package org.seldania.model.entity;

import javax.persistence.MappedSuperclass;

/**
 * A model with a name and a description.
 */
@MappedSuperclass
public abstract class Category extends Model {

	private String name;
	private String description;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
