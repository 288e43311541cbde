/*
 * Consumes SnapshotEventData and records, for each changed Model, a SnapshotEntity holding its
 * JSON and a SnapshotRelationship for every related model. All rows of one transaction share the
 * id of a single Snapshot row. The listener makes sure that Snapshot exists, through a WeakHashMap
 * cache and then the repository, before writing the entity and relationship rows, and afterwards
 * publishes SnapshotGeneratedEventData. generateDynamicSnapshot builds the same records without
 * persisting them and parses the JSON back into a tree and a model for comparison. All JSON passes
 * through one ObjectMapper that has java.time support and the SnapshotSerializer registered for
 * Model.
 */
package org.seldania.snapshot.model.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.seldania.model.entity.Model;
import org.seldania.model.entity.ModelReference;
import org.seldania.snapshot.model.annotation.SnapshotDisabled;
import org.seldania.snapshot.model.entity.Snapshot;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.entity.SnapshotEntity;
import org.seldania.snapshot.model.entity.SnapshotRelationship;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonData;
import org.seldania.snapshot.model.snapshot.SnapshotEventData;
import org.seldania.snapshot.model.snapshot.SnapshotGeneratedEventData;
import org.seldania.snapshot.model.snapshot.SnapshotSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.util.CollectionUtils;

@Component
public class SnapshotGenerator implements InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(SnapshotGenerator.class);

	/**
	 * Built once in the constructor and shared by every serialization and parse in this class.
	 */
	private final ObjectMapper mapper;

	// Map that caches retrieved snapshot references by transaction id, while that id is still in use
	private final Map<UUID, Snapshot> snapshotsMap = new WeakHashMap<>();
	
	@Autowired
	private ApplicationEventPublisher publisher;
	
	@Autowired
	private EntityManager entityManager;
	
	@Autowired
	private SnapshotRepository repository;
	
	protected SnapshotSerializer snapshotSerializer;
	
	public SnapshotGenerator() {
		super();
		// JavaTimeModule lets LocalDateTime and other java.time fields be written as JSON.
		this.mapper = new ObjectMapper().registerModule(new JavaTimeModule());
		
		// Must run before the module below registers the serializer, or a null serializer would be
		// registered; a subclass override runs before the subclass's own field initializers.
		this.initSnapshotSerializer();
		SimpleModule module = new SimpleModule();
		// Model values are written through SnapshotSerializer instead of default bean
		// serialization.
		module.addSerializer(Model.class, this.snapshotSerializer);
		this.mapper.registerModule(module);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		logger.debug("afterPropertiesSet()");
	}
	
	protected void initSnapshotSerializer() {
		this.snapshotSerializer = new SnapshotSerializer();
	}

	/**
	 * Annotated to run asynchronously after the publishing transaction commits, in its own new
	 * transaction.
	 */
	@Async
	@TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
	@EventListener(SnapshotEventData.class)
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void snapshotEventListener(SnapshotEventData event) {
		Model model = event.getModel();
		SnapshotAction action = event.getAction();
		UUID transactionId = event.getTransactionId();
		String userName = event.getUserName();
		logger.debug("EVENT LISTENER: modelReference = {}, transactionId = {}, username = {}", this.getModelReference(model, action), transactionId, userName);
		// Skips the Snapshot row, the entity and relationship rows, and the generated event.
		if (model.getClass().isAnnotationPresent(SnapshotDisabled.class)) {
			return;
		}
		
		// Called first so that a Snapshot with this id exists before the rows carrying the same id
		// are written.
		this.getOrCreateSnapshot(transactionId, userName);
		
		// isBulkLoad is false, so relationship fields are read from the event's own model instance
		// rather than reloaded.
		this.generateSnapshot(model, action, transactionId, userName, false);
		
		logger.debug("EVENT LISTENER: sending SnapshotGeneratedEventData event");
		
		// Published only after the entity and relationship rows have been persisted.
		this.publisher.publishEvent(new SnapshotGeneratedEventData(model, action, userName));
	}
	
	@Transactional
	public void generateSnapshot(Model model, SnapshotAction action, UUID transactionId, String userName, boolean isBulkLoad) {
		if (model.getClass().isAnnotationPresent(SnapshotDisabled.class)) {
			return;
		}
		
		this.saveEntitySnapshot(model, action, transactionId, true, isBulkLoad);
		this.saveRelationshipSnapshots(model, transactionId, action, true, isBulkLoad);
	}
	
	public SnapshotComparisonData generateDynamicSnapshot(Model model) {
		// Null action and transaction id: data is still serialized and versions kept (null is not
		// DELETE), but nothing is persisted and snapshotId stays null.
		SnapshotEntity snapshotEntity = this.saveEntitySnapshot(model, null, null, false, false);
		List<SnapshotRelationship> snapshotRelationships = this.saveRelationshipSnapshots(model, null, null, false, false);
		SnapshotComparisonData data = new SnapshotComparisonData();
		data.setEntity(snapshotEntity);
		try {
			// new String here and getBytes on save both use the platform charset, so the bytes
			// round-trip within one JVM.
			data.setModelData(mapper.readTree(new String(snapshotEntity.getModelData())));
			// The stored class name has proxies unwrapped, so Class.forName resolves the real
			// entity class for the parse.
			data.setModel((Model) mapper.readValue(new String(snapshotEntity.getModelData()), Class.forName(snapshotEntity.getEntity().getModelClassName())));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		data.setRelationships(snapshotRelationships);
		// Stays null because no Snapshot row was created or looked up.
		data.setSnapshot(null);
		
		return data;
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	private synchronized Snapshot getOrCreateSnapshot(UUID transactionId, String username) {
		// Lookup order is cache, then repository by string id, then a new Snapshot stamped with
		// the current time and the event's username; a second event of the same transaction hits
		// the cache.
		if (!this.snapshotsMap.containsKey(transactionId)) {
			synchronized (this) {
				if (!this.snapshotsMap.containsKey(transactionId)) {
					// A null result means no Snapshot with this id is stored yet.
					Snapshot snapshot = this.repository.findById(transactionId.toString());
					if (snapshot == null) {
						snapshot = new Snapshot();
						snapshot.setId(transactionId.toString());
						snapshot.setTimestamp(LocalDateTime.now());
						snapshot.setUsername(username);
						this.repository.persist(snapshot);
					}
					// The key is the event's UUID, so the entry can be dropped once nothing else
					// holds that UUID; the repository lookup then finds the stored row again.
					snapshotsMap.put(transactionId, snapshot);
				}
			}
		}
	
		return this.snapshotsMap.get(transactionId);
	}
	
	private SnapshotEntity saveEntitySnapshot(Model model, SnapshotAction action, UUID transactionId, boolean persist, boolean isBulkLoad) {
		SnapshotEntity entitySnapshot = new SnapshotEntity();
		// A null transaction id (dynamic snapshot) gives a null snapshotId.
		entitySnapshot.setSnapshotId(Optional.ofNullable(transactionId).map(uuid -> uuid.toString()).orElse(null));
		entitySnapshot.setAction(action);
		entitySnapshot.setEntity(this.getModelReference(model, action));
		// A DELETE keeps no model data; its reference also omits the version.
		if (action != SnapshotAction.DELETE) {
			// If serialization fails, extractModelData returns null and modelData stays null
			// instead of an exception propagating.
			entitySnapshot.setModelData(Optional.ofNullable(this.extractModelData(model)).map(String::getBytes).orElse(null));
		}
		if (persist) {
			this.repository.persist(entitySnapshot);
		}
		
		return entitySnapshot;
	}
	
	private List<SnapshotRelationship> saveRelationshipSnapshots(Model model, UUID transactionId, SnapshotAction action, boolean persist, boolean isBulkLoad) {
		List<SnapshotRelationship> relationships = new ArrayList<>();
		
		// Deletions record no relationships, so an empty list is returned.
		if (action == SnapshotAction.DELETE) {
			return relationships;
		}
		
		// Field values are read from mergedModel, while the field list and the source reference
		// come from the original model.
		Model mergedModel = this.mergeEntity(model, isBulkLoad);
		
		List<Field> fields = this.snapshotSerializer.getRelationshipFields(model);
		if (!CollectionUtils.isEmpty(fields)) {
			ModelReference sourceReference = this.getModelReference(model, action);
			for (Field field: fields) {
				try {
					// If a field cannot be read, its stack trace is printed and that field is
					// skipped while the remaining fields continue.
					Object fieldValue = field.get(mergedModel);
					// A single Model gives one ONE relationship; a Collection gives one MANY per
					// element, so a field "items" holding 3 models yields 3 relationships named
					// "items"; null and other values give none.
					if (fieldValue instanceof Model) {
						Model target = (Model) fieldValue;
						relationships.add(this.createSnapshotRelationship(transactionId, action, field.getName(), sourceReference, target, SnapshotRelationship.RelationshipType.ONE, persist));
					} else if (fieldValue instanceof Collection) {
						// Collection elements are cast to Model without a check.
						for (Model target: (Collection<Model>) fieldValue) {
							relationships.add(this.createSnapshotRelationship(transactionId, action, field.getName(), sourceReference, target, SnapshotRelationship.RelationshipType.MANY, persist));
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		
		return relationships;
	}

	private Model mergeEntity(Model model, boolean isBulkLoad) {
		if (isBulkLoad) {
			try {
				// Reloads by class and id through the EntityManager; unproxy returns the
				// initialized real instance.
				Model entity = (Model) this.entityManager.find(Class.forName(SnapshotGenerator.getModelClassName(model)), model.getId());
				return (Model) Hibernate.unproxy(entity);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				// If the class cannot be loaded, null is returned after printing the stack trace.
				return null;
			}
		}
		
		return model;
	}

	private SnapshotRelationship createSnapshotRelationship(UUID transactionId, SnapshotAction action, String fieldName, ModelReference sourceReference, Model target, SnapshotRelationship.RelationshipType type, boolean persist) {
		SnapshotRelationship relationship = new SnapshotRelationship();
		relationship.setSnapshotId(Optional.ofNullable(transactionId).map(uuid -> uuid.toString()).orElse(null));
		relationship.setName(fieldName);
		relationship.setType(type);
		relationship.setSource(sourceReference);
		// The target reference takes the same action, so its version is recorded as well.
		relationship.setTarget(this.getModelReference(target, action));
		
		if (persist) {
			this.repository.persist(relationship);
		}
		
		return relationship;
	}
	/**
	 * Holds the unwrapped class name, the id, and the version for every action except DELETE.
	 */
	private ModelReference getModelReference(Model model, SnapshotAction action) {
		ModelReference reference = new ModelReference();
		reference.setModelClassName(SnapshotGenerator.getModelClassName(model));
		reference.setModelId(model.getId());
		if (action != SnapshotAction.DELETE) {
			reference.setModelVersion(model.getVersion());
		}
		
		return reference;
		
	}

	// Resolves the real class name, unwrapping Hibernate proxies
	public static String getModelClassName(Object object) {
		// getImplementation initializes the proxy if needed, so the real entity class name is
		// returned instead of the proxy subclass name.
		if (object instanceof HibernateProxy) {
			LazyInitializer lazyInitializer = ((HibernateProxy) object).getHibernateLazyInitializer();
			return lazyInitializer.getImplementation().getClass().getName();
		}
		
		return object.getClass().getName();
	}

	/**
	 * Serialization goes through the shared mapper, so Model values use SnapshotSerializer;
	 * Jackson errors are logged at warn and null is returned.
	 */
	private String extractModelData(Model model) {
		String modelData = null;
		try {
			modelData = this.mapper.writeValueAsString(model);
			logger.debug("Snapshot data extracted: {}", modelData);
		} catch (JsonProcessingException e) {
			logger.warn("Error extracting model data to JSON: ", e);
		}
		
		return modelData;
	}

	/**
	 * Delegates to the serializer, so the result follows whatever serializer
	 * initSnapshotSerializer installed.
	 */
	public List<String> getExcludedModelFields() {
		return this.snapshotSerializer.getExcludedModelFields();
	}

	/**
	 * Delegates to the same serializer that chooses the fields read in saveRelationshipSnapshots.
	 */
	public List<String> getRelationshipFieldNames(Model model) {
		return this.snapshotSerializer.getRelationshipFieldNames(model);
	}
}
