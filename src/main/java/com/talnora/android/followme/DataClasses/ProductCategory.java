package com.talnora.android.followme.DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of the productCategories table: a category path of a product
 */
public class ProductCategory implements DbEntity
{
	public String category1;
	public String category2;
	public String category3;

	/**
	 * Each category column may be NULL and then stays null.
	 */
	public ProductCategory(Cursor cursor)
	{
		DbFields.read(this, cursor);
	}

	@Override
	public ContentValues getContentValues()
	{
		return DbFields.values(this);
	}
}
