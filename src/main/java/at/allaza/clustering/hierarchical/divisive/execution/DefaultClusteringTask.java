package at.allaza.clustering.hierarchical.divisive.execution;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.Clusterer;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.featureengineering.InstanceSet;
import at.allaza.featureengineering.InstanceSetException;

import gnu.trove.map.TIntObjectMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the default clustering task, which operates on a specified set of
 * instances.
 */
public class DefaultClusteringTask<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata> extends
        ClusteringTask<I, S, M> {

    private final Clusterer<I, S, M> clusterer;
    private final M parentMetadata;
    private final int resultId;

    public DefaultClusteringTask(Clusterer<I, S, M> clusterer, M parentMetadata, int resultId) {
        this.clusterer = clusterer;
        this.parentMetadata = parentMetadata;

        this.resultId = resultId;
    }

    /**
     * Stores one cluster under resultId and never spawns follow-up tasks. The results map is
     * shared across threads, so every write holds its lock.
     */
    @Override
    public List<ClusteringTask<I, S, M>> cluster(S instanceSet, TIntObjectMap<Cluster<M>> results,
                                                 AtomicInteger nextResultId, boolean faultTolerant) throws ClusteringException {
        if (faultTolerant) {
            try {
                Cluster<M> cluster = performClustering(instanceSet);

                synchronized (results) {
                    results.put(resultId, cluster);
                }
            } catch (ClusteringException e) {
                // In fault-tolerant mode a failed split does not abort the run. The whole input
                // set becomes one leaf with the parent metadata, so a HierarchicalClusteringTask
                // reading it spawns no children.
                System.err.println("WARNING: Error performing clustering: " + e.getMessage());

                // add the whole instance set as an own cluster
                try {
                    Cluster<M> cluster = new Cluster<M>(new HashSet<>(instanceSet.getInstanceIds()));
                    cluster.setMetadata(parentMetadata);

                    synchronized (results) {
                        results.put(resultId, cluster);
                    }
                } catch (InstanceSetException e1) {
                    // Only a failure to read the instance ids still propagates.
                    throw new ClusteringException(e1);
                }
            }
        } else {
            Cluster<M> cluster = performClustering(instanceSet);

            synchronized (results) {
                results.put(resultId, cluster);
            }
        }

        // no tasks are spawned, as the next step is always dependent on
        // this one...
        return Collections.emptyList();
    }

    @Override
    public Clusterer<I, S, M> getClusterer() {
        return clusterer;
    }

    @Override
    public int getResultId() {
        return resultId;
    }

    @Override
    public String toString() {
        return "[default] (" + getResultId() + ")";
    }

    /**
     * Runs the flat clusterer and reduces its output to one cluster, which always gets the parent
     * metadata.
     */
    private Cluster<M> performClustering(S instanceSet) throws ClusteringException {
        Clustering<M> clustering = clusterer.cluster(instanceSet);

        // sanitize the clustering, so that
        // a.) single "top" clusters are omitted
        // b.) empty leaf clusters ("dead" clusters) are removed

        List<Cluster<M>> children = clustering.getClusters();
        Iterator<Cluster<M>> iterator = children.iterator();

        while (iterator.hasNext()) {
            Cluster<M> cluster = iterator.next();

            // Only empty leaves are dropped; an empty cluster that has children is kept.
            if (cluster.isLeaf() && cluster.getInstanceIds().isEmpty())
                iterator.remove();
        }

        // No cluster left is a failed split, which a fault-tolerant run keeps as one leaf.
        if (children.isEmpty())
            throw new ClusteringException("Clusterer returned no non-empty cluster");

        Cluster<M> cluster;
        // A single remaining cluster is returned as it is. Two or more are placed as children
        // under a new cluster.
        if (children.size() < 2) {
            // this is the "regular" case
            cluster = children.get(0);
        } else {
            cluster = new Cluster<M>();
            cluster.setChildren(children);
        }

        cluster.setMetadata(parentMetadata);

        return cluster;
    }
}
