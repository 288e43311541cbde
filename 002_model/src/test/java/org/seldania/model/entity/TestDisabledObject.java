/*
 * Test entity carrying the snapshot-disabled marker.
 */
package org.seldania.model.entity;

import javax.persistence.Entity;

import org.seldania.snapshot.model.annotation.SnapshotDisabled;

@Entity
@SnapshotDisabled
public class TestDisabledObject extends Model {
}
