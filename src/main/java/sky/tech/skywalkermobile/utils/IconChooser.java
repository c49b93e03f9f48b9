/*
 * Maps a numeric transport type id to a drawable resource id for its icon, using a fixed table of
 * ids 1 through 28 and a default image for every other value. The same ids drive the
 * activity-specific values in SWMath, so a new transport type needs an entry in both places to get
 * both an icon and a calorie estimate.
 */
package sky.tech.skywalkermobile.utils;

import sky.tech.skywalkermobile.R;

public class IconChooser {
	public static int getIconFromTransportType(int transportTypeId) {
		// Always overwritten by the switch, since the default branch catches every unlisted id.
		int icon = 0;

		switch (transportTypeId) {
		case 1:
			icon = R.drawable.airplane;
			break;
		case 2:
			icon = R.drawable.helicopter;
			break;
		case 3:
			icon = R.drawable.ulm;
			break;
		case 4:
			icon = R.drawable.glider;
			break;
		case 5:
			icon = R.drawable.baloon;
			break;
		case 6:
			icon = R.drawable.paraglide;
			break;
		case 7:
			icon = R.drawable.basejump;
			break;
		case 8:
			icon = R.drawable.wingsuit;
			break;
		case 9:
			icon = R.drawable.parachute;
			break;
		case 10:
			icon = R.drawable.vtt;
			break;
		case 11:
			icon = R.drawable.cycling;
			break;
		case 12:
			icon = R.drawable.ski;
			break;
		case 13:
			icon = R.drawable.snowboard;
			break;
		case 14:
			icon = R.drawable.speedride;
			break;
		case 15:
			icon = R.drawable.trail;
			break;
		case 16:
			icon = R.drawable.running;
			break;
		case 17:
			icon = R.drawable.nordicwalk;
			break;
		case 18:
			icon = R.drawable.hiking;
			break;
		case 19:
			icon = R.drawable.climbing;
			break;
		case 20:
			icon = R.drawable.motorcycle;
			break;
		case 21:
			icon = R.drawable.quad;
			break;
		case 22:
			icon = R.drawable.horsing;
			break;
		case 23:
			icon = R.drawable.roller;
			break;
		case 24:
			icon = R.drawable.longboard;
			break;
		case 25:
			icon = R.drawable.jetski;
			break;
		case 26:
			icon = R.drawable.kayak;
			break;
		case 27:
			icon = R.drawable.boat;
			break;
		case 28:
			icon = R.drawable.rowing;
			break;
		// Covers 0, negative ids and anything above 28.
		default:
			icon = R.drawable.default_paper_plane;
			break;
		}

		return icon;
	}
}
