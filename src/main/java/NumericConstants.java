/**
 * Holds three shared int values that any code in its package can read or reassign.
 */
final class NumericConstants {
    public static int firstValue = 176;
    public static int secondValue = 220;
    public static int thirdValue = 50;
}
