/*
 * Compares an embedded value on each side by equals, and holds simple child attributes for its
 * parts. Once the children are filled in, a later step can raise an EQUAL result to MODIFIED.
 */
package org.seldania.snapshot.model.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;

public class SnapshotComparisonEmbeddedAttribute extends SnapshotComparisonAttribute<Object> {

	@JsonIgnore
	private Object valueLeft;
	@JsonIgnore
	private Object valueRight;
	private List<SnapshotComparisonSimpleAttribute> children = new ArrayList<>();

	public SnapshotComparisonEmbeddedAttribute() {
		super();
		this.setType(SnapshotComparisonAttribute.AttributeType.EMBEDDED);
		this.setMoreInfo(true);
	}

	@Override
	public Object getValueLeft() {
		return this.valueLeft;
	}

	@Override
	public Object getValueRight() {
		return this.valueRight;
	}

	public List<SnapshotComparisonSimpleAttribute> getChildren() {
		return this.children;
	}

	public void setChildren(List<SnapshotComparisonSimpleAttribute> children) {
		this.children = children;
	}

	@Override
	protected void setInnerValueLeft(Object valueLeft) {
		this.valueLeft = valueLeft;
	}

	@Override
	protected void setInnerValueRight(Object valueRight) {
		this.valueRight = valueRight;
	}

	/**
	 * Runs only when both values are non-null, so equals on the left value cannot be called on
	 * null here.
	 */
	@Override
	protected void compareInnerValues() {
		if (this.valueLeft.equals(this.valueRight)) {
			this.setResult(Result.EQUAL);
		} else {
			this.setResult(Result.MODIFIED);
		}
	}

	/**
	 * Must be called after the values are set and the children are filled in. It only ever changes
	 * EQUAL to MODIFIED, when a child is not EQUAL; NEW, DELETED and MODIFIED are left untouched,
	 * and so is an empty child list.
	 */
	public void calculateEmbeddedAttributeResult() {
		Result superResult = this.getResult();

		if (Result.EQUAL.equals(superResult) && CollectionUtils.isNotEmpty(this.children)) {
			boolean somethingModified = this.children.stream().anyMatch(child -> !Result.EQUAL.equals(child.getResult()));
			if (somethingModified) {
				this.setResult(Result.MODIFIED);
			}
		}
	}

}
