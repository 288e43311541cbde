/*
 * Spring test configuration that puts the snapshot model configuration on top of
 * auto-configuration. It scans both the snapshot entities and the test entities, such as
 * TestSimpleObject, for JPA, enables the test repositories and registers one event listener bean.
 */
package org.seldania.snapshot.model.test.snapshot;

import org.seldania.model.entity.TestSimpleObject;
import org.seldania.model.repository.TestSimpleObjectRepository;
import org.seldania.snapshot.model.config.SnapshotModelConfig;
import org.seldania.snapshot.model.entity.PackageMarker;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The model part with the test entities and repositories on an in-memory database.
 */
@Configuration
@EnableAutoConfiguration
@Import(SnapshotModelConfig.class)
@EntityScan(basePackageClasses = { PackageMarker.class, TestSimpleObject.class })
@EnableJpaRepositories(basePackageClasses = TestSimpleObjectRepository.class)
public class SnapshotModelTestConfig {

	// Exposes a SnapshotGeneratedEventListener as a bean in the test context.
	@Bean
	public SnapshotGeneratedEventListener snapshotGeneratedEventListener() {
		return new SnapshotGeneratedEventListener();
	}

}
