/*
 * Minimal test entity with a name, an age and a many-to-many list of categories.
 */
package org.seldania.model.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;

@Entity
public class TestSimpleObject extends Model {

	private String name;
	private int age;

	/**
	 * Starts empty so the builder can add categories directly.
	 */
	@ManyToMany
	private List<TestCategory> categories = new ArrayList<>();

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return this.age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public List<TestCategory> getCategories() {
		return this.categories;
	}

}
