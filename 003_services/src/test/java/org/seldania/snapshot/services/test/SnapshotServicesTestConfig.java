package org.seldania.snapshot.services.test;

import org.seldania.services.impl.LocalizedMessageService;
import org.seldania.snapshot.services.PackageMarker;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The services part with the core services it autowires, on top of the model's test configuration.
 */
@Configuration
@ComponentScan(basePackageClasses = { PackageMarker.class, LocalizedMessageService.class })
public class SnapshotServicesTestConfig {
}
