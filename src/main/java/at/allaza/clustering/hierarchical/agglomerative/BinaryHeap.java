package at.allaza.clustering.hierarchical.agglomerative;

/**
 * A binary heap of nodes ordered by their float value; a min-heap unless maxHeap is set. Each node
 * keeps its slot in index, so its value can be changed while it is in the heap.
 */
class BinaryHeap<T extends BinaryHeap.Node>
{
	static class Node
	{
		float value;
		int index;

		Node(float value)
		{
			this.value = value;
		}
	}

	private final Node[] nodes;
	private final boolean maxHeap;
	private int size;

	BinaryHeap(int capacity, boolean maxHeap)
	{
		this.nodes = new Node[capacity];
		this.maxHeap = maxHeap;
	}

	void add(T node)
	{
		node.index = size;
		nodes[size++] = node;
		moveUp(node);
	}

	/**
	 * Removes and returns the node with the smallest value, or the largest for a max-heap.
	 */
	@SuppressWarnings("unchecked")
	T pop()
	{
		Node top = nodes[0];
		Node last = nodes[--size];
		nodes[size] = null;
		if (size > 0)
		{
			place(last, 0);
			moveDown(last);
		}
		return (T) top;
	}

	void setValue(T node, float value)
	{
		node.value = value;
		moveUp(node);
		moveDown(node);
	}

	private boolean before(Node a, Node b)
	{
		return maxHeap ? a.value > b.value : a.value < b.value;
	}

	private void place(Node node, int index)
	{
		nodes[index] = node;
		node.index = index;
	}

	private void moveUp(Node node)
	{
		while (node.index > 0)
		{
			Node parent = nodes[(node.index - 1) / 2];
			if (!before(node, parent))
			{
				return;
			}
			int index = parent.index;
			place(parent, node.index);
			place(node, index);
		}
	}

	private void moveDown(Node node)
	{
		while (2 * node.index + 1 < size)
		{
			int child = 2 * node.index + 1;
			if (child + 1 < size && before(nodes[child + 1], nodes[child]))
			{
				child++;
			}
			Node first = nodes[child];
			if (!before(first, node))
			{
				return;
			}
			place(first, node.index);
			place(node, child);
		}
	}
}
