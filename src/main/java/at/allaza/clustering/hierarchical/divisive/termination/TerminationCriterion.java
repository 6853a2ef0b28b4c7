package at.allaza.clustering.hierarchical.divisive.termination;

import at.allaza.clustering.Cluster;

/**
 * Decides whether a cluster of the divisive tree is split no further.
 */
public interface TerminationCriterion {

    boolean isFinished(Cluster<?> cluster);
}
