/*
 * Holds one chart point with an optional colour and a label, sorts by x and can be passed through
 * a Parcel.
 */
package app.chart;

import android.os.Parcel;
import android.os.Parcelable;

public class LegendPoint implements Parcelable, Comparable
{
	public double x;
	public double y;
	public int color;
	public boolean hasColor = false;
	public String label = "";
	/**
	 * This field is not written to the parcel, so a point rebuilt from a Parcel keeps NaN here.
	 */
	public double weight = Double.NaN;

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int compareByX(LegendPoint other)
	{
		// Only x is compared; Double.compare places NaN after every number, so points with an x of
		// NaN sort last.
		return Double.compare(x, other.x);
	}

	public LegendPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
		hasColor = false;
	}

	public LegendPoint(double x, double y, int color)
	{
		this.x = x;
		this.y = y;
		this.color = color;
		hasColor = true;
	}

	@Override
	public int compareTo(Object another)
	{
		return compareByX((LegendPoint)another);
	}

	public LegendPoint(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the colour flag travels as
	 * one byte, with 1 meaning true.
	 */
	public void readFromParcel(Parcel in)
	{
		x = in.readDouble();
		y = in.readDouble();
		color = in.readInt();
		hasColor = (in.readByte() == 1);
		label = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeDouble(x);
		dest.writeDouble(y);
		dest.writeInt(color);
		dest.writeByte((byte)(hasColor ? 1 : 0));
		dest.writeString(label);
	}

	public static final Parcelable.Creator<LegendPoint> CREATOR = new Parcelable.Creator<LegendPoint>()
	{
		public LegendPoint createFromParcel(Parcel in)
		{
			return new LegendPoint(in);
		}

		public LegendPoint[] newArray(int size)
		{
			return new LegendPoint[size];
		}
	};
}
