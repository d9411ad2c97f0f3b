package com.branovia.computergroups.events;

// todo: remove this class or turn it correctly
public class ComputerGroupForEndpointStatusEvent {

}
