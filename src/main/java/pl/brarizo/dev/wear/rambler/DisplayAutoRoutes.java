package pl.brarizo.dev.wear.rambler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.util.GpxUtils;

/**
 * Offers the road routes that the phone computed (Data.receivedAutoRoutes) by name. The chosen one
 * is followed as Go in the main menu's route list follows a stored route.
 */
public class DisplayAutoRoutes extends CommonMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The routes were asked for from the last fix; this screen's own fixes refine it.
        mCurrentLat = Data.currentLocation.getLatitude();
        mCurrentLon = Data.currentLocation.getLongitude();

        final List<Route> routes = Data.receivedAutoRoutes;
        CharSequence[] names = new CharSequence[routes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = GpxUtils.getRouteNameAnnotated(routes.get(i), Data.watchConfig.units);
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Data.mSelectedRoute = routes.get(which);
                    }
                })
                .setPositiveButton(R.string.poi_go, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Data.mSelectedRoute != null) {
                            followSelectedRoute();
                        } else {
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();
    }
}
