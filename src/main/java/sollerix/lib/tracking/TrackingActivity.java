/*
 * Builds menu lists of ActivityEntry items from ActivityType constants, sorted by ascending code,
 * and marks the entry that matches a chosen type as selected. ActivityType holds per-activity
 * settings (time and distance intervals, color, pace factor, maximum speed). It also converts from
 * numeric codes and from Adventure activity types, falling back to Walk.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.navigation.ActivityEntry;
import sollerix.lib.navigation.MenuItemList;

import java.util.Arrays;
import java.util.Comparator;

public class TrackingActivity {
    public static MenuItemList buildActivityTypeList(ActivityType selectedActivity){
        // values() returns a new array on each call, so sorting it in place leaves the enum's own
        // order untouched.
        ActivityType[] activityTypes = ActivityType.values();
        sortByCode(activityTypes);
        MenuItemList list = new MenuItemList();
        for (ActivityType activityType : activityTypes) {
            list.add(new ActivityEntry(activityType.getCode(),activityType.getTitleRes(),activityType.getIconRes()));
            // The index is that of the entry just added; if the selected type is null or not in
            // the list, setSelected is never called.
            if (selectedActivity == activityType) {
                list.setSelected(list.size()-1);
            }
        }
        return list;
    }

    /**
     * Sorts the caller's array in place, so the caller sees it reordered by code.
     */
    public static MenuItemList buildActivityTypeListFrom(ActivityType[] activityTypes, ActivityType selectedActivity){
        sortByCode(activityTypes);
        MenuItemList list = new MenuItemList();
        for (ActivityType activityType : activityTypes) {
            list.add(new ActivityEntry(activityType.getCode(),activityType.getTitleRes(),activityType.getIconRes()));
            if (selectedActivity == activityType) {
                list.setSelected(list.size()-1);
            }
        }
        return list;
    }

    private static void sortByCode(ActivityType[] activityTypes) {
        Arrays.sort(activityTypes, new ActivityTypeComparator());
    }

    public enum ActivityType {
        /**
         * The constants are declared in ascending code order (11, 31, 35, 42), so sorting them
         * keeps this order. Each color is an ARGB int with full alpha.
         */
        Car(11, R.string.activity_type_0, R.drawable.activity_0_0, 0,0, 0xffFF00FF,2.0, 240f),
        Walk(31, R.string.activity_type_5, R.drawable.activity_5_0, 5,10, 0xffFFB701,1.0, 15.0f),
        Running(35, R.string.activity_type_10, R.drawable.activity_10_0,5,20, 0xffFFB701, 1.2, 25f),
        Bike(42, R.string.activity_type_8, R.drawable.activity_8_0,5,20, 0xffFFB701, 1.2, 80f),
        ;

        private int titleRes;
        private int iconRes;
        private int code;
        private int timeInterval;
        private int distanceInterval;
        private int color;
        private double paceFactor;
        private float maxSpeed;

        ActivityType(int code, int titleRes, int iconRes, int timeInterval, int distanceInterval, int color, double paceFactor, float maxSpeed){
            this.code = code;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.timeInterval = timeInterval;
            this.distanceInterval = distanceInterval;
            this.color = color;
            this.paceFactor = paceFactor;
            this.maxSpeed = maxSpeed;
        }

        /**
         * Unknown codes yield Walk.
         */
        public static ActivityType fromCode(int code){
            for (ActivityType activityType : ActivityType.values()) {
                if(activityType.getCode()==code) return activityType;
            }
            return Walk;
        }

        /**
         * Maps each listed Adventure activity to one of the four types; any value not listed
         * yields Walk, and a null argument throws NullPointerException at the switch.
         */
        public static ActivityType fromAdventureType(Adventure.ActivityType activityType) {
            switch (activityType){
                case Car:
                case CampingCar:
                case Suv:
                case X4Extreme:
                case X4Normal:
                    return Car;
                case Walking:
                case Hiking:
                case Mountaineering:
                case RockClimbing:
                    return Walk;
                case RoadBike:
                case CityBike:
                case MountainBike:
                    return Bike;
                case Running:
                case MountainRunning:
                    return Running;
            }
            return Walk;
        }

        public int getDistanceInterval() {
            return distanceInterval;
        }

        public int getIconRes() {
            return iconRes;
        }

        public float getMaxSpeed() {
            return maxSpeed;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getTimeInterval() {
            return timeInterval;
        }

        public double getPaceFactor() {
            return paceFactor;
        }

        public int getColor() {
            return color;
        }

        public int getCode() {
            return code;
        }
    }

    private static class ActivityTypeComparator implements Comparator<ActivityType> {

        @Override
        public int compare(ActivityType o1, ActivityType o2) {
            // Integer.compare orders by code without the overflow risk that subtracting the codes
            // would carry.
            return Integer.compare(o1.getCode(), o2.getCode());
        }
    }
}
