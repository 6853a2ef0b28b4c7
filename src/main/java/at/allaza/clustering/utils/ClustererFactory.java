package at.allaza.clustering.utils;

/**
 * Creates a clusterer from parameters.
 */
public interface ClustererFactory<C, P>
{
	C createClusterer(P parameters);
}
