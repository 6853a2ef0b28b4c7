/*
 * Supplies candidate clusterers one by one through an iterator, and the number of candidates
 * through getModelCount, for a caller choosing among them.
 */
package at.allaza.clustering.modelselection.enumerate;

import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.Clusterer;
import at.allaza.featureengineering.InstanceSet;

import java.util.Iterator;

/**
 * Enumerates the clustering models to choose from.
 */
public interface ClusteringModelEnumerator<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata>
{
	Iterator<Clusterer<I, S, M>> enumerateClusteringModels();

	int getModelCount();
}
