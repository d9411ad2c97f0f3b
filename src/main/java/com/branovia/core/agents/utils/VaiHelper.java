/*
 * Removes overlapping OS/architecture selections from VaiDto objects. The OS and architecture
 * hierarchies are built once into cached IndexedTrees, and the multiplier combines them into an
 * OsAndArchitecture tree. A first pass prunes selections within each item. A second pass groups
 * items by overlap discriminator, attaches each group's data to a fresh product tree and runs
 * OsArchOverlapResolver.resolve on it, changing the items' osSelected in place.
 */
package com.branovia.core.agents.utils;

import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.core.agents.dtos.VaiDto;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;
import com.branovia.os.TreeLike;
import com.branovia.utils.IndexedTree;
import com.branovia.utils.IndexedTree.Node;
import com.branovia.utils.IndexedTreeMultiplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VaiHelper {

	@Autowired
	OsArchOverlapResolver osArchOverlapResolver;

	@Autowired
	IndexedTreeMultiplier<String, String, OsAndArchitecture, VaiDto> multiplier;

	/**
	 * Built on first use by buildOsTree and buildArchTree and reused by every later call on this
	 * component.
	 */
	private IndexedTree<String, VaiDto> osTree = null;
	private IndexedTree<String, VaiDto> archTree = null;


	public void resolveOsOverlaps(Collection<VaiDto> vaiData) {

		buildOsTree();
		buildArchTree();

		IndexedTreeMultiplier.IndexCombinator<String, String, OsAndArchitecture>
				combinator = ((osName, archName) ->
				new OsAndArchitecture()
						.setOs(osName)
						.setArchitecture(archName));

		//first pass resolve overlaps within vai file
		osArchOverlapResolver.resolveOverlapsWithinVaiData(new ArrayList<>(vaiData),
				multiplier.multiply(osTree, archTree, combinator));


		//second pass resolve overlaps between vai files
		List<List<VaiDto>> overlaps = findOsOverlaps(vaiData);
		for (List<VaiDto> overlappedData : overlaps) {

			// A new product tree is made per group because resolve clears nodes and rewrites the
			// child lists of the tree it is given.
			IndexedTree<OsAndArchitecture, VaiDto>
					osArchTree = multiplier.multiply(osTree, archTree, combinator);

			initTreeWithData(osArchTree, overlappedData);
			resolveOsOverlaps(osArchTree);
		}

	}

	private void buildArchTree() {

		if (archTree == null)
			archTree = buildIndexedTree(OsArchitecture.ALL);
	}

	private void buildOsTree() {

		if (osTree == null)
			osTree = buildIndexedTree(OsName.ALL);
	}

	private void initTreeWithData(IndexedTree<OsAndArchitecture, VaiDto> osTree,
								  List<VaiDto> overlappedData) {

		// Data from any earlier use is cleared first. Each selected node then gets its item and is
		// passed to setDataToConcurrentChildLeafs with itself as predecessor.
		osTree.clearData();

		for (VaiDto vaiDto : overlappedData) {
			for (OsAndArchitecture os : vaiDto.getOsSelected()) {
				osTree.setData(os, vaiDto);
				osTree.getNodes(os).forEach(node -> {
					osArchOverlapResolver.setDataToConcurrentChildLeafs(node, osTree, node);
				});
			}
		}
	}



	private <T extends TreeLike<T>> IndexedTree<String, VaiDto> buildIndexedTree(T initValue) {

		IndexedTree<String, VaiDto> osTree =
				new IndexedTree<>(initValue.toString(), null);

		// The root carries initValue's name with null data; the children hierarchy is copied
		// recursively, each node indexed by its toString.
		addOsNameChildren(osTree, osTree.getRoot(), initValue.getChildren());

		return osTree;

	}

	private <T extends TreeLike<T>> void addOsNameChildren(IndexedTree osTree, Node<String, VaiDto> parent, Collection<T> osNames) {

		for (T osName : osNames) {
			Node<String, VaiDto> child = new Node<>();
			child.setIndex(osName.toString());
			osTree.addNode(parent, child);
			addOsNameChildren(osTree, child, osName.getChildren());
		}
	}

	private void resolveOsOverlaps(IndexedTree<OsAndArchitecture, VaiDto> osTree) {

		osArchOverlapResolver.resolve(osTree);
	}

	// groups by overlap discriminator and keeps groups where more than one entry has selected OSes
	private List<List<VaiDto>> findOsOverlaps(Collection<VaiDto> vais) {

		// Example: a group of three where two have empty osSelected is dropped.
		// Collectors.groupingBy throws NullPointerException if any discriminator is null.
		return vais.stream()
					.collect(Collectors.groupingBy(VaiDto::getOsOverlapDiscriminator))
				.values().stream()
				.filter(overlapList -> overlapList.stream().filter(i -> i.getOsSelected().size() > 0).collect(Collectors.toList()).size() > 1)
				.collect(Collectors.toList())
		;

	}
}
