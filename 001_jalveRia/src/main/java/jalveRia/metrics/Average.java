package jalveRia.metrics;

public class Average {
	
	private int refreshRate; // in ms, maximum refresh rate of the value
	private int period; // in seconds, period on which the mean is computed
	private int nbElements; // number of values of the values array used
	private long lastUpdate;
	private int[] values;
	
	private Average(int refreshRate, int period) {
		this.refreshRate = refreshRate;
		this.period = period;
		// One slot per refreshRate ms over the period, plus the current slot and one cleared
		// ahead. 1000 ms over 10 s gives 12.
		this.nbElements = 1000*period / refreshRate + 2;
		this.lastUpdate = System.currentTimeMillis()/refreshRate;
		this.values = new int[nbElements];
	}
	
	public static Average getInstance(int refreshRate, int period) throws Exception {
		
		if (refreshRate < 100) throw new Exception("Refresh rate in an Average object cannot be less than 100");
		if (1000*period < refreshRate) throw new Exception("Period in an Average object cannot be less than refresh rate/1000");
		
		return new Average(refreshRate, period);
	}

	synchronized private void update(long timeFactor) {
		// Caps the clearing loop at one pass over the slots after a long idle gap.
		if (lastUpdate < timeFactor - nbElements) lastUpdate = timeFactor - nbElements;
		
		for (long i=lastUpdate+1; i<=timeFactor; i++) {
			values[(int) (i % nbElements)] = 0;
		}
		// Clears the slot after the current one, which is left out of the sum and is the next one
		// written.
		values[(int) ((timeFactor+1) % nbElements)] = 0;
		
		lastUpdate = timeFactor;
	}
	
	public void addValue (int value) {
		long timeFactor = System.currentTimeMillis()/refreshRate;
		
		update(timeFactor);
		values[(int) (timeFactor%nbElements)] += value;
	}
	
	public int getAverage() {
		long timeFactor = System.currentTimeMillis()/refreshRate;
		
		update(timeFactor);
		
		int sum=0;
		// we return the average over the last period but not taking into account the current interval of refresh rate (which is incomplete)
		for (long i=timeFactor+2; i<timeFactor+nbElements; i++) sum+=values[(int) (i%nbElements)];
		return sum/period;
	}
}
