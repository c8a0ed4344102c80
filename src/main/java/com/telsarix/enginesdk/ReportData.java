/*
 * Carries three strings that identify a report request across process boundaries as a Parcelable,
 * and serves as the argument of ReportService's binder calls. Instances come only from the parcel
 * constructor or from Builder, which refuses to build unless all three fields are set.
 */
package com.telsarix.enginesdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public final class ReportData implements Parcelable
{
	public final String issuer;
	public final String issueID;
	public final String recipient;

	private ReportData(Parcel in)
	{
		// The strings are read in the same order that writeToParcel writes them. Changing one
		// order without the other swaps the fields.
		issuer = in.readString();
		issueID = in.readString();
		recipient = in.readString();
	}

	private ReportData(String pkg, String issueID, String rcpt)
	{
		this.issuer = pkg;
		this.issueID = issueID;
		this.recipient = rcpt;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(issuer);
		dest.writeString(issueID);
		dest.writeString(recipient);
	}

	public static final Creator<ReportData> CREATOR = new Creator<ReportData>()
	{
		@Override
		public ReportData createFromParcel(Parcel in)
		{
			return new ReportData(in);
		}

		@Override
		public ReportData[] newArray(int size)
		{
			return new ReportData[size];
		}
	};

	public static final class Builder
	{
		public String issuer;
		public String issueID;
		public String recipient;

		public ReportData build()
		{
			// The builder fields are public, so they may be set directly instead of through the
			// setters. This check catches a null either way.
			if (issuer == null || issueID == null || recipient == null)
			{
				throw new IllegalStateException("Insufficient Report Data Properties");
			}

			return new ReportData(issuer, issueID, recipient);
		}

		public Builder setIssueID(@NonNull String issueID)
		{
			this.issueID = issueID;
			return this;
		}

		public Builder setIssuer(@NonNull String issuer)
		{
			this.issuer = issuer;
			return this;
		}

		public Builder setRecipient(@NonNull String recipient)
		{
			this.recipient = recipient;
			return this;
		}
	}
}
