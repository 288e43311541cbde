/*
 * Spring Data JPA repository of products keyed by Long, which gives ProductsView its findAll and
 * save.
 */
package org.seldania.snapshot.example;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductRepository extends JpaRepository<Product, Long> {
}
