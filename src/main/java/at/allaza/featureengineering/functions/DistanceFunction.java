package at.allaza.featureengineering.functions;

/**
 * A relatedness function for which a smaller value means closer.
 */
public interface DistanceFunction<T> extends RelatednessFunction<T>
{
}
