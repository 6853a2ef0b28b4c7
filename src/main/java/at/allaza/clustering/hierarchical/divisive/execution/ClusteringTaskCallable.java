/*
 * Drives divisive clustering on an executor: each callable runs its task, then wraps every
 * follow-up task in a new callable on the same pool, so the work fans out as a tree. All callables
 * spawned from one another share the futures queue, the results map, the result-id counter and the
 * instance set.
 */
package at.allaza.clustering.hierarchical.divisive.execution;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.featureengineering.InstanceSet;

import gnu.trove.map.TIntObjectMap;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one task on a pool thread. Its follow-up tasks are submitted to the same pool and their
 * futures queued before this call returns, so whoever joins on this call's future finds them in the
 * queue.
 */
public class ClusteringTaskCallable<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata> implements
        Callable<List<ClusteringTask<I, S, M>>> {

    private final ExecutorService executorService;
    /**
     * Shared by every callable in the tree; additions are made while holding its own lock.
     */
    private final Queue<Future<List<ClusteringTask<I, S, M>>>> futureTasks;
    private final ClusteringTask<I, S, M> task;
    private final S instanceSet;
    private final TIntObjectMap<Cluster<M>> results;
    /**
     * One counter passed to every task, so tasks on different threads draw from the same atomic
     * source.
     */
    private final AtomicInteger nextResultId;
    private final boolean faultTolerant;

    public ClusteringTaskCallable(ExecutorService executorService,
                                  Queue<Future<List<ClusteringTask<I, S, M>>>> futureTasks, ClusteringTask<I, S, M> task,
                                  S instanceSet, TIntObjectMap<Cluster<M>> results, AtomicInteger nextResultId,
                                  boolean faultTolerant) {
        this.executorService = executorService;
        this.futureTasks = futureTasks;
        this.task = task;
        this.instanceSet = instanceSet;
        this.results = results;
        this.nextResultId = nextResultId;
        this.faultTolerant = faultTolerant;
    }

    @Override
    public List<ClusteringTask<I, S, M>> call() throws Exception {
        // Runs on the whole instance set; a SubsetClusteringTask narrows it itself. If this
        // throws, the exception goes into this call's future and no follow-ups are submitted.
        List<ClusteringTask<I, S, M>> pendingTasks = task.cluster(instanceSet, results, nextResultId, faultTolerant);

        // Holding the queue's lock while adding keeps adds from callables on several threads from
        // interleaving inside the queue; all follow-ups of this task go in under one lock.
        synchronized (futureTasks) {
            for (ClusteringTask<I, S, M> pendingTask : pendingTasks) {
                futureTasks.add(executorService.submit(new ClusteringTaskCallable<I, S, M>(executorService,
                        futureTasks, pendingTask, instanceSet, results, nextResultId, faultTolerant)));
            }
        }

        // The follow-ups are also returned, for a caller that reads them from the future.
        return pendingTasks;
    }
}
