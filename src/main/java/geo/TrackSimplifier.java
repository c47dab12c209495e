package geo;

/**
 * Simplifies a track (Douglas-Peucker): keeps the fewest points such that no dropped point lies
 * farther than the tolerance from the line through the kept points around it. Subclasses give the
 * distance over their own points.
 */
public abstract class TrackSimplifier
{
	final double tolerance;

	public TrackSimplifier(double tolerance)
	{
		this.tolerance = tolerance;
	}

	/**
	 * Distance of point index1 from the line between points index2 and index3.
	 */
	public abstract double distance(int index1, int index2, int index3);

	/**
	 * Simplifies points 0..n-1 and writes the kept indices, in order, into indices.
	 * Returns how many were kept.
	 */
	public int simplify(int[] indices, int n)
	{
		if (n < 3)
		{
			for (int i = 0; i < n; i++) indices[i] = i;
			return n;
		}
		boolean[] keep = new boolean[n];
		keep[0] = keep[n - 1] = true;
		mark(keep, 0, n - 1);
		int count = 0;
		for (int i = 0; i < n; i++)
			if (keep[i]) indices[count++] = i;
		return count;
	}

	void mark(boolean[] keep, int first, int last)
	{
		int farthest = -1;
		double max = tolerance;
		for (int i = first + 1; i < last; i++)
		{
			double d = distance(i, first, last);
			if (d > max)
			{
				max = d;
				farthest = i;
			}
		}
		if (farthest < 0) return;
		keep[farthest] = true;
		mark(keep, first, farthest);
		mark(keep, farthest, last);
	}
}
