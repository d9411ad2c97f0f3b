/*
 * Pairs a script name with its category string. Both start as null, and the setters return this so
 * they can be chained.
 */
package com.branovia.automation.tasks.dtos;

public class ScriptNameCategoryDto {

    private String name;
    private String category;

    public String getName() {
        return name;
    }

    public ScriptNameCategoryDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public ScriptNameCategoryDto setCategory(String category) {
        this.category = category;
        return this;
    }
}
