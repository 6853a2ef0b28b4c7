/*
 * Builds composite vectors with one child vector per slot, each made by its own factory and
 * bounded by a maximum index, all sharing the feature space ids. New vectors get per-slot capacity
 * from the maximum indices. Copies are built child by child, with slot i made by factory i from
 * child i of the base.
 */
package at.allaza.clustering.kmeans.seedselection;

import at.allaza.vectorization.Vector;
import at.allaza.vectorization.vectors.CompositeVector;

public class CompositeVectorFactory implements VectorFactory {

	private String[] featureSpaceIds;
	private VectorFactory[] subVectorFactories;
	private int[] maxIndices;
	
	public CompositeVectorFactory(String featureSpaceIds[], 
			VectorFactory[] subVectorFactories, int[] maxIndices) {
		// Slots are paired by position, so there must be exactly one factory per maximum index;
		// the feature space id array is not checked.
		if(subVectorFactories.length != maxIndices.length) {
			throw new IllegalArgumentException("Size of sub-vector factory array must match size of maximum indices array");
		}
		this.featureSpaceIds = featureSpaceIds;
		this.subVectorFactories = subVectorFactories;
		this.maxIndices = maxIndices;
	}

	/**
	 * Every slot shares the same factory instance, and the slot count comes from maxIndices, so no
	 * length check is needed.
	 */
	public CompositeVectorFactory(String[] featureSpaceIds, VectorFactory componentFactory, int[] maxIndices) {
		this.featureSpaceIds = featureSpaceIds;
		this.subVectorFactories = new VectorFactory[maxIndices.length];
		for(int i = 0; i < maxIndices.length; i++) {
			this.subVectorFactories[i] = componentFactory;
		}
		this.maxIndices = maxIndices;
	}
	
	@Override
	public Vector newVector(int capacityHint) {
		Vector vectors[] = new Vector[subVectorFactories.length];
		for(int i = 0; i < vectors.length; i++) {
			// The capacity hint is ignored; slot i gets room for indices 0 through maxIndices[i],
			// e.g. a maximum of 99 asks for 100.
			vectors[i] = subVectorFactories[i].newVector(maxIndices[i] + 1);
		}
		return new CompositeVector(featureSpaceIds, vectors, maxIndices);
	}

	
	@Override
	public Vector newVector(Vector base) {
		// Only an exact CompositeVector passes this class comparison, so subclasses are rejected
		// too.
		if(base.getClass() != CompositeVector.class) {
			throw new IllegalArgumentException();
		}
		Vector[] baseVectors = ((CompositeVector)base).getChildren();
		
		Vector vectors[] = new Vector[maxIndices.length];
		for(int i = 0; i < vectors.length; i++) {
			vectors[i] = subVectorFactories[i].newVector(baseVectors[i]);
		}
		return new CompositeVector(featureSpaceIds, vectors, maxIndices);
	}
	
}
