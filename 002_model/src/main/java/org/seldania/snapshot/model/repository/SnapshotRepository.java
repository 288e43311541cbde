/*
 * Reads and writes snapshot, entity-version and relationship rows through one JPA entity manager.
 * Most entity lookups are built by `query` from one shared from-and-where clause, to which a
 * select, an extra condition and an ordering are added. Raw lookups select the snapshot and its
 * entity as a row pair, and `toVersions` wraps each pair in a `SnapshotVersion`. View lookups use
 * a constructor expression instead. Newest-first lookups sort by descending entity id, and
 * oldest-first lookups sort by ascending id.
 */
package org.seldania.snapshot.model.repository;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.seldania.model.entity.Model;
import org.seldania.model.entity.ModelReference;
import org.seldania.snapshot.model.entity.Snapshot;
import org.seldania.snapshot.model.entity.SnapshotEntity;
import org.seldania.snapshot.model.entity.SnapshotRelationship;
import org.seldania.snapshot.model.snapshot.ModelReferenceWithSnapshot;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.model.view.SnapshotEntityView;
import org.springframework.stereotype.Repository;

/**
 * Reads and writes the snapshot rows. Versions of one entity are ordered by the order in which
 * they were written.
 */
@Repository
public class SnapshotRepository {

	/**
	 * A theta join on the string snapshot id, restricted to one entity by class name and id. Both
	 * parameters are bound in `query`.
	 */
	private static final String ENTITY_OF_SNAPSHOT = " from SnapshotEntity e, Snapshot s where s.id = e.snapshotId"
			+ " and e.entity.modelClassName = :modelClassName and e.entity.modelId = :modelId";

	/**
	 * The argument order must match the `SnapshotEntityView` constructor: action, model version,
	 * timestamp, username.
	 */
	private static final String VIEW = "select new org.seldania.snapshot.model.view.SnapshotEntityView(e.action, e.entity.modelVersion, s.timestamp, s.username)";

	@PersistenceContext
	private EntityManager entityManager;

	public Snapshot findById(String id) {
		return this.entityManager.find(Snapshot.class, id);
	}

	public void persist(Object entity) {
		this.entityManager.persist(entity);
	}

	/**
	 * Every version of the entity, newest first.
	 */
	public List<SnapshotVersion> findSnapshotEntities(String modelClassName, Long modelId) {
		// Each result row is `[Snapshot, SnapshotEntity]` in select order, which `toVersions`
		// relies on.
		return this.toVersions(this.query("select s, e", "", " order by e.id desc", Object[].class, modelClassName, modelId));
	}

	/**
	 * The newest version with the reference's model version, or null.
	 */
	public SnapshotVersion findSnapshotEntity(ModelReference reference) {
		// When several rows share one model version, the descending order together with `first`
		// keeps only the newest.
		return this.first(this.query("select s, e", " and e.entity.modelVersion = :modelVersion", " order by e.id desc", Object[].class,
				reference.getModelClassName(), reference.getModelId()).setParameter("modelVersion", reference.getModelVersion()));
	}

	/**
	 * The version of the entity recorded in the reference's snapshot, or null.
	 */
	public SnapshotVersion findSnapshotEntity(ModelReferenceWithSnapshot reference) {
		return this.first(this.query("select s, e", " and e.snapshotId = :snapshotId", " order by e.id desc", Object[].class,
				reference.getModelClassName(), reference.getModelId()).setParameter("snapshotId", reference.getSnapshot().getId()));
	}

	/**
	 * The relationships recorded for the referenced model version.
	 */
	public List<SnapshotRelationship> findSnapshotRelationships(ModelReference reference) {
		// Sorting by id returns the relationships in the order they were written.
		return this.entityManager.createQuery("select r from SnapshotRelationship r where r.source.modelClassName = :modelClassName"
				+ " and r.source.modelId = :modelId and r.source.modelVersion = :modelVersion order by r.id", SnapshotRelationship.class)
				.setParameter("modelClassName", reference.getModelClassName())
				.setParameter("modelId", reference.getModelId())
				.setParameter("modelVersion", reference.getModelVersion())
				.getResultList();
	}

	/**
	 * The live entity, or null when it no longer exists.
	 */
	public Model findModelEntity(String modelClassName, Long modelId) {
		try {
			// The class is resolved by name at run time. `find` returns null when no row has that
			// id.
			return (Model) this.entityManager.find(Class.forName(modelClassName), modelId);
		} catch (ClassNotFoundException e) {
			// An unknown class name becomes an unchecked exception rather than null.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The view of the newest version with the given model version, or null.
	 */
	public SnapshotEntityView findCurrentSnapshotEntityView(String modelClassName, Long modelId, Long modelVersion) {
		// `setMaxResults(1)` limits the query to one row, and an empty result becomes null.
		return this.query(VIEW, " and e.entity.modelVersion = :modelVersion", " order by e.id desc", SnapshotEntityView.class, modelClassName, modelId)
				.setParameter("modelVersion", modelVersion).setMaxResults(1).getResultList().stream().findFirst().orElse(null);
	}

	/**
	 * The views of every version of the entity, oldest first.
	 */
	public List<SnapshotEntityView> findAllSnapshotEntityViews(String modelClassName, Long modelId) {
		return this.query(VIEW, "", " order by e.id", SnapshotEntityView.class, modelClassName, modelId).getResultList();
	}

	/**
	 * The JPQL is plain concatenation, so each `condition` must begin with a space and `and`, and
	 * each `order` must begin with a space; an empty string adds nothing.
	 */
	private <T> TypedQuery<T> query(String select, String condition, String order, Class<T> resultClass, String modelClassName, Long modelId) {
		return this.entityManager.createQuery(select + ENTITY_OF_SNAPSHOT + condition + order, resultClass)
				.setParameter("modelClassName", modelClassName)
				.setParameter("modelId", modelId);
	}

	/**
	 * Limits the query to one row; an empty result gives null.
	 */
	private SnapshotVersion first(TypedQuery<Object[]> query) {
		return this.toVersions(query.setMaxResults(1)).stream().findFirst().orElse(null);
	}

	private List<SnapshotVersion> toVersions(TypedQuery<Object[]> query) {
		// `row[0]` and `row[1]` follow the `select s, e` order used by every raw query.
		return query.getResultList().stream().map(row -> {
			SnapshotVersion version = new SnapshotVersion();
			version.setSnapshot((Snapshot) row[0]);
			version.setSnapshotEntity((SnapshotEntity) row[1]);
			return version;
		}).collect(Collectors.toList());
	}

}
