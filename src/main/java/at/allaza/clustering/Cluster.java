package at.allaza.clustering;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a clustering: the ids of its instances, its child clusters and its metadata. A node
 * holds the ids of every instance below it.
 */
public class Cluster<M extends ClusterMetadata>
{
	private final Set<String> instanceIds;
	private List<Cluster<M>> children = new ArrayList<Cluster<M>>();
	private M metadata;

	public Cluster()
	{
		this(new HashSet<String>());
	}

	public Cluster(Set<String> instanceIds)
	{
		this.instanceIds = instanceIds;
	}

	/**
	 * The live set of ids: changing it changes the cluster.
	 */
	public Set<String> getInstanceIds()
	{
		return instanceIds;
	}

	/**
	 * Empty for a leaf.
	 */
	public List<Cluster<M>> getChildren()
	{
		return children;
	}

	/**
	 * Also adds the children's ids to this cluster's ids.
	 */
	public void setChildren(List<Cluster<M>> children)
	{
		this.children = children;
		for (Cluster<M> child : children)
		{
			instanceIds.addAll(child.getInstanceIds());
		}
	}

	public boolean isLeaf()
	{
		return children.isEmpty();
	}

	public M getMetadata()
	{
		return metadata;
	}

	public void setMetadata(M metadata)
	{
		this.metadata = metadata;
	}
}
