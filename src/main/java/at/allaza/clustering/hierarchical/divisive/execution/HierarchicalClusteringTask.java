/*
 * Expands one level of the cluster tree and assembles it once all of its pieces exist. A task
 * first runs its base task. If that base task produced this level's parent cluster, the task
 * either passes a leaf through unchanged or creates one wrapped child task per child cluster. The
 * parent's id and all child ids are kept in a set that is shared by every task of the level. After
 * each run, the task checks whether every id in that set has a result. The run that finds them all
 * complete removes the parts from the map and stores the joined cluster under this level's id.
 */
package at.allaza.clustering.hierarchical.divisive.execution;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.Clusterer;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.hierarchical.divisive.termination.TerminationCriterion;
import at.allaza.featureengineering.InstanceSet;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The hierarchical clustering task inspects cluster results and spawns new
 * clustering tasks in order to expand the hierarchical tree on the next level.
 * A {@link DefaultClusteringTask} is use to expand each child cluster, such
 * that another {@link HierarchicalClusteringTask} is used to decide whether
 * more tasks are necessary.
 */
public class HierarchicalClusteringTask<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata> extends
        ClusteringTask<I, S, M> {

    /**
     * Either the flat-clustering task of this level or a child task wrapped so that it reports
     * back to this level.
     */
    private final ClusteringTask<I, S, M> baseTask;
    private final TerminationCriterion terminationCriterion;

    /**
     * Id under which the assembled cluster of this level is stored; a parent level waits on it.
     */
    private final int resultId;

    /**
     * One set is shared by all wrappers of a level. It holds the parent's id plus one id per child
     * cluster, and it is guarded by locking on the set itself.
     */
    private final TIntSet resultIds;
    private final int parentResultId;

    public HierarchicalClusteringTask(ClusteringTask<I, S, M> baseTask, TerminationCriterion terminationCriterion,
                                      int resultId, int parentResultId, TIntSet resultIds) {
        this.baseTask = baseTask;
        this.terminationCriterion = terminationCriterion;

        this.resultId = resultId;

        this.parentResultId = parentResultId;

        this.resultIds = resultIds;
    }

    @Override
    public List<ClusteringTask<I, S, M>> cluster(S instanceSet, TIntObjectMap<Cluster<M>> results,
                                                 AtomicInteger nextResultId, boolean faultTolerant) throws ClusteringException {
        List<ClusteringTask<I, S, M>> basePendingTasks = baseTask.cluster(instanceSet, results, nextResultId,
                faultTolerant);

        List<ClusteringTask<I, S, M>> subtasks;
        // True only for the task that ran this level's flat clustering. Wrapped child tasks and
        // wrapped follow-ups skip child creation, so children are created once per level.
        if (baseTask.getResultId() == parentResultId) {
            // we are in the beginning and have to look at the parent cluster,
            // if it has children or not ->
            // when there are no children, we just "transfer" the result to this
            // result, as there is no clustering
            // possible -> special algorithm case which has to be taken care of.
            Cluster<M> parentCluster;
            synchronized (results) {
                parentCluster = results.get(parentResultId);
            }
            // A leaf cannot be split further, so the parent is copied to this level's id, and the
            // check below then finishes the level at once.
            if (parentCluster.isLeaf()) {
                synchronized (results) {
                    results.put(resultId, parentCluster);
                }

                subtasks = Collections.<ClusteringTask<I, S, M>>emptyList();
            } else {
                List<Cluster<M>> children = parentCluster.getChildren();

                subtasks = createChildTasks(results, nextResultId, children);
            }
        } else {
            // the base task is just omitted, when no valid result id is created
            subtasks = Collections.<ClusteringTask<I, S, M>>emptyList();
        }

        List<ClusteringTask<I, S, M>> pendingTasks;

        int taskCount = subtasks.size() + basePendingTasks.size();
        if (taskCount > 0) {
            pendingTasks = new ArrayList<ClusteringTask<I, S, M>>(taskCount);

            pendingTasks.addAll(subtasks);
            // Follow-ups of the base task get the same level ids, so each of them also runs the
            // completion check when it finishes.
            for (ClusteringTask<I, S, M> task : basePendingTasks)
                pendingTasks.add(new HierarchicalClusteringTask<I, S, M>(task, terminationCriterion, resultId,
                        parentResultId, resultIds));
        } else {
            pendingTasks = Collections.emptyList();
        }

        synchronized (results) {
            // Locks are nested with the map first and the id set second; this order is also the
            // only nesting in the class.
            synchronized (resultIds) {
                // The parent's id is in the set, so removing the parent below makes every later
                // check fail. Under these locks, a level is assembled only once, even when several
                // of its tasks finish together.
                if (checkDependencies(results)) {
                    Cluster<M> parentCluster = results.remove(parentResultId);

                    List<Cluster<M>> clusters = collectResults(results);

                    Cluster<M> cluster;
                    // No child ids were registered, so the level is just the parent cluster
                    // itself.
                    if (clusters.isEmpty()) {
                        cluster = parentCluster;
                    } else {
                        cluster = createCluster(clusters);
                    }

                    // The level keeps the parent's metadata even when it is replaced by a new
                    // cluster that only holds children.
                    cluster.setMetadata(parentCluster.getMetadata());

                    results.put(resultId, cluster);
                }
            }
        }

        return pendingTasks;
    }

    private Cluster<M> createCluster(List<Cluster<M>> clusters) {
        Cluster<M> cluster = new Cluster<M>();
        cluster.setChildren(clusters);

        return cluster;
    }

    /**
     * An empty set would count as complete; the constructors shown always put the parent's id into
     * the set.
     */
    private boolean checkDependencies(TIntObjectMap<Cluster<M>> results) {
        TIntIterator iterator = resultIds.iterator();
        while (iterator.hasNext()) {
            if (!results.containsKey(iterator.next()))
                return false;
        }

        return true;
    }

    /**
     * Removes the child results from the map as it collects them. Their order follows the hash
     * set's iteration order, which need not match the order of the children.
     */
    private List<Cluster<M>> collectResults(TIntObjectMap<Cluster<M>> results) {
        List<Cluster<M>> list = new ArrayList<Cluster<M>>(resultIds.size());

        TIntIterator iterator = resultIds.iterator();
        while (iterator.hasNext()) {
            int resultId = iterator.next();

            if (resultId == parentResultId)
                continue;

            list.add(results.remove(resultId));
        }

        return list;
    }

    private List<ClusteringTask<I, S, M>> createChildTasks(TIntObjectMap<Cluster<M>> results,
                                                           AtomicInteger nextResultId, List<Cluster<M>> clusters) {
        List<ClusteringTask<I, S, M>> tasks = new ArrayList<ClusteringTask<I, S, M>>(clusters.size());

        for (Cluster<M> cluster : clusters) {
            // Example: with ids 2 onward free and children A, B and C, A (finished) gets 2, B gets
            // 3 with flat id 4, and C gets 5 with flat id 6. The set then becomes {parent, 2, 3,
            // 5}.
            int resultId = nextResultId.getAndIncrement();

            synchronized (resultIds) {
                resultIds.add(resultId);
            }

            // A finished child is stored directly under its id, with no task, so only unfinished
            // children add to the queue.
            if (terminationCriterion.isFinished(cluster)) {
                // the cluster needs no further splitting ->
                // for this special case we do not have to insert any
                // clustering tasks, but (atomically) modify the result map in
                // order to
                // have the constant amount of tasks going on at any time...
                synchronized (results) {
                    results.put(resultId, cluster);
                }
            } else {
                int defaultResultId = nextResultId.getAndIncrement();

                TIntSet hierarchicalResultIds = new TIntHashSet();
                hierarchicalResultIds.add(defaultResultId);

                // Nested level: it stores its result under the child's id, which this level is
                // waiting on, and runs its own flat clustering under the new id.
                HierarchicalClusteringTask<I, S, M> hierarchicalTask = new HierarchicalClusteringTask<I, S, M>(
                        new DefaultClusteringTask<I, S, M>(getClusterer(), cluster.getMetadata(), defaultResultId),
                        terminationCriterion, resultId, defaultResultId, hierarchicalResultIds);
                SubsetClusteringTask<I, S, M> subsetTask = new SubsetClusteringTask<I, S, M>(hierarchicalTask,
                        cluster.getInstanceIds());

                // Wrapped with this level's ids so that the completion check runs again once the
                // child's subtree is done.
                tasks.add(new HierarchicalClusteringTask<I, S, M>(subsetTask, terminationCriterion, this.resultId,
                        parentResultId, resultIds));
            }
        }

        return tasks;
    }

    @Override
    public int getResultId() {
        return resultId;
    }

    @Override
    public String toString() {
        // `StringBuffer` lets the anonymous procedure append to a final local.
        final StringBuffer buffer = new StringBuffer();

        buffer.append("[hierarchical] (").append(getResultId()).append(" [");

        // Lists the ids this level waits on, comma-separated; the order follows the hash set.
        resultIds.forEach(new TIntProcedure() {
            boolean start = true;

            @Override
            public boolean execute(int value) {
                if (start)
                    start = false;
                else
                    buffer.append(", ");

                buffer.append(value);

                return true;
            }
        });

        buffer.append("])").append(" -> ").append(baseTask.toString());

        return buffer.toString();
    }

    @Override
    public Clusterer<I, S, M> getClusterer() {
        // Child tasks take their clusterer from here, so the root's clusterer is inherited at
        // every depth.
        return baseTask.getClusterer();
    }
}
