/*
 * Prunes redundant OS/architecture selections of VaiDto objects attached to an IndexedTree keyed
 * by OsAndArchitecture. resolve walks the tree depth-first through resolveNode and
 * processChildNodes. That walk clears children that carry data or whose subtree changed, lifts the
 * children of changed branches into the parent, and rewrites a data-bearing parent's osSelected
 * through updateData. It then drops, within each remaining item, any selection that isDescendantOf
 * places under another selection of the same item. Both passes change the tree and the DTOs in
 * place.
 */
package com.branovia.core.agents.utils;

import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.core.agents.dtos.VaiDto;
import com.branovia.utils.IndexedTree;
import com.branovia.utils.IndexedTree.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OsArchOverlapResolver {

	private static final Logger logger = LoggerFactory.getLogger(OsArchOverlapResolver.class);

	/**
	 * Result of resolveNode for the parent: NO means nothing changed and the node has no data;
	 * NODE means the node has data and no child changed, so the parent may clear it; BRANCH means
	 * the subtree changed, so the parent clears the node and adopts its children.
	 */
	enum UpdateStatus { NO, NODE, BRANCH }

	public void resolve(IndexedTree<OsAndArchitecture,VaiDto> osArchTree) {
		Node<OsAndArchitecture,VaiDto> root = osArchTree.getRoot();
		resolveNode(root, osArchTree);

		resolveOverlapsWithinVaiData(
				extractVaiDataFromTree(osArchTree),
				osArchTree);
	}

	public void resolveOverlapsWithinVaiData(List<VaiDto> vaiDtoList, IndexedTree<OsAndArchitecture,VaiDto> osArchTree) {
		vaiDtoList.forEach(vaiDto -> resolveOverlap(vaiDto.getOsSelected(), osArchTree));
	}

	private List<VaiDto> extractVaiDataFromTree(IndexedTree<OsAndArchitecture, VaiDto> osArchTree) {
		return
				osArchTree.getIndexMap().values().stream()
						.flatMap(Collection::stream)
						.filter(node -> node.getData() != null)
						.map(Node::getData)
						.collect(Collectors.toList());
	}

	private void resolveOverlap(Collection<OsAndArchitecture> osSelected, IndexedTree<OsAndArchitecture,VaiDto> osArchTree) {

		if (osSelected.size() < 2) return; //nothing to resolve

		logger.trace("Resolving overlap for: {}", osSelected);

		// Removals are collected first and applied after both loops, since removing from
		// osSelected while iterating it would break iteration of standard collections.
		List<OsAndArchitecture> toRemove = new ArrayList<>();
		for (OsAndArchitecture oa1 : osSelected) {
			for (OsAndArchitecture oa2 : osSelected) {

				if (osArchTree.isDescendantOf(oa2, oa1)) {
					toRemove.add(oa2);
				}
			}
		}
		osSelected.removeAll(toRemove);
		logger.trace("\t\tresult: {}\n", osSelected);
	}



	private UpdateStatus resolveNode(Node<OsAndArchitecture, VaiDto> osAndArchNode, IndexedTree<OsAndArchitecture, VaiDto> osArchTree) {

		List<Node<OsAndArchitecture, VaiDto>> childNodes = osAndArchNode.getChildren();

		UpdateStatus updateStatus = UpdateStatus.NO;

		if ((childNodes != null) && (!childNodes.isEmpty())) { //branch

			updateStatus = processChildNodes(childNodes, osArchTree, osAndArchNode);

			if (osAndArchNode.getData() != null) { //update data and return status

				// A child was cleared, so this node's data moves from its own index to its
				// remaining children, and BRANCH makes the parent clear this node too.
				if (updateStatus != UpdateStatus.NO) {
					updateData(osAndArchNode);
					updateStatus = UpdateStatus.BRANCH;
				}
				else
					updateStatus = UpdateStatus.NODE;
			}

		} else if (osAndArchNode.getData() != null) { //leaf with data - can be deleted
			return UpdateStatus.NODE;
		}

		return updateStatus;
	}


	/**
	 * Does nothing for a leaf; for a branch it hands predcessor's data, per leaf below
	 * osAndArchNode, to setDataToNotDescendants, so predcessor must be non-null.
	 */
	public void setDataToConcurrentChildLeafs(Node<OsAndArchitecture, VaiDto> osAndArchNode, IndexedTree<OsAndArchitecture, VaiDto> osArchTree, Node<OsAndArchitecture, VaiDto> predcessor) {

		List<Node<OsAndArchitecture, VaiDto>> childNodes = osAndArchNode.getChildren();

		if ((childNodes == null) || (childNodes.isEmpty())) return;

		setDataToConcurrentChildLeafsRec(osAndArchNode, osArchTree, predcessor);
	}

	private void setDataToConcurrentChildLeafsRec(Node<OsAndArchitecture, VaiDto> osAndArchNode, IndexedTree<OsAndArchitecture, VaiDto> osArchTree, Node<OsAndArchitecture, VaiDto> predcessor) {

		List<Node<OsAndArchitecture, VaiDto>> childNodes = osAndArchNode.getChildren();

		if ((childNodes != null) && (!childNodes.isEmpty())) { //branch

			//go down
			for (Node<OsAndArchitecture, VaiDto> nodeDto : childNodes)
				setDataToConcurrentChildLeafsRec(nodeDto, osArchTree, predcessor);

		} else { //assign predcessor data to appropriate node
			osArchTree.setDataToNotDescendants(osAndArchNode.getIndex(), predcessor.getData(), predcessor);
		}
	}


	private UpdateStatus processChildNodes(List<Node<OsAndArchitecture, VaiDto>> childNodes, IndexedTree<OsAndArchitecture, VaiDto> osArchTree, Node<OsAndArchitecture, VaiDto> parent) {

		UpdateStatus updateStatus = UpdateStatus.NO;

		//use this indirection to avoid recursive processing
		int lenToProcess = childNodes.size();
		// The bound is fixed at the original size, so grandchildren appended by a BRANCH child are
		// adopted but not resolved again in this call.
		for (int i=0; i<lenToProcess; i++) {

			Node<OsAndArchitecture, VaiDto> childNode = childNodes.get(i);
			UpdateStatus childUpdateStatus = resolveNode(childNode, osArchTree);
			switch (childUpdateStatus) {
				case BRANCH :
					logger.trace("Adding nodes: {} to {} from {}", childNode.getChildren(), parent, childNode);
					// The child's non-null children are copied here before the child is cleared;
					// BRANCH then falls through into NODE, so the child is cleared in both cases.
					childNodes.addAll(childNode.getChildren().stream().filter(Objects::nonNull).collect(Collectors.toList())); //after processing, add new nodes
				case NODE :
					logger.trace("Clearing node: {} of {}", childNode.getIndex(), parent);
					childNode.clear();
					// The slot is nulled rather than removed so later indexes stay stable;
					// updateData and the lift step skip these nulls.
					childNodes.set(i, null);
					updateStatus = UpdateStatus.BRANCH; //updateStatus 'node' is real for the parent nodes only.
				default : break;
			}
		}

		return updateStatus;
	}

	private void updateData(Node<OsAndArchitecture, VaiDto> osAndArchNode) {
		logger.trace("updateData for " + osAndArchNode);
		logger.trace("\t\tadd nodes : " + osAndArchNode.getChildren());
		Collection<OsAndArchitecture> osSelected = osAndArchNode.getData().getOsSelected();
		// Example: data at node P selecting {P} with children [null, C] ends with osSelected {C};
		// children cleared for their own data are not added.
		osSelected.remove(osAndArchNode.getIndex());
		for (Node<OsAndArchitecture, VaiDto> childNode : osAndArchNode.getChildren()) {
			if (childNode != null)
				osSelected.add(childNode.getIndex());
		}
	}
}
