/*
 * Presents several child vectors as one by mapping each global index to a child and a local index.
 * offsets are running sums of the child widths, childOf scans for the first child whose range
 * reaches the index, and get and add go to that child. scale and clear act on every child, copy
 * copies each child, and forEachComponent visits the children in turn, shifting each local index
 * by its child's offset.
 */
package at.allaza.vectorization.vectors;

import at.allaza.vectorization.Vector;
import at.allaza.vectorization.procedures.VectorProcedure;

/**
 * A vector made of child vectors laid end to end: child i takes maxIndices[i] + 1 indices, so with
 * maxIndices {1, 2} index 3 is index 1 of the second child.
 */
public class CompositeVector implements Vector
{
	private final String[] featureSpaceIds;
	private final Vector[] children;
	private final int[] maxIndices;
	/**
	 * The first index of each child.
	 */
	private final int[] offsets;

	public CompositeVector(String[] featureSpaceIds, Vector[] children, int[] maxIndices)
	{
		this.featureSpaceIds = featureSpaceIds;
		this.children = children;
		this.maxIndices = maxIndices;
		this.offsets = new int[maxIndices.length];
		// offsets[0] stays 0; with maxIndices {1, 2, 4} the offsets are {0, 2, 5}.
		for (int i = 1; i < maxIndices.length; i++)
		{
			offsets[i] = offsets[i - 1] + maxIndices[i - 1] + 1;
		}
	}

	public Vector[] getChildren()
	{
		return children;
	}

	private int childOf(int index)
	{
		int child = 0;
		// Linear scan from the first child, e.g. with maxIndices {1, 2} index 4 passes child 0 (4
		// > 1), stops at child 1 (4 <= 2 + 2) and maps to local index 2. An index past the last
		// child's range runs off the array with ArrayIndexOutOfBoundsException.
		while (index > offsets[child] + maxIndices[child])
		{
			child++;
		}
		return child;
	}

	@Override
	public double get(int index)
	{
		int child = childOf(index);
		return children[child].get(index - offsets[child]);
	}

	@Override
	public void add(int index, double value)
	{
		int child = childOf(index);
		children[child].add(index - offsets[child], value);
	}

	@Override
	public void scale(double factor)
	{
		for (Vector child : children)
		{
			child.scale(factor);
		}
	}

	@Override
	public void clear()
	{
		for (Vector child : children)
		{
			child.clear();
		}
	}

	@Override
	public CompositeVector copy()
	{
		Vector[] copies = new Vector[children.length];
		for (int i = 0; i < children.length; i++)
		{
			copies[i] = children[i].copy();
		}
		// The copy shares the featureSpaceIds and maxIndices arrays with this vector; only the
		// children are copied.
		return new CompositeVector(featureSpaceIds, copies, maxIndices);
	}

	@Override
	public boolean forEachComponent(final VectorProcedure procedure)
	{
		for (int i = 0; i < children.length; i++)
		{
			final int childOffset = offsets[i];
			boolean complete = children[i].forEachComponent(new VectorProcedure()
			{
				@Override
				public boolean processComponent(int index, double value)
				{
					return procedure.processComponent(childOffset + index, value);
				}
			});
			// A child that stopped early means the caller's procedure returned false, so later
			// children are skipped.
			if (!complete)
			{
				return false;
			}
		}
		return true;
	}
}
