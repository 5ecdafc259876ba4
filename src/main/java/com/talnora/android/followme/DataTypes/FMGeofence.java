/*
 * A circular fence that can be built from JSON and passed between components as a Parcelable. The
 * parcel carries all five fields in one fixed order, and the id is set apart from the JSON.
 */
package com.talnora.android.followme.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A circular geofence of the show: centre in degrees, radius in metres
 */
public class FMGeofence implements Parcelable
{
	public static final Creator<FMGeofence> CREATOR = new Creator<FMGeofence>()
	{
		@Override
		public FMGeofence createFromParcel(Parcel parcel)
		{
			return new FMGeofence(parcel);
		}

		@Override
		public FMGeofence[] newArray(int size)
		{
			return new FMGeofence[size];
		}
	};

	private String fenceId;
	private String name;
	private double latitude;
	private double longitude;
	private double radius;

	/**
	 * Leaves fenceId null until setFenceId is called; a missing number key gives NaN from
	 * optDouble, and a missing name gives an empty string.
	 */
	public FMGeofence(JSONObject json)
	{
		name = json.optString("name");
		latitude = json.optDouble("latitude");
		longitude = json.optDouble("longitude");
		radius = json.optDouble("radius");
	}

	/**
	 * Reads in exactly the order that writeToParcel writes; changing one order without the other
	 * misreads every field after the change.
	 */
	private FMGeofence(Parcel parcel)
	{
		fenceId = parcel.readString();
		name = parcel.readString();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		radius = parcel.readDouble();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(fenceId);
		parcel.writeString(name);
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
		parcel.writeDouble(radius);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getFenceId()
	{
		return fenceId;
	}

	public void setFenceId(String fenceId)
	{
		this.fenceId = fenceId;
	}

	public String getName()
	{
		return name;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getRadius()
	{
		return radius;
	}
}
