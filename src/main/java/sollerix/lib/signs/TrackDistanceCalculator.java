/*
 * Sums, over every track in a list, the length of each segment whose end point carries certain
 * positive parameters. There is one total per visible work type and one for each of two fixed
 * parameter groups. All work happens in the constructor, which first has each track compute its
 * statistics with the tracker speed limit. The getters only read the totals afterwards.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import android.location.Location;

import java.util.ArrayList;

/**
 * Класс-помощник, осуществляющий расчёт статистик по каждому треку/проекту
 */
public class TrackDistanceCalculator {

    private TrackWorkType[] workTypes = TrackWorkType.getVisibleTypes();
    /**
     * Holds one total per visible work type, at the same index as workTypes.
     */
    private double[] workTypeDistances = new double[workTypes.length];

    private double[] distances = new double[2]; // накопленные расстояния по двум группам параметров точек

    public TrackDistanceCalculator(TrackList tracks) {

        for (Track track : tracks) {

            track.computeStatistics(Tracker.speedLimit);

            accumulateWorkTypes(track);
            accumulateDistances(track);
        }
    }

    private void accumulateWorkTypes(Track track) {

        ArrayList<TrackPoint> trackPoints = track.getPoints();

        Location location = trackPoints.get(0);

        // Starting at index 0 makes the first segment zero-length. Each later segment runs from
        // the previous point to this one and counts for a type when this end point has that type's
        // parameter; for points A and B with only B flagged, A.distanceTo(B) is added.
        for (int i = 0; i < trackPoints.size(); i++) {

            TrackPoint point = trackPoints.get(i);
            double distance = location.distanceTo(point);

            for (int j = 0; j < workTypes.length; j++) {

                if (point.hasPositiveParam(workTypes[j].getCode()))
                    workTypeDistances[j] += distance;
            }

            location = point;
        }
    }

    private void accumulateDistances(Track track) {

        ArrayList<TrackPoint> trackPoints = track.getPoints();

        Location location = trackPoints.get(0);

        for (int i = 0; i < trackPoints.size(); i++) {

            TrackPoint point = trackPoints.get(i);
            double distance = location.distanceTo(point);

            // Param 3 belongs to both groups; a segment adds to each group at most once.
            if (point.hasPositiveParam(1) || point.hasPositiveParam(2) || point.hasPositiveParam(3))
                distances[0] += distance;

            if (point.hasPositiveParam(3) || point.hasPositiveParam(4) || point.hasPositiveParam(5) || point.hasPositiveParam(6) || point.hasPositiveParam(7))
                distances[1] += distance;

            location = point;
        }
    }

    /**
     * Index 0 is the group of parameters 1 to 3, and index 1 the group of parameters 3 to 7. Any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    public double getDistance(int index) {
        return distances[index];
    }

    /**
     * Types are matched by code, not identity, and a type outside the visible set returns 0.0.
     */
    public double getDistanceFor(TrackWorkType workType) {

        for (int i = 0; i < workTypes.length; i++) {

            if (workTypes[i].getCode() == workType.getCode())
                return workTypeDistances[i];
        }

        return 0.0;
    }
}
