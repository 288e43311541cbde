// Stand-in for the core framework's ModelReference (see stubs/ in the README).
package org.seldania.model.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Points at one model by class name and id, and at one of its versions. Two references to the same
 * model are equal whatever their versions.
 */
@Embeddable
public class ModelReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private String modelClassName;
	private Long modelId;
	private Long modelVersion;

	public String getModelClassName() {
		return this.modelClassName;
	}

	public void setModelClassName(String modelClassName) {
		this.modelClassName = modelClassName;
	}

	public Long getModelId() {
		return this.modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getModelVersion() {
		return this.modelVersion;
	}

	public void setModelVersion(Long modelVersion) {
		this.modelVersion = modelVersion;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ModelReference)) {
			return false;
		}
		ModelReference other = (ModelReference) obj;
		return Objects.equals(this.modelClassName, other.modelClassName) && Objects.equals(this.modelId, other.modelId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.modelClassName, this.modelId);
	}

	@Override
	public String toString() {
		return String.format("%s#%s#%s", this.modelClassName, this.modelId, this.modelVersion);
	}
}
