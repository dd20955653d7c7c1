/*
 * Maps a pattern container a terminal lists to its physical container; unwrap returns its argument
 * unchanged, since no container here is split into segments.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.helpers.patternprovider.PatternContainer;

/**
 * Pattern containers that a terminal may list as several segments of one machine. Every container
 * in this build is listed whole, so each one is its own physical container.
 */
public final class SegmentedPatternContainers {
	private SegmentedPatternContainers() {
	}

	public static PatternContainer unwrap(PatternContainer container) {
		return container;
	}
}
