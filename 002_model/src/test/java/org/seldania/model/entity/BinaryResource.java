/*
 * Test entity holding only a large binary value.
 */
package org.seldania.model.entity;

import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class BinaryResource extends Model {

	@Lob
	private byte[] data;

	public void setData(byte[] data) {
		this.data = data;
	}

}
