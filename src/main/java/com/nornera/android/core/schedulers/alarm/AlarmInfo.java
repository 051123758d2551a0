package com.nornera.android.core.schedulers.alarm;

import android.content.BroadcastReceiver;

/**
 * Value object describing one alarm: the broadcast action, the receiver class, the first delay and
 * an optional repeat interval, both in milliseconds.
 */
public class AlarmInfo
{
	private String action;
	private Class<? extends BroadcastReceiver> receiver;
	private String description;
	private long latency;
	private long interval;

	/**
	 * A null latency or interval in the builder leaves the field at 0. A latency of 0 means fire
	 * now, and an interval of 0 means fire once.
	 */
	AlarmInfo(Builder builder)
	{
		if (builder.latency != null)
			this.latency = builder.latency;
		if (builder.interval != null)
			this.interval = builder.interval;
		this.action = builder.action;
		this.receiver = builder.receiver;
		this.description = builder.description;
	}

	boolean isRepeating()
	{
		// Zero or negative intervals are treated as one-shot alarms.
		return interval > 0;
	}

	/**
	 * Compares this object to the specified object to determine if they are
	 * equal. Please see {@link Object#equals(Object)} for more info.
	 *
	 * @param o The object to compare this object to.
	 * @return true if this object is equals to the specified object or false
	 * otherwise.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AlarmInfo alarmInfo = (AlarmInfo) o;

		if (latency != alarmInfo.latency)
			return false;
		if (interval != alarmInfo.interval)
			return false;
		if (action != null ? !action.equals(alarmInfo.action) : alarmInfo.action != null) return false;
		if (receiver != null ? !receiver.equals(alarmInfo.receiver) : alarmInfo.receiver != null)
			return false;
		// equals compares all five fields, matching the fields hashed in hashCode.
		return description != null ? description.equals(alarmInfo.description) : alarmInfo.description == null;
	}

	public String getAction()
	{
		return action;
	}

	public String getDescription()
	{
		return description;
	}

	public long getInterval()
	{
		return interval;
	}

	public long getLatency()
	{
		return latency;
	}

	public Class<? extends BroadcastReceiver> getReceiver()
	{
		return receiver;
	}

	/**
	 * Returns a hash code for this object. Please see {@link Object#hashCode()}
	 * for more info.
	 *
	 * @return An int that represents this object hash code.
	 */
	@Override
	public int hashCode()
	{
		int result = action != null ? action.hashCode() : 0;
		result = 31 * result + (receiver != null ? receiver.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		// Folds the 64-bit long into 32 bits by XOR-ing its high half into its low half, the same
		// way Long.hashCode does.
		result = 31 * result + (int) (latency ^ (latency >>> 32));
		result = 31 * result + (int) (interval ^ (interval >>> 32));
		return result;
	}

	/**
	 * A String representation for this alarm.
	 *
	 * @return A String representation for this alarm.
	 */
	@Override
	public String toString()
	{
		// This throws NullPointerException when no receiver was set.
		return "AlarmInfo{" + "mAction='" + action + '\'' + ", mReceiver="
				+ receiver.getName() + ", mDescription='" + description + '\''
				+ ", mLatency=" + latency + ", mInterval=" + interval + '}';
	}

	public static class Builder
	{
		public String action;
		public Class<? extends BroadcastReceiver> receiver;

		public String description;
		/**
		 * This field is package-private, unlike the others, so the latency can only be supplied
		 * through setLatency outside this package.
		 */
		Long latency;
		public Long interval;

		public Builder()
		{}

		public AlarmInfo build()
		{
			return new AlarmInfo(this);
		}

		public Builder setAction(String action)
		{
			this.action = action;
			return this;
		}

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		/**
		 * The interval between repeated alarm's send.
		 *
		 * @param interval An long that represents the interval in
		 *                 milliseconds.
		 * @return This object to be used for method chaining.
		 */
		public Builder setInterval(long interval)
		{
			this.interval = interval;
			return this;
		}

		/**
		 * Sets the delay before the alarm is first sent.
		 *
		 * @param latency An long that represents the delay in
		 *                milliseconds.
		 * @return This object to be used for method chaining.
		 */
		public Builder setLatency(long latency)
		{
			this.latency = latency;
			return this;
		}

		/**
		 * The Broadcast Receiver to get this alarm's send.
		 *
		 * @param receiver A {@link BroadcastReceiver} class.
		 * @return This object to be used for method chaining.
		 */
		public Builder setReceiver(Class<? extends BroadcastReceiver> receiver)
		{
			this.receiver = receiver;
			return this;
		}
	}
}
