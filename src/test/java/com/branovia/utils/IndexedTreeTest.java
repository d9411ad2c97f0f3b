/*
 * Builds one small tree in which two nodes share the index WIN10, then checks lookup and
 * descendant queries by index and setting data on every node of an index.
 */
package com.branovia.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.utils.IndexedTree.Node;

import org.junit.jupiter.api.Test;

/** The OS/architecture trees: indexes shared by several nodes, descendants and data set by index. */
class IndexedTreeTest {

    // ALL -> WINDOWS -> WIN10 ; ALL -> LINUX ; ALL -> SERVER -> WIN10 (a second node with the index WIN10)
    private final IndexedTree<String, String> tree = new IndexedTree<>("ALL", "root");
    /**
     * Nodes start with null data; only the root has data ("root").
     */
    private final Node<String, String> windows = new Node<>("WINDOWS", null);
    private final Node<String, String> win10 = new Node<>("WIN10", null);
    private final Node<String, String> linux = new Node<>("LINUX", null);
    private final Node<String, String> server = new Node<>("SERVER", null);
    private final Node<String, String> serverWin10 = new Node<>("WIN10", null);

    /**
     * addNode returns the tree, so the whole shape is built in one chain.
     */
    IndexedTreeTest() {
        tree.addNode(tree.getRoot(), windows).addNode(windows, win10)
                .addNode(tree.getRoot(), linux).addNode(tree.getRoot(), server).addNode(server, serverWin10);
    }

    @Test
    void descendantsAreFoundThroughEveryNodeOfAnIndex() {
        // Both WIN10 nodes are returned, in the order they were added.
        assertThat(tree.getNodes("WIN10")).containsExactly(win10, serverWin10);
        // An index counts as a descendant when any of its nodes lies below the other index: WIN10
        // is below both WINDOWS and SERVER. An index is not its own descendant, and an unknown
        // index gives false.
        assertThat(tree.isDescendantOf("WIN10", "WINDOWS")).isTrue();
        assertThat(tree.isDescendantOf("WIN10", "SERVER")).isTrue();
        assertThat(tree.isDescendantOf("WIN10", "ALL")).isTrue();
        assertThat(tree.isDescendantOf("WIN10", "LINUX")).isFalse();
        assertThat(tree.isDescendantOf("WINDOWS", "WINDOWS")).isFalse();
        assertThat(tree.isDescendantOf("MAC", "ALL")).isFalse();
        assertThat(win10.isChildOf("WINDOWS")).isTrue();
    }

    @Test
    void dataGoesToEveryNodeOfAnIndexExceptBelowThePredecessor() {
        tree.setData("WIN10", "any");
        assertThat(win10.getData()).isEqualTo("any");
        assertThat(serverWin10.getData()).isEqualTo("any");

        // Skips the WIN10 node below SERVER, so only the one under WINDOWS gets "specific".
        tree.setDataToNotDescendants("WIN10", "specific", server);
        assertThat(win10.getData()).isEqualTo("specific");
        assertThat(serverWin10.getData()).isEqualTo("any");

        // Clears data on every node except the root, which keeps "root".
        tree.clearData();
        assertThat(win10.getData()).isNull();
        assertThat(serverWin10.getData()).isNull();
        assertThat(tree.getRoot().getData()).isEqualTo("root");
    }
}
