/*
 * A named HashSet of computer groups that adds no behaviour; ComputerGroup equality decides which
 * groups count as duplicates.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.ComputerGroup;

import java.util.HashSet;

public class ComputerGroupSet extends HashSet<ComputerGroup> {
}
