/*
 * Chooses k initial centroids in k-means++ style. The first is a uniformly random instance, and
 * each later one is sampled with probability proportional to its current distance to the nearest
 * chosen seed. For each later seed several candidates are drawn, and the one that leaves the
 * smallest total of nearest-seed distances wins. The array d holds each instance's nearest-seed
 * distance and potential holds their sum; both are updated after each pick.
 */
package at.allaza.clustering.kmeans.seedselection;

import at.allaza.featureengineering.Instance;
import at.allaza.featureengineering.functions.DistanceFunction;
import at.allaza.vectorization.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

public class KMeansPlusPlusSelector extends SeedSelector {

	private final Logger log = Logger.getLogger(KMeansPlusPlusSelector.class.getSimpleName());

	/**
	 * Number of candidates drawn for each later seed; the shorter constructors use 10.
	 */
	protected int trials;
	private final Random random;
	private final DistanceFunction<Vector> function;
	

	public KMeansPlusPlusSelector(DistanceFunction<Vector> function, VectorFactory vectorFactory) {
		this(function, 10, new Random().nextLong(), vectorFactory);
	}
	public KMeansPlusPlusSelector(DistanceFunction<Vector> function) {
		this(function, 10, new Random().nextLong(), new DenseVectorFactory());
	}

	public KMeansPlusPlusSelector(DistanceFunction<Vector> function, int trials, long seed, VectorFactory vectorFactory) {
		super(vectorFactory);
		this.function = function;
		this.trials = trials;
		this.random = new Random(seed);
	}

	public KMeansPlusPlusSelector(DistanceFunction<Vector> function, int trials, long seed) {
		this(function, trials, seed, new DenseVectorFactory());
	}

	@Override
	public List<Vector> selectSeeds(List<Instance<? extends Vector>> instances, int k, VectorFactory factory) {
		if(instances.size() < k) {
			throw new IllegalArgumentException("Dataset does contain < k vectors, can not select k seeds");
		}

		List<Vector> seeds = new ArrayList<Vector>();
		double[] d = new double[instances.size()];
		double potential = 0;

		// for the first centroid select one random instance vector as seed
		int firstCentroid = this.random.nextInt(instances.size());
		log.info("seed id: " + instances.get(firstCentroid).getId());
		seeds.add(factory.newVector(instances.get(firstCentroid).getData()));
		Vector centroid = seeds.get(0);

		for (int i = 0; i < instances.size(); i++) {
			d[i] = this.function.calculate(centroid, instances.get(i).getData());
			potential += d[i];
		}

        // select other centeroids
        for (int i = 0; i < k - 1; i++) {
            // A negative value marks that no candidate has been scored yet in this round.
            double minPotential = -1;
            Instance<? extends Vector> bestCentroid = null;
            for (int trial = 0; trial < trials; trial++) {
                // The walk below finds the first j where the remaining value fits inside d[j].
                // E.g. d = {1, 3, 2} and rval 2.5 leaves 1.5 after j = 0, which fits in d[1] = 3,
                // so j = 1. If nothing fits before it, the index stops at the last instance.
                double rval = potential * random.nextDouble();

                int j;
                for (j = 0; j < instances.size() - 1; j++) {
                    if (rval <= d[j])
                        break;
                    else
                        rval -= d[j];
                }

                double newPotential = 0;
                for (int c = 0; c < instances.size(); c++) {
                    // This is the total cost if instance j were added, with each instance keeping
                    // the smaller of its old and new distance.
                    newPotential += Math.min(function.calculate(instances.get(c).getData(), instances.get(j).getData()), d[c]);
                }

                if (minPotential < 0 || newPotential < minPotential) {
                    minPotential = newPotential;
                    bestCentroid = instances.get(j);
                }
            }

			log.info("seed id: " + bestCentroid.getId());
			seeds.add(factory.newVector(bestCentroid.getData()));
            potential = minPotential;

            for (int c = 0; c < instances.size(); c++) {
                d[c] = Math.min(function.calculate(instances.get(c).getData(), bestCentroid.getData()), d[c]);
            }
        }

		return seeds;
	}

}
