/*
 * Variant of the embedded attribute whose children can be attributes of any kind holding Object
 * values. It also offers a result check that looks only at whether each side is present.
 */
package org.seldania.snapshot.model.snapshot;

import java.util.ArrayList;
import java.util.List;

import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;

public class SnapshotComparisonEmbeddedComplexAttribute extends SnapshotComparisonAttribute<Object> {

	private Object valueLeft;
	private Object valueRight;
	private List<SnapshotComparisonAttribute<Object>> children = new ArrayList<>();

	public SnapshotComparisonEmbeddedComplexAttribute() {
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

	public List<SnapshotComparisonAttribute<Object>> getChildren() {
		return this.children;
	}

	public void setChildren(List<SnapshotComparisonAttribute<Object>> children) {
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

	@Override
	protected void compareInnerValues() {
		if (this.valueLeft.equals(this.valueRight)) {
			this.setResult(Result.EQUAL);
		} else {
			this.setResult(Result.MODIFIED);
		}
	}

	/**
	 * Looks at presence only and neither stores nor compares the values: two non-null values give
	 * EQUAL even if they differ, left only gives NEW, and any other case, including both null,
	 * gives DELETED.
	 */
	public void calculateResult(Object valueLeft, Object valueRight) {
		if (valueLeft != null && valueRight != null) {
			this.setResult(Result.EQUAL);
		} else if (valueLeft != null) {
			this.setResult(Result.NEW);
		} else {
			this.setResult(Result.DELETED);
		}
	}

}
