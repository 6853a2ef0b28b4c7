package at.allaza.featureengineering;

/**
 * One item to cluster: an id that is unique within its instance set, and its data.
 */
public class Instance<T>
{
	private final String id;
	private final T data;

	public Instance(String id, T data)
	{
		this.id = id;
		this.data = data;
	}

	public String getId()
	{
		return id;
	}

	public T getData()
	{
		return data;
	}
}
