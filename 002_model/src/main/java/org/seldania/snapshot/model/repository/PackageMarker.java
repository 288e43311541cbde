/*
 * Empty marker; SnapshotModelConfig scans this package through its class.
 */
package org.seldania.snapshot.model.repository;

public interface PackageMarker {
}
