package at.allaza.featureengineering.functions;

/**
 * How related two items are, as a distance or as a similarity.
 */
public interface RelatednessFunction<T>
{
	double calculate(T a, T b);
}
