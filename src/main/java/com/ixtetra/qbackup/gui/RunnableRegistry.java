package com.ixtetra.qbackup.gui;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a collection of actions that clean up resources when they are not needed anymore.
 *
 */
public class RunnableRegistry {

	private static final Logger log = LoggerFactory.getLogger(RunnableRegistry.class);

	private final List<Runnable> runnables = new ArrayList<>();

	public void add(Runnable runnable) {
		runnables.add(runnable);
	}

	public void remove(Runnable runnable) {
		runnables.remove(runnable);
	}

	public void runAll() {
		log.debug("");

		// Iterates a copy so a cleanup may register or unregister runnables without a concurrent
		// modification error; runnables stay registered and run again on the next call.
		new ArrayList<>(runnables).forEach(r -> {
			log.debug("{}", r);
			r.run();
		});
	}
}
