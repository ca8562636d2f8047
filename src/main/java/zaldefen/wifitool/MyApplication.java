/*
 * Holds two exit flags in static fields, so every instance of the application class reads and
 * writes the same values; the program flag starts false and the server flag starts true, and each
 * changes only through its setter.
 */
package zaldefen.wifitool;

import android.app.Application;

public class MyApplication extends Application {
	private  static boolean ProgramExit = false;
	private static boolean ServerExit=true;
    public void setAppExit(boolean aProgramExit) {
            ProgramExit = aProgramExit;
    }
    public void setServerExit(boolean aServerExit) {
    	ServerExit = aServerExit;
    }
    public boolean isAppExit() {
            return ProgramExit;
    }
    public boolean isServerExit() {
    	    return ServerExit;
    }

}
