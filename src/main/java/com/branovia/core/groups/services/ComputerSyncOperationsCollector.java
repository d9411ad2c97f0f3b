package com.branovia.core.groups.services;

import com.branovia.utils.ConcurrentDataJoin;

/**
 * Specialises ConcurrentDataJoin with Long keys and Boolean values and adds no members.
 */
public class ComputerSyncOperationsCollector extends ConcurrentDataJoin<Long, Boolean>{
}
