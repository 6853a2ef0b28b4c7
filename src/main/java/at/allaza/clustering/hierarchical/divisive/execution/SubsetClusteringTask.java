/*
 * Wraps another clustering task so it sees only the instances with the given ids: cluster builds
 * the subset and delegates, while the clusterer and result id are the wrapped task's. Follow-up
 * tasks from the wrapped task come back unchanged, so each one runs on whatever set is later
 * passed to it.
 */
package at.allaza.clustering.hierarchical.divisive.execution;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.Clusterer;
import at.allaza.clustering.ClusteringException;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;

import gnu.trove.map.TIntObjectMap;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a task on the instances with the given ids only.
 */
public class SubsetClusteringTask<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata> extends
        ClusteringTask<I, S, M> {

    private final ClusteringTask<I, S, M> task;
    private final Set<String> ids;

    public SubsetClusteringTask(ClusteringTask<I, S, M> task, Set<String> ids) {
        this.task = task;
        this.ids = ids;
    }

    /**
     * The subset is assumed to be of the same type as the whole set.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ClusteringTask<I, S, M>> cluster(S instanceSet, TIntObjectMap<Cluster<M>> results,
                                                 AtomicInteger nextResultId, boolean faultTolerant) throws ClusteringException {
        S subset;
        try {
            subset = (S) instanceSet.subset(ids);
        } catch (InstanceSetException e) {
            // The set's failure becomes the cause, so callers only deal with ClusteringException.
            throw new ClusteringException(e);
        }

        // Same results map, counter and flag as the caller's, so the cluster is stored under the
        // wrapped task's result id.
        return task.cluster(subset, results, nextResultId, faultTolerant);
    }

    @Override
    public Clusterer<I, S, M> getClusterer() {
        return task.getClusterer();
    }

    @Override
    public int getResultId() {
        return task.getResultId();
    }

    @Override
    public String toString() {
        // For example, 3 ids around a task printing T gives "[subset] (3 ids) -> T".
        return "[subset] (" + ids.size() + " ids) -> " + task;
    }
}
