/*
 * Fills one row per ConnectableDevice from the devicelistview layout, with its name, a fixed
 * device icon and, when allowed, its connected service names. Nothing here marks a connected
 * device or changes the row background.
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

public class DevicesListAdapter extends ArrayAdapter<ConnectableDevice> {
    private Context mContext;

    public DevicesListAdapter(Context context) {
        super(context, R.layout.devicelistview);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view passed in as convertView is reused, so the subtitle is set or cleared on every
        // call and a recycled row never shows another device's services.
        View row = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.devicelistview, parent, false);
        }
        ConnectableDevice device = getItem(position);
        // Friendly name first, model name second. If both are null, the name text becomes null.
        String friendlyName = null;
        if (device.getFriendlyName() != null)
            friendlyName = device.getFriendlyName();
        else if (device.getModelName() != null)
            friendlyName = device.getModelName();

        TextView tvName = row.findViewById(R.id.deviceName);
        tvName.setText(friendlyName);

        // Bit test on the application flags, true only for a debuggable build.
        boolean isDebugOn = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        boolean noFilter = DiscoveryManager.getInstance().getCapabilityFilters().size() == 0;
        String serviceNames = device.getConnectedServiceNames();
        boolean hasServiceNames = serviceNames != null && serviceNames.length() > 0;
        // Shown only when non-empty and either the build is debuggable or no capability filter is
        // registered with discovery. A release build with any filter hides them.
        boolean showServiceNames = hasServiceNames && (isDebugOn || noFilter);

        TextView tvSubtitle = row.findViewById(R.id.serviceName);
        ImageView imageView = row.findViewById(R.id.deviceImage);
        imageView.setImageResource(R.drawable.deviceicon);
        if (showServiceNames) {
            tvSubtitle.setText(serviceNames);
            tvSubtitle.setTextColor(Color.BLACK);
        } else {
            tvSubtitle.setText(null);
        }
        return row;
    }
}
