/*
 * Sorts comparison attributes so that model.id comes first, then model.version, then names and
 * titles, then descriptions, then everything else, and attributes with no name come last.
 */
package org.seldania.snapshot.model.snapshot;

import java.util.Comparator;
import java.util.Objects;

public class SnapshotComparisonAttributeComparator implements Comparator<SnapshotComparisonAttribute<?>> {

	@Override
	public int compare(SnapshotComparisonAttribute<?> left, SnapshotComparisonAttribute<?> right) {
		// Equal names, including two null names, return 0 before any ranking, so only distinct
		// names reach the alphabetical step.
		if (Objects.equals(left.getName(), right.getName())) {
			return 0;
		}

		int leftLogicalOrder = this.getLogicalOrder(left);
		int rightLogicalOrder = this.getLogicalOrder(right);
		int compare = Integer.compare(leftLogicalOrder, rightLogicalOrder);
		if (compare != 0) {
			return compare;
		}

		// A tie in rank never involves a null name here, because rank 100 is only given to null.
		// For example, "a.name" against "b.title" both rank 3 and are ordered alphabetically.
		return left.getName().compareTo(right.getName());
	}

	protected int getLogicalOrder(SnapshotComparisonAttribute<?>  attribute) {
		if (attribute.getName() == null) {
			return 100;
		} else if (attribute.getName().equals("model.id")) {
			return 1;
		} else if (attribute.getName().equals("model.version")) {
			return 2;
		} else if (attribute.getName().endsWith(".name") || attribute.getName().endsWith(".title")) {
			return 3;
		} else if (attribute.getName().endsWith(".description")) {
			return 4;
		} else {
			return 10;
		}
	}

}
