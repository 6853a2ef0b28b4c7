package at.allaza.vectorization.relatedness;

import at.allaza.featureengineering.functions.SimilarityFunction;
import at.allaza.vectorization.Vector;
import at.allaza.vectorization.procedures.VectorProcedure;

/**
 * Similarity functions over vectors.
 */
public class SimilarityFunctions
{
	/**
	 * The dot product, which is the cosine similarity when both vectors have length 1.
	 */
	public static final SimilarityFunction<Vector> NORMALIZED_COSINE_SIMILARITY =
			new SimilarityFunction<Vector>()
	{
		@Override
		public double calculate(Vector a, final Vector b)
		{
			final double[] sum = new double[1];
			a.forEachComponent(new VectorProcedure()
			{
				@Override
				public boolean processComponent(int index, double value)
				{
					sum[0] += value * b.get(index);
					return true;
				}
			});
			return sum[0];
		}
	};
}
