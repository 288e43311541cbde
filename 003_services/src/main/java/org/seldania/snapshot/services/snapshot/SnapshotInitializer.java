/*
 * Runs the snapshot bulk load once while Spring initializes this bean, after the loader is
 * injected. afterPropertiesSet delegates to start, which logs around the load and catches any
 * exception instead of rethrowing, so a failed load does not abort context startup.
 */
package org.seldania.snapshot.services.snapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotInitializer implements InitializingBean {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(SnapshotInitializer.class);

    @Autowired
    private SnapshotBulkLoader snapshotBulkLoader;

    public SnapshotInitializer() {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.start();
    }

    public void start() {
        try {
            logger.info("Snapshot initializer - STARTING...");
            // Runs on the initializing thread, so this bean's creation waits for the load to
            // finish.
            snapshotBulkLoader.run();
            logger.info("Snapshot initializer - FINISHED");

        } catch (Exception e) {
            logger.error("Generic exception in SnapshotInitializer", e);
        }
    }

}
