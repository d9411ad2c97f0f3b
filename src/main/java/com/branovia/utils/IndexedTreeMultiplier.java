/*
 * Builds a product tree from two indexed trees: each result node stands for a pair of positions,
 * one in each tree, and its children advance either the left or the right side by one step. The
 * combinator turns each pair of indexes into the result index, and data is taken from the left
 * side only.
 */
package com.branovia.utils;

import org.springframework.stereotype.Component;

@Component
public class IndexedTreeMultiplier<I1, I2, RI, D> {

  public IndexedTree<RI, D> multiply(IndexedTree<I1, D> left, IndexedTree<I2, D> right, IndexCombinator<I1, I2, RI> combinator) {
    IndexedTree.Node<I1, D> leftRoot = left.getRoot();
    IndexedTree.Node<I2, D> rightRoot = right.getRoot();

    // The result root carries the combined root indexes and no data.
    IndexedTree<RI, D> result = new IndexedTree<>(combinator.combine(leftRoot.getIndex(), rightRoot.getIndex()), null);
    traverseChildNodes(leftRoot, rightRoot, result.getRoot(), result, combinator);
    return result;
  }

  /**
   * Left steps are expanded before right steps, so each child list holds left-advanced pairs
   * first. With left A→B and right X→Y, root (A,X) gets children (B,X) and (A,Y), and each of
   * those gets a child (B,Y), so a pair reached in different orders appears once per order.
   */
  private void traverseChildNodes(IndexedTree.Node<I1, D> leftNode, IndexedTree.Node<I2, D> rightNode, IndexedTree.Node<RI, D> resultNode, IndexedTree<RI, D> result, IndexCombinator combinator) {

    traverseLeftChildren(leftNode, rightNode, resultNode, result, combinator);
    traverseRightChildren(leftNode, rightNode, resultNode, result, combinator);
  }

  private void traverseLeftChildren(IndexedTree.Node<I1, D> left, IndexedTree.Node<I2, D> right, IndexedTree.Node<RI, D> resultNode, IndexedTree<RI, D> result, IndexCombinator<I1, I2, RI> combinator) {

    if (left.getChildren() == null) {
      return;
    }
    for (IndexedTree.Node<I1, D> leftChild : left.getChildren()) {

      IndexedTree.Node<RI, D> node = new IndexedTree.Node<>();
      node.setIndex(combinator.combine(leftChild.getIndex(), right.getIndex()));
      // New nodes take the data of the left child they are indexed by. Right-side steps keep the
      // current left data.
      node.setData(leftChild.getData());
      result.addNode(resultNode, node);

      traverseChildNodes(leftChild, right, node, result, combinator);
    }
  }

  private void traverseRightChildren(IndexedTree.Node<I1, D> left, IndexedTree.Node<I2, D> right, IndexedTree.Node<RI, D> resultNode, IndexedTree<RI, D> result, IndexCombinator<I1, I2, RI> combinator) {

    if (right.getChildren() == null) {
      return;
    }
    for (IndexedTree.Node<I2, D> rightChild : right.getChildren()) {

      IndexedTree.Node<RI, D> node = new IndexedTree.Node<>();
      node.setIndex(combinator.combine(left.getIndex(), rightChild.getIndex()));
      node.setData(left.getData());
      result.addNode(resultNode, node);

      traverseChildNodes(left, rightChild, node, result, combinator);
    }
  }

  public interface IndexCombinator<K1, K2, R> {
    R combine(K1 r1, K2 r2);
  }


}
