/*
 * Looks up result strings keyed by integer for a given test id.
 */
package com.obnovia.likekids;

import java.util.TreeMap;

public interface IResultDB {
	public TreeMap<Integer, String> getResultStrings(int testId);
}
