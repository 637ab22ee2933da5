/*
 * Stand-in for the radial time picker view of the mirko.android.datetimepicker library, which no
 * package registry serves. Only a type here: the callers take it as a parameter and never use it.
 */
package mirko.android.datetimepicker.time;

public class RadialPickerLayout {
}
