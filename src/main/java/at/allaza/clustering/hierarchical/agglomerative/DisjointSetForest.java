package at.allaza.clustering.hierarchical.agglomerative;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Union-find over a fixed collection of elements, each starting in a set of its own. Union by
 * rank and path compression keep find near constant time.
 */
class DisjointSetForest<T>
{
	private final Map<T, T> parents;
	private final Map<T, Integer> ranks;
	private int size;

	DisjointSetForest(Collection<T> elements)
	{
		parents = new HashMap<T, T>(elements.size());
		ranks = new HashMap<T, Integer>(elements.size());
		for (T element : elements)
		{
			parents.put(element, element);
			ranks.put(element, 0);
		}
		size = parents.size();
	}

	/**
	 * The representative of the element's set.
	 */
	T find(T element)
	{
		T parent = parents.get(element);
		if (parent == element)
		{
			return element;
		}
		T root = find(parent);
		parents.put(element, root);
		return root;
	}

	void union(T element1, T element2)
	{
		T root1 = find(element1);
		T root2 = find(element2);
		if (root1 == root2)
		{
			return;
		}
		int rank1 = ranks.get(root1);
		int rank2 = ranks.get(root2);
		if (rank1 < rank2)
		{
			parents.put(root1, root2);
		}
		else
		{
			parents.put(root2, root1);
			if (rank1 == rank2)
			{
				ranks.put(root1, rank1 + 1);
			}
		}
		size--;
	}

	/**
	 * The number of disjoint sets.
	 */
	int size()
	{
		return size;
	}
}
