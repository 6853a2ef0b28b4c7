/*
 * Chooses k seeds uniformly at random without replacement by shuffling a copy of the instance list
 * and taking its first k entries. Each seed is made through the factory and logged by id.
 */
package at.allaza.clustering.kmeans.seedselection;

import at.allaza.featureengineering.Instance;
import at.allaza.vectorization.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

public class RandomSeedSelector extends SeedSelector {

	private final Logger log = Logger.getLogger(getClass().getSimpleName());
	
	private final Random random;
	
	public RandomSeedSelector() {
		super(new DenseVectorFactory());
		this.random = new Random();
	}

	/**
	 * A fixed seed makes the selection repeatable for the same instance list.
	 */
	public RandomSeedSelector(long seed) {
		super(new DenseVectorFactory());
		this.random = new Random(seed);
	}

	public RandomSeedSelector(VectorFactory vectorFactory) {
		super(vectorFactory);
		this.random = new Random();
	}

	public RandomSeedSelector(long seed, VectorFactory vectorFactory) {
		super(vectorFactory);
		this.random = new Random(seed);
	}

	@Override
	public List<Vector> selectSeeds(List<Instance<? extends Vector>> instances, int k, final VectorFactory factory) {
		if(instances.size() < k) {
			throw new IllegalArgumentException("Dataset does contain < k vectors, can not select k seeds");
		}
		
		// Shuffling the copy leaves the caller's list in its original order.
		List<Instance<? extends Vector>> randomizedInstances = new ArrayList<Instance<? extends Vector>>(instances);
		for(int i = 0; i < randomizedInstances.size(); i++) {
			// Fisher-Yates step: position i swaps with a random index from i to size-1, e.g. with
			// 5 instances and i = 2 the partner is 2, 3 or 4.
			int swapIdx = i + this.random.nextInt(randomizedInstances.size() - i);
			Instance<? extends Vector> v = randomizedInstances.get(i);
			randomizedInstances.set(i, randomizedInstances.get(swapIdx));
			randomizedInstances.set(swapIdx, v);
		}
		
		List<Vector> seeds = new ArrayList<Vector>();
		for(int i = 0; i < k; i++) {
			Instance<? extends Vector> instance = randomizedInstances.get(i);
			seeds.add(factory.newVector(instance.getData()));
			this.log.info("seed id: " + instance.getId());
		}
		return seeds;
	}

}
