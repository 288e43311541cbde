/*
 * Base for every compared attribute: it stores a left and a right value and works out an EQUAL,
 * NEW, DELETED or MODIFIED result. Subclasses store the values and supply the comparison used when
 * both sides are present.
 */
package org.seldania.snapshot.model.snapshot;

import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;

public abstract class SnapshotComparisonAttribute<T> {

	public enum AttributeType {
		SIMPLE, MODEL, COLLECTION, TRANSLATED, EMBEDDED, LOCALIZED_STRING, LOCALIZED_MODEL
	}

	/**
	 * Shared by every subclass and starting at 1, so each new attribute of any kind takes the next
	 * number; setId can replace it afterwards.
	 */
	private static Long nextId = 1L;

	private Long id;
	private String name;
	private AttributeType type;
	private boolean moreInfo;
	private Result result;

	public SnapshotComparisonAttribute() {
		this.id = nextId++;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AttributeType getType() {
		return this.type;
	}

	public void setType(AttributeType type) {
		this.type = type;
	}

	public boolean isMoreInfo() {
		return this.moreInfo;
	}

	public void setMoreInfo(boolean moreInfo) {
		this.moreInfo = moreInfo;
	}

	public Result getResult() {
		return this.result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public abstract T getValueLeft();

	public abstract T getValueRight();

	/**
	 * Each setter recomputes the result at once, so after setting only the left value it reads NEW
	 * until the right value is set.
	 */
	public void setValueLeft(T valueLeft) {
		this.setInnerValueLeft(valueLeft);
		this.calculateResult();
	}

	public void setValueRight(T valueRight) {
		this.setInnerValueRight(valueRight);
		this.calculateResult();
	}

	/**
	 * Decision table: both null gives EQUAL, left only gives NEW, right only gives DELETED, and
	 * both present goes to the subclass comparison.
	 */
	protected void calculateResult() {
		if (this.getValueLeft() == null && this.getValueRight() == null) {
			this.result = Result.EQUAL;
		} else if (this.getValueLeft() != null) {
			if (this.getValueRight() == null) {
				this.result = Result.NEW;
			} else {
				this.compareInnerValues();
			}
		} else { // valueLeft == null && valueRight != null
			this.result = Result.DELETED;
		}
	}

	protected abstract void setInnerValueLeft(T valueLeft);

	protected abstract void setInnerValueRight(T valueRight);

	protected abstract void compareInnerValues();

}
