package at.allaza.clustering.events;

import at.allaza.clustering.Clustering;

/**
 * Told by an iterative clusterer of the clustering after each iteration.
 */
public interface ClustererListener<M>
{
	void iterationComplete(Clustering<? extends M> clustering);
}
