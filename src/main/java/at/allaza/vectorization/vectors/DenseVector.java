package at.allaza.vectorization.vectors;

import at.allaza.vectorization.Vector;
import at.allaza.vectorization.procedures.VectorProcedure;

import java.util.Arrays;

/**
 * A vector over a double array. Components past the end of the array read as 0, and the array
 * grows when one of them is written.
 */
public class DenseVector implements Vector
{
	private double[] values;

	public DenseVector(int capacity)
	{
		this.values = new double[capacity];
	}

	public DenseVector(double[] values)
	{
		this.values = values;
	}

	@Override
	public double get(int index)
	{
		return index < values.length ? values[index] : 0;
	}

	@Override
	public void add(int index, double value)
	{
		if (index >= values.length)
		{
			values = Arrays.copyOf(values, Math.max(index + 1, 2 * values.length));
		}
		values[index] += value;
	}

	@Override
	public void scale(double factor)
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] *= factor;
		}
	}

	@Override
	public void clear()
	{
		Arrays.fill(values, 0);
	}

	@Override
	public DenseVector copy()
	{
		return new DenseVector(values.clone());
	}

	@Override
	public boolean forEachComponent(VectorProcedure procedure)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (!procedure.processComponent(i, values[i]))
			{
				return false;
			}
		}
		return true;
	}
}
