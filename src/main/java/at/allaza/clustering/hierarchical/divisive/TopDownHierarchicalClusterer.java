/*
 * Builds a cluster tree top-down: the flat clusterer splits the whole instance set, and the
 * resulting clusters are split again until the termination criterion stops a branch. `cluster`
 * seeds a single root task together with a result-id counter that starts at 0. `performClustering`
 * drains the task queue, either inline or on a fixed thread pool. Each task returns its follow-up
 * tasks and writes partial clusters into one shared map keyed by result id. The finished tree ends
 * up under id 0, and that cluster's children become the returned clustering.
 */
package at.allaza.clustering.hierarchical.divisive;

import at.allaza.clustering.Cluster;
import at.allaza.clustering.ClusterMetadata;
import at.allaza.clustering.Clustering;
import at.allaza.clustering.ClusteringException;
import at.allaza.clustering.FlatClusterer;
import at.allaza.clustering.HierarchicalClusterer;
import at.allaza.clustering.events.ClustererListener;
import at.allaza.clustering.hierarchical.divisive.execution.ClusteringTask;
import at.allaza.clustering.hierarchical.divisive.execution.ClusteringTaskCallable;
import at.allaza.clustering.hierarchical.divisive.execution.DefaultClusteringTask;
import at.allaza.clustering.hierarchical.divisive.execution.HierarchicalClusteringTask;
import at.allaza.clustering.hierarchical.divisive.termination.TerminationCriterion;
import at.allaza.featureengineering.InstanceSet;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link at.allaza.clustering.HierarchicalClusterer} which recursively
 * repeats flat clustering on cluster subsets until a suitable termination
 * criterion is reached.
 */
public class TopDownHierarchicalClusterer<I, S extends InstanceSet<? extends I>, M extends ClusterMetadata>
        implements HierarchicalClusterer<I, S, M> {

    /**
     * Names pool threads "Clustering - Thread1", "Clustering - Thread2", and so on; the
     * atomic increment makes the numbering start at 1, also when pool threads start threads.
     */
    private static class ClusteringThreadFactory implements ThreadFactory {
        /**
         * The counter belongs to the factory instance, and `performClustering` creates a new
         * factory for each pool, so thread numbering restarts with every multi-threaded run.
         */
        final AtomicInteger threadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Clustering - Thread" + threadCount.incrementAndGet());
        }
    }

    /**
     * Used for the root split; child tasks take their clusterer from `getClusterer`, which passes
     * the base task's clusterer down, so the same flat clusterer runs at every level.
     */
    private final FlatClusterer<I, S, M> flatClusterer;
    private final TerminationCriterion terminationCriterion;
    /**
     * Handed unchanged to every task.
     */
    private final boolean faultTolerant;
    /**
     * A value of 1 selects the inline loop; any other value sizes a fixed pool.
     * `Executors.newFixedThreadPool` rejects values below 1 with an `IllegalArgumentException`.
     */
    private final int numThreads;

    private ClustererListener<? super M> listener;

    public TopDownHierarchicalClusterer(FlatClusterer<I, S, M> flatClusterer,
                                        TerminationCriterion terminationCriterion, boolean faultTolerant, int numThreads) {
        this.flatClusterer = flatClusterer;
        this.terminationCriterion = terminationCriterion;
        this.faultTolerant = faultTolerant;
        this.numThreads = numThreads;
    }

    /**
     * Single-threaded, so clustering runs inline on the calling thread.
     */
    public TopDownHierarchicalClusterer(FlatClusterer<I, S, M> flatClusterer,
                                        TerminationCriterion terminationCriterion, boolean faultTolerant) {
        this(flatClusterer, terminationCriterion, faultTolerant, 1);
    }

    @Override
    public Clustering<M> cluster(S instanceSet) throws ClusteringException {
        // result ids start at 0, the id of the final top-level result
        AtomicInteger nextResultId = new AtomicInteger();

        // The queue starts with exactly one task, the root, which is bound to result id 0.
        Queue<ClusteringTask<I, S, M>> clusteringTasks = createClusteringTasks(nextResultId);

        return performClustering(clusteringTasks, instanceSet, nextResultId);
    }

    @SuppressWarnings("unchecked")
    private Clustering<M> performClustering(Queue<ClusteringTask<I, S, M>> clusteringTasks, S instanceSet,
                                            AtomicInteger nextResultId) throws ClusteringException {
        // Every task reads and writes this map, and the tasks lock on the map itself around each
        // access. The initial capacity is only the starting queue size (1), and the map grows as
        // child ids are added.
        TIntObjectHashMap<Cluster<M>> map = new TIntObjectHashMap<Cluster<M>>(clusteringTasks.size());

        if (numThreads == 1) {
            // alleged fast path for actually no concurrency
            while (!clusteringTasks.isEmpty()) {
                // FIFO order: follow-up tasks are appended behind the tasks already waiting, so
                // the tree is expanded level by level.
                ClusteringTask<I, S, M> task = clusteringTasks.remove();

                System.out.println("[EXECUTING] " + task);

                List<ClusteringTask<I, S, M>> pendingTasks = task.cluster(instanceSet, map, nextResultId,
                        faultTolerant);

                // A task that returns an empty list ends its branch; the loop stops once no task
                // spawned anything new.
                clusteringTasks.addAll(pendingTasks);

                System.out.println("# tasks: " + clusteringTasks.size());
            }
        } else {
            ExecutorService executorService = Executors.newFixedThreadPool(numThreads, new ClusteringThreadFactory());

            // first submit all tasks
            Queue<Future<List<ClusteringTask<I, S, M>>>> futureTasks
                    = new ConcurrentLinkedQueue<Future<List<ClusteringTask<I, S, M>>>>();

            for (ClusteringTask<I, S, M> task : clusteringTasks) {
                // The callable also receives the executor and the future queue. The queue is a
                // `ConcurrentLinkedQueue` because code running on pool threads shares it with this
                // thread.
                Future<List<ClusteringTask<I, S, M>>> futureResult = executorService.submit(new ClusteringTaskCallable<I, S, M>(executorService,
                        futureTasks, task, instanceSet, map, nextResultId,
                        faultTolerant));

                futureTasks.add(futureResult);
            }

            // then join on each completed
            try {
                // Emptiness is checked again after each join, so futures added while this thread
                // was waiting are joined as well.
                while (!futureTasks.isEmpty()) {
                    // Blocks until that task finishes; any failure thrown inside the task reaches
                    // this thread here as an `ExecutionException`.
                    futureTasks.remove().get();
                }

                // it should already be the case that all tasks are dead, but to
                // be save here if concurrency goes havoc -> normally it should
                // not do anything
                executorService.shutdown();
            } catch (InterruptedException e) {
                executorService.shutdownNow();

                throw new ClusteringException("Error clustering instance set", e);
            } catch (ExecutionException e) {
                executorService.shutdownNow();

                // A `ClusteringException` raised by a task is rethrown as it is; any other cause
                // is wrapped.
                Throwable cause = e.getCause();
                if (cause instanceof ClusteringException)
                    throw (ClusteringException) cause;

                throw new ClusteringException("Error clustering instance set", e);
            } finally {
                try {
                    // Waits without a time limit after `shutdown` or `shutdownNow`; an interrupt
                    // during this wait is dropped.
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }

        }

        // Id 0 is the root task's own result id, and it is written only once every level below it
        // has been assembled.
        Cluster<M> cluster = map.get(0);

        return new Clustering<M>(cluster.getChildren());
    }

    private Queue<ClusteringTask<I, S, M>> createClusteringTasks(AtomicInteger nextResultId) {
        // get atomic id to be sure, even though no concurrency is used at this
        // point...
        int resultId = nextResultId.getAndIncrement();

        // Example: the root gets id 0 and its flat clustering gets id 1. Child clusters then draw
        // ids from 2 upward from the same counter.
        int defaultResultId = nextResultId.getAndIncrement();

        Queue<ClusteringTask<I, S, M>> tasks = new ArrayDeque<ClusteringTask<I, S, M>>();

        TIntSet resultIds = new TIntHashSet();
        resultIds.add(defaultResultId);

        // The root task waits on id 1, whose flat clustering is also its parent result. Parent
        // metadata is null, so the top cluster carries no metadata.
        tasks.add(new HierarchicalClusteringTask<I, S, M>(new DefaultClusteringTask<I, S, M>(flatClusterer, null,
                defaultResultId), terminationCriterion, resultId, defaultResultId, resultIds));

        return tasks;
    }

    @Override
    public ClustererListener<? super M> getClustererListener() {
        return listener;
    }

    @Override
    public void setClustererListener(ClustererListener<? super M> listener) {
        this.listener = listener;
    }
}
