// Stand-in for the core framework's Model (see stubs/ in the README).
package org.seldania.model.entity;

import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.seldania.model.BasicModel;

/**
 * Base of every entity: a generated id and an optimistic-locking version.
 */
@MappedSuperclass
@EntityListeners(ModelEntityListener.class)
public abstract class Model implements BasicModel<Long> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Version
	private Long version;

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getVersion() {
		return this.version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}
}
