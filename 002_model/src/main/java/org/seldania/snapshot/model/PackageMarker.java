/*
 * Empty marker interface whose class can refer to this package.
 */
package org.seldania.snapshot.model;

public interface PackageMarker {
}
