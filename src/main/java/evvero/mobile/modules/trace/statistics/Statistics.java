/*
 * Mutable row data for the statistics lists: a label that holds either a month with year or a day
 * with month, plus average-speed and total-distance text, all read by StatisticsAdapter through
 * the getters.
 */
package evvero.mobile.modules.trace.statistics;

public class Statistics
{
	public String monthName, averageSpeed, totalDistance;

	public Statistics(String monthName, String averageSpeed, String totalDistance)
	{
		this.monthName = monthName;
		this.averageSpeed = averageSpeed;
		this.totalDistance = totalDistance;
	}
	
	public void setAverageSpeed(String averageSpeed)
	{
		this.averageSpeed = averageSpeed;
	}
	
	public void setTotalDistance(String totalDistance)
	{
		this.totalDistance = totalDistance;
	}
	
	public void setMonthName(String monthName)
	{
		this.monthName = monthName;
	}
	
	public String getMonthName()
	{
		return this.monthName;
	}

	public String getTotalDistance()
	{
		return this.totalDistance;
	}

	public String getAverageSpeed()
	{
		return this.averageSpeed;
	}
}
