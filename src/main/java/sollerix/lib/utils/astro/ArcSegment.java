/*
 * Holds one arc's start and end hour and whether it is drawn as a high arc.
 */
package sollerix.lib.utils.astro;

public class ArcSegment {
	public double startHour;
	public double endHour;
	public boolean highArc;
	
	public ArcSegment(double startHour, double endHour, boolean highArc){
		this.startHour = startHour;
		this.endHour = endHour;
		this.highArc = highArc;
	}
	
}
