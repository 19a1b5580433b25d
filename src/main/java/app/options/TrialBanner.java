package app.options;

/**
 * Trial message class 
 * 
 * This class has static routine to print trial version banner.
 *
 */
public final class TrialBanner {
    public static void printBanner(){
        System.err.println("Warning !!");
        System.err.println("\tThis is a trial piece for feasibility stady.");
        System.err.println("\t(1)This program works with Postgres-XC version 0.9.2 only.");
        System.err.println("\t(2)You can execute pgbench, and simple queries.");
        System.err.println("\nOk.\nI'm running...");
    }
}
