package org.seldania.model.entity;

import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class BinaryResource extends Model {

	private String name;

	@Lob
	private byte[] data;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
