/*
 * The two kinds of tool, managed and unmanaged, used by ToolDto.
 */
package com.branovia.core.agents.entities;

public enum ToolType {
    MANAGED,
    UNMANAGED
}
