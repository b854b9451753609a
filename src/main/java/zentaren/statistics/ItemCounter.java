package zentaren.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Class that counts the ocurrence of items and keeps them sorted by their count. */
public class ItemCounter<T>
{
	/** Keeps the count for each item. */
	private Map<T, Integer> counter;
	/** Keeps all items known by this counter. */
	private List<T> order;

	/** Constructs a new ItemCounter. */	
	public ItemCounter()
	{
		counter = new HashMap<T, Integer>();
		order = new ArrayList<T>();
	}

	/** Count up for the given item. */
	public void up(T item)
	{
		// On first sight an item starts at 0 and is appended to order, so order holds each item
		// exactly once.
		if (!counter.containsKey(item))
		{
			counter.put(item, 0);
			order.add(item);
		}
		counter.put(item, counter.get(item)+1);
	}

	/** Remove an item. */
	public void reset(T item)
	{
		counter.remove(item);
		// After removal, count() returns 0 and the item leaves the top list until counted again.
		order.remove(item);
	}

	/** Return the current count for a given item. */
	public int count(T item)
	{
		return counter.containsKey(item) ? counter.get(item) : 0;
	}

	/** Return all items known by this ItermCounter.
	 *  The items are sorted by their count.
	 */
	public List<T> getTopList()
	{
		// Sorts by count, highest first, and reorders the internal list in place. Collections.sort
		// is stable, so ties keep their previous relative order.
		Collections.sort(order, new Comparator<T>() {
			public int compare(T item1, T item2)
			{ 
				return counter.get(item2) - counter.get(item1);
			}
		});
		// A copy is returned, so callers cannot reorder or change the internal list.
		return new ArrayList<T> (order);
	}
}
