package at.allaza.clustering.utils;

import java.util.List;

/**
 * Builds one metadata from the metadata of several clusters.
 */
public interface MetadataMerger<M>
{
	M merge(List<M> metadata);
}
