package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, and equals and hashCode compare only id. Two unsaved filters with
 * null ids are therefore equal, and a hashed set keeps only one of them. The private no-arg
 * constructor exists for persistence only.
 */
@Entity
@Table(name = "GWT_COLUMN_FILTER")
@SequenceGenerator(name = "GWT_COLUMN_FILTER_SEQ", allocationSize = 500)
@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GwtColumnFilter extends BaseEntity {

	private static final long serialVersionUID = 8788395431467148144L;

	@Id
	@GeneratedValue(generator = "GWT_COLUMN_FILTER_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "GROUP_ID")
	@OnDelete(action = OnDeleteAction.CASCADE)
	private SavedFilter savedFilter;

	@ManyToOne
	@JoinColumn(name = "COLUMN_ID")
	private ColumnConfiguration column;

	@Column(name = "FILTER_VALUE")
	private String filterValueAsJson;

	/**
	 * Defaults to true for both constructors, matching the NOT NULL column.
	 */
	@Column(name = "INCLUDE", nullable = false)
	private Boolean include = true;

	/**
	 *
	 * @param savedFilter Holds filters group
	 * @param column Holds column to filter
	 * @param filterValueAsJson Holds values to filter by
	 */
	public GwtColumnFilter(SavedFilter savedFilter, ColumnConfiguration column, String filterValueAsJson) {
		this.column = column;
		this.savedFilter = savedFilter;
		this.filterValueAsJson = filterValueAsJson;
	}

	 /**
	 *
	 * @param savedFilter holds filters group
	 * @param column Holds column to filter
	 * @param filterValueAsJson Holds values to filter by
	 * @param include If column filter is included in query
	 */
	public GwtColumnFilter(SavedFilter savedFilter, ColumnConfiguration column, String filterValueAsJson, Boolean include) {
		this.column = column;
		this.savedFilter = savedFilter;
		this.filterValueAsJson = filterValueAsJson;
		// A null argument keeps the default true, so the non-null column never receives null from
		// this constructor.
		if (include != null){
			this.include = include;
		}
	}

}
