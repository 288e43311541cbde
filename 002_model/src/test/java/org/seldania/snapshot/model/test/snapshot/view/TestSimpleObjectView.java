package org.seldania.snapshot.model.test.snapshot.view;

import java.util.List;

import org.seldania.snapshot.model.view.SnapshotEntityView;
import org.springframework.beans.factory.annotation.Value;

/**
 * Projection of a TestSimpleObject with the views of its recorded versions.
 */
public interface TestSimpleObjectView {

	String getName();

	int getAge();

	@Value("#{@snapshotRepository.findAllSnapshotEntityViews(target.class.name, target.id)}")
	List<SnapshotEntityView> getSnapshotAuditInfo();

}
