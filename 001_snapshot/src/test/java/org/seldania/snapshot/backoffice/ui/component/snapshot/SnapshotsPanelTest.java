/*
 * Drives the snapshot panel through the Karibu mock UI against a real Spring context and database.
 * The test writes a simple object twice, committing after each write, so two versions are
 * recorded. It then checks three things: the newest-first version list, the default comparison
 * with the latest version, and the comparison with an older version chosen by selecting its row.
 * Finally it writes a third time and expects the panel to refresh on its own after the commit,
 * showing three versions and comparing with the new latest.
 */
package org.seldania.snapshot.backoffice.ui.component.snapshot;

import static com.github.mvysny.kaributesting.v10.GridKt._getFormattedRow;
import static com.github.mvysny.kaributesting.v10.GridKt._selectRow;
import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.entity.builder.TestSimpleObjectBuilder;
import org.seldania.model.repository.TestSimpleObjectRepository;
import org.seldania.services.impl.LocalizedMessageService;
import org.seldania.snapshot.model.test.SeldaniaSnapshotRepositoryTest;
import org.seldania.snapshot.services.PackageMarker;
import org.seldania.ui.layout.crud.CrudDetailsLayout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@ContextConfiguration(classes = SnapshotsPanelTest.Config.class)
// Vaadin's servlet set-up is not needed: Karibu-Testing mocks the session.
@TestPropertySource(properties = { "spring.messages.basename = snapshot-messages",
		"spring.autoconfigure.exclude = com.vaadin.flow.spring.SpringBootAutoConfiguration" })
public class SnapshotsPanelTest extends SeldaniaSnapshotRepositoryTest {

	// The scan covers the panel's package, the snapshot services and the message service, so the
	// panel, its comparer view and its collaborators are all real beans.
	@Configuration
	@ComponentScan(basePackageClasses = { SnapshotsPanel.class, PackageMarker.class, LocalizedMessageService.class })
	static class Config {
	}

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TestSimpleObjectRepository repository;

	@Test
	@Transactional
	@SuppressWarnings("unchecked")
	public void testPanel_listsVersions_comparesChosenOne_refreshesOnNewSnapshot() {
		// The builder persists the object with age 43. That creation is recorded as model version
		// 0, the first stored version.
		TestSimpleObject model = new TestSimpleObjectBuilder(this.entityManager).setName("name").setAge(43).buildOne();
		this.commitAndStart();
		model.setAge(44);
		// `update` returns the saved instance, which is kept in `model` so the later write changes
		// the managed object.
		model = this.repository.update(model);
		this.commitAndStart();

		// Sets up a mock Vaadin session and UI, so `UI.getCurrent()` works and components can be
		// attached without a servlet.
		MockVaadin.setup();
		CrudDetailsLayout<TestSimpleObject> layout = new CrudDetailsLayout<>();
		layout.setTargetObject(model);
		// The layout is passed as a constructor argument when the bean is created, and set again
		// as the parent details layout.
		SnapshotsPanel panel = this.applicationContext.getBean(SnapshotsPanel.class, layout);
		panel.setParentDetailsLayout(layout);
		UI.getCurrent().add(panel);
		panel.updateFields();

		Assertions.assertEquals("History", panel.getName());
		Assertions.assertFalse(panel.isVisible(true));
		Grid<?> versions = _find(panel, Grid.class).get(0);
		TreeGrid<?> comparison = _get(panel, TreeGrid.class);
		Span result = _get(panel, Span.class);
		Assertions.assertEquals(2, _size(versions));
		// Newest first: row 0 is model version 1 from the update. Only version and action are
		// checked, because time and user differ between runs.
		Assertions.assertEquals(List.of("1", "UPDATE"), _getFormattedRow(versions, 0).subList(0, 2));
		// With no row selected, the current age 44 is compared with the latest stored version,
		// which also holds 44, so the whole comparison is EQUAL.
		Assertions.assertEquals("Result: EQUAL", result.getText());
		Assertions.assertEquals(List.of("testsimpleobject.age", "44", "44", "EQUAL"), _getFormattedRow(comparison, 0));

		// Selecting row 1, the creation with age 43, fires the selection listener. It now compares
		// 44 with 43, so both the age row and the overall result turn MODIFIED.
		_selectRow(versions, 1);
		Assertions.assertEquals("Result: MODIFIED", result.getText());
		Assertions.assertEquals(List.of("testsimpleobject.age", "44", "43", "MODIFIED"), _getFormattedRow(comparison, 0));
		// The model version itself is compared as an attribute: 1 now against 0 stored.
		Assertions.assertEquals(List.of("Version", "1", "0", "MODIFIED"), _getFormattedRow(comparison, 3));

		model.setAge(45);
		this.repository.update(model);
		// The commit triggers the snapshot-generated event. The panel manager then refreshes the
		// panel, and `clientRoundtrip` lets the mock UI apply the changes. Reloading the versions
		// drops the selection, so the result returns to EQUAL against the new latest.
		this.commitAndStart();
		MockVaadin.clientRoundtrip();
		Assertions.assertEquals(3, _size(versions));
		Assertions.assertEquals("Result: EQUAL", result.getText());
	}

}
