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

	private static class Point<T> {
		final double[] location;
		final T value;

		Point(double[] location, T value) {
			this.location = location;
			this.value = value;
		}
	}

	public static class WeightedManhattan<T> {
		private final int dimensions;
		private final int sizeLimit;
		private double[] weights;
		private final ArrayDeque<Point<T>> points = new ArrayDeque<Point<T>>();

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
			points.addLast(new Point<T>(location.clone(), value));
			// The oldest point makes room for the newest once the limit is reached.
			if (points.size() > sizeLimit)
				points.removeFirst();
		}

		public int size() {
			return points.size();
		}

		// The nearest first; with sequentialSorting false the order is left unsorted.
		public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting) {
			PriorityQueue<Entry<T>> farthestFirst = new PriorityQueue<Entry<T>>(count + 1,
					(a, b) -> Double.compare(b.distance, a.distance));
			for (Point<T> point : points) {
				double distance = 0;
				for (int i = 0; i < dimensions; i++)
					distance += weights[i] * Math.abs(point.location[i] - location[i]);
				if (farthestFirst.size() < count || distance < farthestFirst.peek().distance) {
					farthestFirst.add(new Entry<T>(distance, point.value));
					if (farthestFirst.size() > count)
						farthestFirst.poll();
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
