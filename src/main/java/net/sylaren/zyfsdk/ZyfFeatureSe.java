/*
 * Keeps features in memory under string ids and answers a search by scoring the probe against each
 * stored feature with the face API's comparison. It keeps the scores at or above the threshold,
 * orders them highest first and caps them at the requested count. The single enum constant holds
 * the one shared store.
 */
package net.sylaren.zyfsdk;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.gdface.sdk.fse.FeatureSe;

/**
 * 内存中的特征搜索: compares with each stored feature through {@link FaceApiZyfAndroid#compareCode(byte[], byte[])}
 */
public enum ZyfFeatureSe implements FeatureSe {
	INSTANCE;
	private final Map<String, byte[]> features = new ConcurrentHashMap<>();

	@Override
	public void addFeature(String id, byte[] feature) {
		// A repeated id replaces the earlier feature.
		features.put(id, feature);
	}

	@Override
	public Map<String, Double> searchFeature(byte[] feature, double minSimilarity, int rows) {
		List<Map.Entry<String, Double>> found = new ArrayList<>();
		for (Map.Entry<String, byte[]> e : features.entrySet()) {
			double similarity = FaceApiZyfAndroid.getInstance().compareCode(feature, e.getValue());
			if (similarity >= minSimilarity) {
				found.add(new AbstractMap.SimpleEntry<>(e.getKey(), similarity));
			}
		}
		found.sort(Map.Entry.<String, Double>comparingByValue().reversed());
		Map<String, Double> out = new LinkedHashMap<>();
		// Math.min keeps subList in range when fewer than rows entries qualify, and rows of zero
		// gives an empty map.
		for (Map.Entry<String, Double> e : found.subList(0, Math.min(rows, found.size()))) {
			out.put(e.getKey(), e.getValue());
		}
		return out;
	}
}
