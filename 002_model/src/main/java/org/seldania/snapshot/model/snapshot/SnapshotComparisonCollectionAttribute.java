/*
 * Compares two ordered lists of model references, for example the members of a relationship
 * collection. It is flagged as having more detail, and its children hold the per-reference
 * comparisons.
 */
package org.seldania.snapshot.model.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.seldania.model.entity.ModelReference;
import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;

public class SnapshotComparisonCollectionAttribute extends SnapshotComparisonAttribute<List<ModelReference>> {

	@JsonIgnore
	private List<ModelReference> valueLeft;
	@JsonIgnore
	private List<ModelReference> valueRight;
	/**
	 * Not filled by this class; it stays null until setChildren is called.
	 */
	private List<SnapshotComparisonModelAttribute> children;

	public SnapshotComparisonCollectionAttribute() {
		super();
		this.setType(SnapshotComparisonAttribute.AttributeType.COLLECTION);
		this.setMoreInfo(true);
	}

	@Override
	public List<ModelReference> getValueLeft() {
		return this.valueLeft;
	}

	@Override
	public List<ModelReference> getValueRight() {
		return this.valueRight;
	}

	public List<SnapshotComparisonModelAttribute> getChildren() {
		return this.children;
	}

	public void setChildren(List<SnapshotComparisonModelAttribute> children) {
		this.children = children;
	}

	@Override
	protected void setInnerValueLeft(List<ModelReference> valueLeft) {
		this.valueLeft = valueLeft;
	}

	@Override
	protected void setInnerValueRight(List<ModelReference> valueRight) {
		this.valueRight = valueRight;
	}

	@Override
	protected void compareInnerValues() {
		// Lists match only when they have the same size and equal elements at each position. For
		// example, [A,B] against [A,B] is EQUAL, [A,B] against [B,A] is MODIFIED, and [A] against
		// [A,B] is MODIFIED on size alone.
		if (this.valueLeft.size() == this.valueRight.size()) {
			this.setResult(Result.EQUAL);
			for (int i = 0; i < this.valueLeft.size(); i++) {
				if (!this.valueLeft.get(i).equals(this.valueRight.get(i))) {
					this.setResult(Result.MODIFIED);
					break;
				}
			}
		} else {
			this.setResult(Result.MODIFIED);
		}

	}

}
