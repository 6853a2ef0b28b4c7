package at.allaza.featureengineering.functions;

/**
 * A relatedness function for which a larger value means closer.
 */
public interface SimilarityFunction<T> extends RelatednessFunction<T>
{
}
