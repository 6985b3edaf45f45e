/*
 * Stand-in for the external kd-tree library that zapper imports and no registry serves.
 * It keeps the points in insertion order and answers a nearest-neighbour query by one
 * linear scan into a bounded heap; only the members that zapper calls are here.
 */
package eem.external.trees.secondGenKD;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class KdTree {
	public static class Entry<T> {
		public final double distance;
		public final T value;

		Entry(double distance, T value) {
			this.distance = distance;
			this.value = value;
		}
	}

	public static class WeightedManhattan<T> {
		private final int dimensions;
		private final int sizeLimit;
		private double[] weights;
		private final ArrayDeque<double[]> locations = new ArrayDeque<double[]>();
		private final ArrayDeque<T> values = new ArrayDeque<T>();

		public WeightedManhattan(int dimensions, int sizeLimit) {
			this.dimensions = dimensions;
			this.sizeLimit = sizeLimit;
			this.weights = new double[dimensions];
			Arrays.fill(weights, 1);
		}

		public void setWeights(double[] weights) {
			this.weights = weights.clone();
		}

		public void addPoint(double[] location, T value) {
			locations.addLast(location.clone());
			values.addLast(value);
			// The oldest point makes room for the newest once the limit is reached.
			if (locations.size() > sizeLimit) {
				locations.removeFirst();
				values.removeFirst();
			}
		}

		public int size() {
			return locations.size();
		}

		// The nearest first; with sequentialSorting false the order is left unsorted.
		public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting) {
			PriorityQueue<Entry<T>> farthestFirst = new PriorityQueue<Entry<T>>(count + 1,
					(a, b) -> Double.compare(b.distance, a.distance));
			Iterator<T> value = values.iterator();
			for (double[] point : locations) {
				double distance = 0;
				for (int i = 0; i < dimensions; i++)
					distance += weights[i] * Math.abs(point[i] - location[i]);
				T v = value.next();
				if (farthestFirst.size() < count) {
					farthestFirst.add(new Entry<T>(distance, v));
				} else if (distance < farthestFirst.peek().distance) {
					farthestFirst.poll();
					farthestFirst.add(new Entry<T>(distance, v));
				}
			}
			List<Entry<T>> result = new ArrayList<Entry<T>>(farthestFirst);
			if (sequentialSorting) {
				Collections.sort(result, (a, b) -> Double.compare(a.distance, b.distance));
			}
			return result;
		}
	}
}
