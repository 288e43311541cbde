/*
 * Holds the outcome of comparing one entity across two snapshots: an overall result, the data on
 * each side, and the attribute-level differences that explain that result.
 */
package org.seldania.snapshot.model.snapshot;

import java.util.ArrayList;
import java.util.List;

public class SnapshotComparison {

	public enum Result {
		EQUAL, MODIFIED, NEW, DELETED
	}

	private Result result;
	private SnapshotComparisonData left;
	private SnapshotComparisonData right;
	/**
	 * Starts as an empty mutable list, so callers can add attributes through the getter without
	 * calling the setter first.
	 */
	private List<SnapshotComparisonAttribute<?>> attributes = new ArrayList<>();

	public Result getResult() {
		return this.result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public SnapshotComparisonData getLeft() {
		return this.left;
	}

	public void setLeft(SnapshotComparisonData left) {
		this.left = left;
	}

	public SnapshotComparisonData getRight() {
		return this.right;
	}

	public void setRight(SnapshotComparisonData right) {
		this.right = right;
	}

	public List<SnapshotComparisonAttribute<?>> getAttributes() {
		return this.attributes;
	}

	public void setAttributes(List<SnapshotComparisonAttribute<?>> attributes) {
		this.attributes = attributes;
	}

}
