/*
 * Plain entry point that hands its arguments to Main.main unchanged.
 */
package chatapp;

public class Launcher {
    public static void main(String[] args) {
        Main.main(args);
    }
}
