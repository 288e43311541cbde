package org.seldania.snapshot.example;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;

import org.seldania.services.impl.LocalizedMessageService;
import org.seldania.snapshot.backoffice.ui.component.snapshot.SnapshotsPanel;
import org.seldania.snapshot.model.config.SnapshotModelConfig;
import org.seldania.snapshot.services.PackageMarker;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * A back office that saves products and shows their history: snapshots are generated on their own
 * thread after each commit, and server push refreshes the open panel.
 */
@SpringBootApplication
@EnableAsync
@Push
@Import(SnapshotModelConfig.class)
@ComponentScan(basePackageClasses = { ExampleApplication.class, PackageMarker.class, LocalizedMessageService.class, SnapshotsPanel.class })
@EntityScan(basePackageClasses = { ExampleApplication.class, org.seldania.snapshot.model.entity.PackageMarker.class })
public class ExampleApplication implements AppShellConfigurator {

	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

}
