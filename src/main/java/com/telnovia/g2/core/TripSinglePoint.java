/*
 * Holds one trip point: times, type, coordinates, name, mileage and a resolved address. The
 * constructor passes each argument through its setter, derives pointTime from the start time, else
 * the end time, else 0, and looks up an address only when both coordinates are non-zero. Without
 * coordinates the point keeps an empty AddressModel.
 */
package com.telnovia.g2.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.location.AddressModel;
import com.telnovia.g2.core.location.TakeCurrentAddress;

import java.util.Date;

//The POJO class represents a single point in a trip

public class TripSinglePoint implements Parcelable{
	
	private static final long serialVersionUID = 8567399827258511098L;
	
	private ErrorCodes Errors=null;
	
	private Date pointStartTimeStamp = null;
	private PointType pointType=null;
	
	private Date pointEndTimeStamp=null;
	private String pointName;
	private double pointLatitude;
	private double pointLongitude;
	private int Mileage=0;
	private AddressModel addressModel;
	private long pointTime;

    @Override
    public int describeContents()
    {
        return 0;
    }
	
	public TripSinglePoint(Date pointStartTimeStamp, Date pointEndTimeStamp,PointType pointType, double pointLatitude, double pointLongitude, String pointName, int pointMileage, Context context)
	{
		// These defaults are replaced by the setter calls below; they only matter if one of those
		// setters is changed.
		this.pointLatitude	= 0;
		this.pointLongitude	= 0;
		this.pointTime 		= 0;
		this.pointName 		= "";
	
		// Kept as the address when there are no coordinates, so getAddressModel does not return
		// null after construction.
		addressModel=new AddressModel();
		
		this.setPointStartTimeStamp(pointStartTimeStamp);
		
		this.setPointEndTimeStamp(pointEndTimeStamp); 
		
		this.setPointType(pointType);
		this.setPointLatitude(pointLatitude);
		this.setPointLongitude(pointLongitude);
		this.setPointName(pointName);
		this.setPointMileage(pointMileage);
		
		// Example: start null and end at 1,000 ms give pointTime 1000; both null give 0.
		long time=0;
		//to avoid NULLs in milliseconds
		if(pointStartTimeStamp!=null)
		{
			time = pointStartTimeStamp.getTime();
		}
		else if(pointEndTimeStamp!=null)
		{
			time=pointEndTimeStamp.getTime();
		}
		this.setPointTime(time);
		Errors=new ErrorCodes();
		// Both sides are evaluated; a point exactly on the equator or prime meridian gets no
		// address lookup.
		boolean hasCoords = pointLatitude!= 0 & pointLongitude!= 0;
		
		if (hasCoords)
			addressModel = new TakeCurrentAddress(context, pointLatitude, pointLongitude).getAddressModel();
		
		
	}

	public  ErrorCodes getErrorCodes()
	{
		return Errors;
	}
	public void setErrorCodes(ErrorCodes value)
	{
		Errors=value;
	}
	
	public Date getPointStartTimeStamp()
	{
		return pointStartTimeStamp;
	}

	public void setPointMileage(int pointMileage)
	{
		this.Mileage = pointMileage;
	}
	public int getPointMileage()
	{
		return this.Mileage;
	}

	public void setPointStartTimeStamp(Date pointStartTimeStamp)
	{
		this.pointStartTimeStamp = pointStartTimeStamp;
	}

	public PointType getPointType()
	{
		return pointType;
	}

	public void setPointType(PointType pointType)
	{
		this.pointType = pointType;
	}

	public Date getPointEndTimeStamp()
	{
		return pointEndTimeStamp;
	}

	public void setPointEndTimeStamp(Date pointEndTimeStamp)
	{
		this.pointEndTimeStamp = pointEndTimeStamp;
	}

	public String getPointName()
	{
		return pointName;
	}

	public void setPointName(String pointName)
	{
		this.pointName = pointName;
	}

	public double getPointLatitude()
	{
		return pointLatitude;
	}

	public void setPointLatitude(double pointLatitude)
	{
		this.pointLatitude = pointLatitude;
	}
	
	public double getPointLongitude()
	{
		return pointLongitude;
	}

	public void setPointLongitude(double pointLongitude)
	{
		this.pointLongitude = pointLongitude;
	}
	
	public AddressModel getAddressModel()
	{
		return addressModel;
	}

	public void setAddressModel(AddressModel addressModel)
	{
		this.addressModel = addressModel;
	}
	
	public long getPointTime()
	{
		return pointTime;
	}

	public void setPointTime(long pointTime)
	{
		this.pointTime = pointTime;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
