// A working replacement for the vendored kd-tree library that zapper imports, with only the members
// that zapper calls. A plain scan over the stored points finds the nearest ones; at zapper's size
// (at most 10,000 points of 6 dimensions) that is fast enough.
package eem.external.trees.secondGenKD;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class KdTree {

	public static class Entry<T> {
		public final double distance;
		public final T value;

		Entry(double distance, T value) {
			this.distance = distance;
			this.value = value;
		}
	}

	//distance is the sum over the dimensions of weight times the absolute difference
	public static class WeightedManhattan<T> {
		int sizeLimit;
		double[] weights;
		//oldest point first
		ArrayDeque<double[]> locations = new ArrayDeque<double[]>();
		ArrayDeque<T> values = new ArrayDeque<T>();

		public WeightedManhattan(int dimensions, int sizeLimit) {
			this.sizeLimit = sizeLimit;
			weights = new double[dimensions];
			Arrays.fill(weights, 1);
		}

		public void setWeights(double[] weights) {
			this.weights = weights.clone();
		}

		//once more points than the size limit are stored, the oldest goes
		public void addPoint(double[] location, T value) {
			locations.addLast(location.clone());
			values.addLast(value);
			if (locations.size() > sizeLimit) {
				locations.removeFirst();
				values.removeFirst();
			}
		}

		public int size() {
			return locations.size();
		}

		//the result is always sorted nearest first, whatever sequentialSorting says
		public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting) {
			List<Entry<T>> result = new ArrayList<Entry<T>>();
			Iterator<T> value = values.iterator();
			for (double[] point : locations) {
				T v = value.next();
				double distance = 0;
				for (int i = 0; i < weights.length; i++) {
					distance += weights[i] * Math.abs(point[i] - location[i]);
				}
				int i = result.size();
				while (i > 0 && result.get(i - 1).distance > distance) {
					i--;
				}
				if (i < count) {
					result.add(i, new Entry<T>(distance, v));
					if (result.size() > count) {
						result.remove(count);
					}
				}
			}
			return result;
		}
	}
}
