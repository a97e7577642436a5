/*
 * Declares an empty public abstract class with no fields or methods.
 */
package online.telletia.planner.alarms;

public abstract class AbstractMarkerThree {
}
