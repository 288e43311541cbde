/*
 * Test entity gathering many kinds of field for snapshot recording and comparison. It has plain
 * values, an enum, a boolean and a reference to one category. It also has a many-to-many list, an
 * embeddable address, and dimensions stored under a custom converter. Further fields are marked
 * hidden, ignored, transient or large-object. The nested `DimensionsConverter` turns a pair of
 * dimensions into a single compared width, and marks the parent modified when that width differs.
 */
package org.seldania.model.entity;

import java.io.Serializable;
import java.sql.Blob;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.seldania.snapshot.model.annotation.SnapshotHiddenField;
import org.seldania.snapshot.model.annotation.SnapshotJsonEmbedded;
import org.seldania.snapshot.model.annotation.SnapshotModelDataIgnore;
import org.seldania.snapshot.model.converter.CustomSnapshotConverter;
import org.seldania.snapshot.model.snapshot.SnapshotComparison.Result;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedComplexAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonSimpleAttribute;

/**
 * A model with a field of each kind that snapshots record, compare or leave out.
 */
@Entity
public class TestDetailedObject extends Model {

	public enum Status { OPEN, CLOSED }

	/**
	 * A static constant is not a persistent field.
	 */
	public static final String CONSTANT = "constant";

	private String name;
	private LocalDate date;
	private Status status;
	private boolean active;
	/**
	 * A single link to another model.
	 */
	@ManyToOne
	private TestCategory mainCategory;
	/**
	 * Starts empty so categories can be added without a null check.
	 */
	@ManyToMany
	private List<TestCategory> categories = new ArrayList<>();
	/**
	 * Address values are stored inline in this entity's table.
	 */
	@Embedded
	private Address address;
	/**
	 * Compared through `DimensionsConverter`.
	 */
	@SnapshotJsonEmbedded(converter = DimensionsConverter.class)
	@Column(length = 1000)
	private Dimensions dimensions;
	@Column(length = 1000)
	private LocalizedString title;
	@SnapshotHiddenField
	private String secret;
	/**
	 * JPA does not persist transient fields.
	 */
	@Transient
	private String transientText;
	@Lob
	private byte[] lobData;
	@SnapshotModelDataIgnore
	private String ignored;
	private Blob blob;
	private String password;

	public String getName() { return this.name; }
	public void setName(String name) { this.name = name; }
	public LocalDate getDate() { return this.date; }
	public void setDate(LocalDate date) { this.date = date; }
	public Status getStatus() { return this.status; }
	public void setStatus(Status status) { this.status = status; }
	public boolean isActive() { return this.active; }
	public void setActive(boolean active) { this.active = active; }
	public void setMainCategory(TestCategory mainCategory) { this.mainCategory = mainCategory; }
	public List<TestCategory> getCategories() { return this.categories; }
	public Address getAddress() { return this.address; }
	public void setAddress(Address address) { this.address = address; }
	public Dimensions getDimensions() { return this.dimensions; }
	public void setDimensions(Dimensions dimensions) { this.dimensions = dimensions; }
	public LocalizedString getTitle() { return this.title; }
	public void setTitle(LocalizedString title) { this.title = title; }
	public String getSecret() { return this.secret; }
	public void setSecret(String secret) { this.secret = secret; }
	public void setPassword(String password) { this.password = password; }

	/**
	 * Value equality over street and city, so two addresses with the same fields compare equal.
	 */
	@Embeddable
	public static class Address {
		private String street;
		private String city;

		public String getStreet() { return this.street; }
		public void setStreet(String street) { this.street = street; }
		public String getCity() { return this.city; }
		public void setCity(String city) { this.city = city; }

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Address other && Objects.equals(this.street, other.street) && Objects.equals(this.city, other.city);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.street, this.city);
		}
	}

	/**
	 * `Serializable` so a value can be written out as bytes.
	 */
	public static class Dimensions implements Serializable {
		private static final long serialVersionUID = 1L;
		private int width;

		public int getWidth() { return this.width; }
		public void setWidth(int width) { this.width = width; }
	}

	/**
	 * Compares dimensions by width.
	 */
	public static class DimensionsConverter implements CustomSnapshotConverter {

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public List<SnapshotComparisonAttribute<Object>> compareEmbeddedComplexValues(Object value1, Object value2, Locale locale) {
			var width = new SnapshotComparisonSimpleAttribute();
			width.setName("dimensions.width");
			width.setValueLeft(Optional.ofNullable((Dimensions) value1).map(d -> String.valueOf(d.width)).orElse(null));
			width.setValueRight(Optional.ofNullable((Dimensions) value2).map(d -> String.valueOf(d.width)).orElse(null));
			// The raw cast turns the list of simple attributes into the declared return type.
			return (List) List.of(width);
		}

		@Override
		public void calculateEmbeddedAttributeResult(SnapshotComparisonEmbeddedComplexAttribute result) {
			// Only an EQUAL parent is changed: if any child differs it becomes MODIFIED, and other
			// results are kept as they are.
			if (result.getResult() == Result.EQUAL && result.getChildren().stream().anyMatch(child -> child.getResult() != Result.EQUAL)) {
				result.setResult(Result.MODIFIED);
			}
		}
	}

}
