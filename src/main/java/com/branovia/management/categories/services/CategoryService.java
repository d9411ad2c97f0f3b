/*
 * Declares category operations: create one from a name, list all, delete by id.
 */
package com.branovia.management.categories.services;

import com.branovia.management.categories.entities.Category;

import java.util.List;

public interface CategoryService {
    Category create(String name);
    List<Category> readAll();
    void deleteById(Long id);
}
