/*
 * Compares one referenced model on each side using ModelReference equals, and is flagged as having
 * more detail to show.
 */
package org.seldania.snapshot.model.snapshot;

import org.seldania.model.entity.ModelReference;
import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;

public class SnapshotComparisonModelAttribute extends SnapshotComparisonAttribute<ModelReference> {

	private ModelReference valueLeft;
	private ModelReference valueRight;

	public SnapshotComparisonModelAttribute() {
		super();
		this.setType(SnapshotComparisonAttribute.AttributeType.MODEL);
		this.setMoreInfo(true);
	}

	@Override
	public ModelReference getValueLeft() {
		return this.valueLeft;
	}

	@Override
	public ModelReference getValueRight() {
		return this.valueRight;
	}

	@Override
	protected void setInnerValueLeft(ModelReference valueLeft) {
		this.valueLeft = valueLeft;
	}

	@Override
	protected void setInnerValueRight(ModelReference valueRight) {
		this.valueRight = valueRight;
	}

	/**
	 * Reached only when both references are non-null; the result depends entirely on how
	 * ModelReference defines equals.
	 */
	@Override
	protected void compareInnerValues() {
		if (this.valueLeft.equals(this.valueRight)) {
			this.setResult(Result.EQUAL);
		} else {
			this.setResult(Result.MODIFIED);
		}
	}

}
