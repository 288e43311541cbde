/*
 * JPA entity of the example back office: a Model subclass with a name, a quantity and an
 * availability flag, edited in ProductsView and stored through ProductRepository.
 */
package org.seldania.snapshot.example;

import javax.persistence.Entity;

import org.seldania.model.entity.Model;

@Entity
public class Product extends Model {

	private String name;
	/**
	 * Boxed so that the quantity can hold null, which an empty IntegerField gives.
	 */
	private Integer quantity;
	private boolean available;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getQuantity() {
		return this.quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public boolean isAvailable() {
		return this.available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

}
