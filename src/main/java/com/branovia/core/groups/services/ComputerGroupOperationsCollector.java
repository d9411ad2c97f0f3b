package com.branovia.core.groups.services;

import com.branovia.utils.ConcurrentDataJoin;

/**
 * Specialises ConcurrentDataJoin with ComputerWsusId keys and Boolean values and adds no members.
 */
public class ComputerGroupOperationsCollector extends ConcurrentDataJoin<ComputerWsusId, Boolean>{

}
