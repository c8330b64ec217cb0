/*
 * Fills one list row per ConnectableDevice from the devicelistview layout, showing a name, a fixed
 * icon and, under some conditions, the device's connected service names. A separate device given
 * at construction decides whether any row is marked. Only while that device reports connected is
 * the row whose id matches the saved "deviceid" preference given the connected icon and highlight
 * background.
 */
package com.obvorix.dlnaupnp.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvorix.dlnaupnp.R;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.pixplicity.easyprefs.library.Prefs;

public class CastedListDeviceAdapter extends ArrayAdapter<ConnectableDevice> {

    private Context mContext;
    /**
     * Only this device's connection state is read in getView. Which row gets marked comes from the
     * saved preference id, not from this device's id.
     */
    private ConnectableDevice mConnectableDevice;

    public CastedListDeviceAdapter(Context context, ConnectableDevice mConnectableDevice) {
        super(context, R.layout.devicelistview);
        mContext = context;
        this.mConnectableDevice = mConnectableDevice;
    }

    /**
     * A view passed in as convertView is reused, so every property set below is set in both
     * branches, or a recycled row would keep the previous device's mark, background or subtitle.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.devicelistview, parent, false);
        }

        ConnectableDevice device = getItem(position);

        // Falls back from friendly name to model name. With both null, the name text is set to
        // null and shows empty.
        String friendlyName = null;
        if (device.getFriendlyName() != null)
            friendlyName = device.getFriendlyName();
        else if (device.getModelName() != null)
                friendlyName = device.getModelName();

        TextView tvName = row.findViewById(R.id.deviceName);
        tvName.setText(friendlyName);
        tvName.setTextColor(Color.BLACK);

        boolean isDebugOn = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Service names show only when non-empty and either the build is debuggable or discovery
        // has no capability filters. For example, a release build with one filter hides them.
        boolean noFilter = DiscoveryManager.getInstance().getCapabilityFilters().size() == 0;
        String serviceNames = device.getConnectedServiceNames();
        boolean hasServiceNames = serviceNames != null && serviceNames.length() > 0;
        boolean showServiceNames = hasServiceNames && (isDebugOn || noFilter);

        TextView tvSubtitle = row.findViewById(R.id.serviceName);

        ImageView imageView = row.findViewById(R.id.deviceImage);
        imageView.setImageResource(R.drawable.deviceicon);
        ImageView imageConnected = row.findViewById(R.id.connected);

        // A device that is absent or not connected marks no row.
        if (mConnectableDevice != null && mConnectableDevice.isConnected()) {
            // Case-insensitive match against the id saved under "deviceid". With nothing saved,
            // the fallback string is compared instead, and a null device id never matches.
            if (Prefs.getString("deviceid", "123").equalsIgnoreCase(device.getId())) {
                imageConnected.setVisibility(View.VISIBLE);
                imageConnected.setImageResource(R.drawable.connectedwhite);
                row.setBackgroundColor(mContext.getResources().getColor(R.color.background));
            } else {
                imageConnected.setVisibility(View.GONE);
                row.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
        } else {
            imageConnected.setVisibility(View.GONE);
            row.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        if (showServiceNames) {
            tvSubtitle.setText(serviceNames);
            tvSubtitle.setTextColor(Color.BLACK);
        } else {
            tvSubtitle.setText(null);
        }
        return row;
    }
}
