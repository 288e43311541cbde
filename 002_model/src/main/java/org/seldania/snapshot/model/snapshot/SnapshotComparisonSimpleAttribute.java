/*
 * Compares plain string values exactly, and is flagged as having no further detail to expand.
 */
package org.seldania.snapshot.model.snapshot;

import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;

public class SnapshotComparisonSimpleAttribute extends SnapshotComparisonAttribute<String> {

	private String valueLeft;
	private String valueRight;

	public SnapshotComparisonSimpleAttribute() {
		super();
		this.setType(SnapshotComparisonAttribute.AttributeType.SIMPLE);
		this.setMoreInfo(false);
	}

	@Override
	public String getValueLeft() {
		return this.valueLeft;
	}

	@Override
	public String getValueRight() {
		return this.valueRight;
	}

	@Override
	protected void setInnerValueLeft(String valueLeft) {
		this.valueLeft = valueLeft;
	}

	@Override
	protected void setInnerValueRight(String valueRight) {
		this.valueRight = valueRight;
	}

	@Override
	protected void compareInnerValues() {
		// Both strings are non-null at this point; the match is case-sensitive and exact, so "A"
		// against "a" is MODIFIED.
		if (this.valueLeft.equals(this.valueRight)) {
			this.setResult(Result.EQUAL);
		} else {
			this.setResult(Result.MODIFIED);
		}
	}

}
