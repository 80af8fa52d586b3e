// Stand-in for the maker's net.gdface.sdk.fse.FeatureSe: a feature search engine.
package net.gdface.sdk.fse;

import java.util.Map;

public interface FeatureSe {
	void addFeature(String id, byte[] feature);

	/** ids whose feature is at least minSimilarity alike, best first, at most rows of them */
	Map<String, Double> searchFeature(byte[] feature, double minSimilarity, int rows);
}
