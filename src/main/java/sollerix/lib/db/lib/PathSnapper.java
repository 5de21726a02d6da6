package sollerix.lib.db.lib;

import sollerix.lib.tracking.TrackPoint;

public class PathSnapper {

	// Takes a TrackPoint p and snaps to the line segment ab
	public static TrackPoint snapToSegment(TrackPoint gp, TrackPoint ga, TrackPoint gb){
		return snapToSegmentLimited(gp, ga, gb, true);
	}
	
	/**
	 * With bLimitToEnds set, a projection lying farther than |ab| plus 2 (in distanceTo units)
	 * from one end is replaced by the opposite end.
	 */
	public static TrackPoint snapToSegmentLimited(TrackPoint gp, TrackPoint ga, TrackPoint gb, boolean bLimitToEnds){
		
		TrackPoint gSnap = projectOntoLine(gp, ga, gb); 
		if (bLimitToEnds){
			double dbDist = ga.distanceTo(gb) + 2;
			
			// limit to segment
			if (gSnap.distanceTo(ga) > dbDist){
				gSnap = gb;
			}
			
			if (gSnap.distanceTo(gb) > dbDist){
				gSnap = ga;
			}
		}
		return gSnap;
	}
	
	/**
	 * Latitude is treated as y and longitude as x, as plain planar numbers without any projection.
	 */
	private static double dot(TrackPoint a, TrackPoint b){
		//latitude is a proxy for the y axis and longitude for x
		return a.getLatitude() * b.getLatitude() + a.getLongitude() * b.getLongitude();
	}
	
	// Takes a TrackPoint p and projects it onto the line passing through ab
	private static TrackPoint projectOntoLine(TrackPoint gp, TrackPoint ga, TrackPoint gb){
		// using vector algebra
		// ie the shorter distance line from p
		
		// ab vector = b - a
		TrackPoint gab = new TrackPoint(gb.getLatitude() - ga.getLatitude(), gb.getLongitude() - ga.getLongitude()); 
		
		// ap vector = p - a
		TrackPoint gap = new TrackPoint(gp.getLatitude() - ga.getLatitude(), gp.getLongitude() - ga.getLongitude());
		
		// dot product ab/ap = |ab||ap|cos theta
		double dbDot = dot(gab, gap);
		// |ab|
		double dbLenAB = Math.sqrt(gab.getLongitude()*gab.getLongitude() + gab.getLatitude()*gab.getLatitude());
		
		// |ac| = |ap| cos theta = dbDot / |ab| -- this is the length to the snapped point
		double dbLenAC = dbDot / dbLenAB;
		
		// scalar multiplier, the point vector is ab * dbLenAC/|ab|
		double dbProj = dbLenAC / dbLenAB; 
		// add the point to vector a for the snapped point, at the height between a and b
		return new TrackPoint(ga.getLatitude() + (dbProj * gab.getLatitude()), ga.getLongitude() + (dbProj * gab.getLongitude()),
				ga.getAltitude() + dbProj * (gb.getAltitude() - ga.getAltitude()));
	}
	
}
