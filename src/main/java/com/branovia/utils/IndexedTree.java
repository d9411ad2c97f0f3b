/*
 * Holds a tree of nodes with parent links, plus a map from each index value to every node carrying
 * it, so lookups by index need no walk. addNode is the only place that sets a node's parent and
 * registers it in the map, so a node attached with Node.addChild alone has no parent and is not
 * found by getNodes. setData and setDataToNotDescendants find their targets through the map and
 * may change several nodes at once, and multiply builds a new tree combining this one with
 * another.
 */
package com.branovia.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tree whose nodes are also indexed by their index value; several nodes may share the same index.
 */
public class IndexedTree<I, D> {

  private static final Logger logger = LoggerFactory.getLogger(IndexedTree.class);

  /**
   * Children are created lazily on the first addChild, so getChildren returns null for a leaf.
   */
  public static class Node<I, D> {

    private I index;
    private D data;
    private Node<I, D> parent;
    private List<Node<I, D>> children;

    public Node() {
    }

    public Node(I index, D data) {
      this.index = index;
      this.data = data;
    }

    public I getIndex() {
      return index;
    }

    public Node setIndex(I index) {
      this.index = index;
      return this;
    }

    public D getData() {
      return data;
    }

    public Node setData(D data) {
      this.data = data;
      return this;
    }

    /**
     * Only appends to children; the child's parent link is set by IndexedTree.addNode.
     */
    public Node addChild(Node<I, D> child) {
      if (children == null) {
        children = new ArrayList<>();
      }
      children.add(child);
      return this;
    }

    public List<Node<I, D>> getChildren() {
      return children;
    }

    public boolean isChildOf(I index) {
      return this.parent.getIndex().equals(index);
    }

    /**
     * Detaches from the parent and drops the child list; the owning tree's index map still lists
     * this node.
     */
    public void clear() {
      parent = null;
      if (children != null) {
        children.clear();
        children = null;
      }
    }

    public Node<I, D> getParent() {
      return parent;
    }

    @Override
    public String toString() {
      return "Node{" +
          "index:" + getIndex().toString() +
          ", hasData:" + (getData() != null) +
          '}';
    }
  }

  private Node<I, D> root;
  /**
   * Maps each index to all the nodes of the tree (including the root) that carry it.
   */
  private Map<I, List<Node<I, D>>> indexMap = new HashMap<>();

  public IndexedTree(I rootIndex, D rootData) {
    root = new Node<I, D>();
    root.data = rootData;
    root.index = rootIndex;
    root.children = new ArrayList<>();
    // The root is registered under its index so getNodes(rootIndex) finds it like any other node.
    indexMap.put(rootIndex, Collections.singletonList(root));
  }

  /**
   * Links the child both ways and appends it to the list for its index; adding the same node twice
   * lists it twice.
   */
  public IndexedTree<I, D> addNode(Node<I, D> parent, Node<I, D> child) {
    child.parent = parent;
    parent.addChild(child);
    List<Node<I, D>> nodes = indexMap.get(child.index);
    if (nodes == null) {
      nodes = new ArrayList<>();
      indexMap.put(child.index, nodes);
    }
    nodes.add(child);
    return this;
  }

  public IndexedTree<I, D> addNodes(Node<I, D> parent, List<Node<I, D>> nodes) {
    for (Node<I, D> node : nodes) {
      addNode(parent, node);
    }
    return this;
  }

  public IndexedTree<I, D> setData(I index, D data) {

    getNodes(index).forEach(
        node -> node.setData(data)
    );
    return this;
  }

  /**
   * Sets data on every node with this index except those that have, somewhere above them, a node
   * with the predecessor's index.
   */
  public IndexedTree<I, D> setDataToNotDescendants(I index, D data, Node<I, D> predecessor) {
    getNodes(index).stream()
        .filter(node -> !isDescendantOfPredecessorIndex(node, predecessor.getIndex()))
        .forEach(
            node -> {
              logger.trace("Setting data to node {} of {}, predecessor: {}", node, node.getParent(), predecessor);
              node.setData(data);
            }
        );
    return this;
  }

  /**
   * Walks up by index rather than by the node's own chain: each step checks every node carrying
   * the parent's index, so a match on any branch where that index occurs counts.
   */
  private boolean isDescendantOfPredecessorIndex(Node<I, D> node, I predecessor) {
    if (node.getParent() == null) {
      return false;
    }
    I index = node.getParent().getIndex();
    if (index.equals(predecessor)) {
      return true;
    }
    List<Node<I, D>> parentNodes = getNodes(index);
    for (Node<I, D> parentNode : parentNodes) {
      if (isDescendantOfPredecessorIndex(parentNode, predecessor)) {
        return true;
      }
    }
    return false;
  }

  public Node<I, D> getRoot() {
    return root;
  }

  public Map<I, List<Node<I, D>>> getIndexMap() {
    return indexMap;
  }

  /**
   * An index is never its own descendant; otherwise true when any node with this index has the
   * ancestor index on its parent chain, and an index not in the map gives false.
   */
  public boolean isDescendantOf(I index, I ancestor) {
    if (index == ancestor || (index != null && index.equals(ancestor))) {
      return false;
    }
    List<Node<I, D>> nodes = getNodes(index);
    if (nodes == null) {
      return false;
    }
    for (Node<I, D> node : nodes) {
      if (isDescendantOf(node.getParent(), ancestor)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when this node or any node above it carries the index.
   */
  public boolean isDescendantOf(Node<I, D> node, I index) {
    if (node == null) {
      return false;
    }
    return node.getIndex().equals(index) || isDescendantOf(node.getParent(), index);
  }

  public List<Node<I, D>> getNodes(I index) {
    return indexMap.get(index);
  }

  public <II, KI> IndexedTree<KI, D> multiply(IndexedTree<II, D> input, IndexedTreeMultiplier.IndexCombinator<I, II, KI> combinator) {
    return new IndexedTreeMultiplier<I, II, KI, D>().multiply(this, input, combinator);
  }

  /**
   * Clears data on every node below the root; the root's own data is kept.
   */
  public IndexedTree<I, D> clearData() {
    clearData(getRoot().children);
    return this;
  }

  private void clearData(List<Node<I, D>> nodes) {
    if (nodes == null) {
      return;
    }
    for (Node<I, D> node : nodes) {
      node.data = null;
      clearData(node.children);
    }
  }
}
