package com.talnora.android.followme.Suggest;

import android.content.Context;

import com.talnora.android.followme.Utils.Language;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Suggests show entities like the ones the user picked: the picked ones (the seeds) are grouped in
 * collections, and candidates are sampled from the largest collections
 */
public abstract class EntitySuggest
{
	protected Context ctx;
	/** The type of entity, as the rejectedEntities table names it */
	protected String TYPE;
	/** The seed collections by collection id */
	protected Map<String, CollectionData> collections;
	/** How often each word occurs in the seeds' titles */
	protected Map<String, Float> frequencies;
	/** The words of each seed's title, by entity id */
	protected Map<String, Set<String>> entityWords;
	/** The number of (seed, collection) pairs */
	protected int entityCount;
	/** The ids the user rejected */
	protected Set<String> rejected;

	public static class CollectionData
	{
		public String id;
		public Set<String> entities = new HashSet<String>();

		public CollectionData(String id)
		{
			this.id = id;
		}

		public void add(String entityId)
		{
			entities.add(entityId);
		}
	}

	public static class SelectedEntity
	{
		public String type;
		public String id;
		public String title;
		public String collectionId;
	}

	public static class SelectedEvent extends SelectedEntity
	{
		public Date date;
		public long duration;
		/** For an exhibitor, its booth numbers */
		public String location;
		/** A logo URL or local URI */
		public String image;
	}

	protected EntitySuggest(Context context)
	{
		ctx = context;
	}

	public abstract void populate();

	/** One entry for each collection the entity is in */
	protected abstract List<SelectedEntity> collections(String entity);

	/** Candidates: at most about max, from the largest collections */
	protected abstract List<SelectedEntity> sample(int max);

	/**
	 * Adds a newly picked entity to the seeds
	 */
	public void add(String entity)
	{
		// Needs collections, entityWords and frequencies set up before the first call.
		for (SelectedEntity selected : collections(entity))
		{
			// Counts pairs: an entity in three collections adds 3, and adding it again counts
			// again.
			entityCount++;
			CollectionData data = collections.get(selected.collectionId);
			if (data == null)
			{
				data = new CollectionData(selected.collectionId);
				collections.put(selected.collectionId, data);
			}
			data.add(entity);
			// Words count once per entity, from its first collection's title, so frequencies do
			// not grow with the number of collections.
			if (!entityWords.containsKey(entity))
			{
				addWords(entity, Language.words(selected.title));
			}
		}
	}

	/**
	 * How many to sample from a collection holding that fraction of the seeds, when collectionCount
	 * collections are sampled: its share of max, but at least an even share's half and at least 1
	 */
	protected int sampleSize(int max, float fraction, int collectionCount)
	{
		// With max 10 and 3 collections, fraction 0.25 gives share 3 and least 2, so 3. Fraction
		// 0.05 gives share 1 and least 2, so 2. The result is capped at max, and 0 collections
		// count as 1.
		int share = (int) Math.ceil(max * fraction);
		int least = (int) Math.ceil(max / (2.0 * Math.max(1, collectionCount)));
		return Math.max(1, Math.min(max, Math.max(share, least)));
	}

	protected void addWords(String entityId, Collection<String> words)
	{
		entityWords.put(entityId, new HashSet<String>(words));
		for (String word : words)
		{
			Float count = frequencies.get(word);
			frequencies.put(word, count == null ? 1f : count + 1f);
		}
	}
}
