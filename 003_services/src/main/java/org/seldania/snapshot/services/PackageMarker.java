package org.seldania.snapshot.services;

/**
 * Marker interface identifying this package.
 */
public interface PackageMarker {
}
