package at.allaza.clustering.hierarchical.divisive.execution;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.Clusterer;
import at.allaza.clustering.ClusteringException;
import at.allaza.featureengineering.InstanceSet;

import gnu.trove.map.TIntObjectMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One step of divisive clustering. It writes its cluster into the shared results map under its
 * result id, and returns the tasks that have to run after it.
 */
public abstract class ClusteringTask<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata> {

    public abstract List<ClusteringTask<I, S, M>> cluster(S instanceSet, TIntObjectMap<Cluster<M>> results,
                                                          AtomicInteger nextResultId, boolean faultTolerant) throws ClusteringException;

    public abstract Clusterer<I, S, M> getClusterer();

    public abstract int getResultId();
}
