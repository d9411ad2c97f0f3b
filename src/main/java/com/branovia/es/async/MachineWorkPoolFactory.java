package com.branovia.es.async;

/**
 * @DesignPatterns factory
 **/
public final class MachineWorkPoolFactory {
	/**
	 * Volatile so that a thread reading a non-null value also sees a fully built pool.
	 */
	private static volatile MachineWorkPool it = null;

	/**
	 * Returns the executer's own singleton, so both accessors hand out the same instance.
	 */
	public static MachineWorkPool getInstance() {
		if(it == null)
			createNew();
		return it;
	}

	private static void createNew() {
		if(it == null)
			synchronized (MachineWorkPoolFactory.class) {
				if(it == null)//Lazy defense! ensures that two threads will not create an instance
					it = MachineWorkThreadPoolExecuter.getInstance();
			}
	}

	/**
	 * prevents instantiation
	 **/
	private MachineWorkPoolFactory() {
	}
}
