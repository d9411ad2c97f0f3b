package com.branovia.management.metadata.grids.entities;

import java.util.List;

/**
 * A grid definition as read from "metadata/grids/{name}.grid": its name and its columns.
 */
public class GridDefinition {

	private String name;

	private List<GridColumnDefinition> columns;

	public String getName() {
		return name;
	}

	public GridDefinition setName(String name) {
		this.name = name;
		return this;
	}

	public List<GridColumnDefinition> getColumns() {
		return columns;
	}

	public GridDefinition setColumns(List<GridColumnDefinition> columns) {
		this.columns = columns;
		return this;
	}
}
