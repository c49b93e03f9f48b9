/*
 * Holds the intent action strings that RideService dispatches on and the id of its foreground
 * notification; NO_ACTION is set on the notification's reopen intent.
 */
package sky.tech.skywalkermobile.networkmanager;

public class RideServiceActions {
  public interface ACTION {
    public static String START_RIDE_ACTION = "sky.tech.skywalkermobile.networkmanager.action.start";
    public static String STOP_RIDE_ACTION = "sky.tech.skywalkermobile.networkmanager.action.stop";
    public static String PAUSE_RIDE_ACTION = "sky.tech.skywalkermobile.networkmanager.action.pause";
    public static String NO_ACTION = "sky.tech.skywalkermobile.networkmanager.action.noaction";
  }

  public interface NOTIFICATION_ID {
    public static int FOREGROUND_SERVICE = 101;
  }
}
