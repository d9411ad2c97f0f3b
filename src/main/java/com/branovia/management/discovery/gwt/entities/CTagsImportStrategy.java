/*
 * Lists the tag import choices an Amazon discovery source can hold.
 */
package com.branovia.management.discovery.gwt.entities;

public enum CTagsImportStrategy {

    ALL, SPECIFIC, NONE

}
