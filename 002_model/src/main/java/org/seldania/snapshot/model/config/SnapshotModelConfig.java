/*
 * Spring configuration that component-scans the entity and repository packages through their
 * marker interfaces and exposes a SnapshotInfo bean.
 */
package org.seldania.snapshot.model.config;

import org.seldania.snapshot.model.entity.PackageMarker;
import org.seldania.snapshot.model.snapshot.SnapshotInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = { PackageMarker.class,	org.seldania.snapshot.model.repository.PackageMarker.class })
public class SnapshotModelConfig {

	// A singleton by default; the listener helper reads the transaction id and username from it.
	@Bean
	public SnapshotInfo snapshotInfo() {
		return new SnapshotInfo();
	}
}
