/*
 * Spring Data repository for `BinaryResource`, keyed by `Long`.
 */
package org.seldania.model.repository;

import org.seldania.model.entity.BinaryResource;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BinaryResourceRepository extends JpaRepository<BinaryResource, Long> {
}
