/*
 * Feeds a grid with one tile per device, filling each tile from the device's state and from the
 * user's name for it. Pressing a tile's select button starts the details screen for that device.
 * The list is cut to the free limit once, in the constructor, from the shared settings' pro flag
 * and the demo flag. The demo flag also travels with each intent to the details screen.
 */
package com.alvatra.accontrol.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvatra.accontrol.DeviceDetailsActivity;
import com.alvatra.accontrol.MainApplication;
import com.alvatra.accontrol.R;
import com.alvatra.accontrol.device.Device;

import java.util.List;

/**
 * One grid item a device. Without PRO and outside demo mode only the first
 * LITE_VERSION_DEVICES_LIMIT devices are shown.
 */
public class DeviceGridAdapter extends BaseAdapter {

	/**
	 * With 3 or more devices, no pro and no demo, only positions 0 and 1 are shown; a list of
	 * exactly 2 is not cut.
	 */
	public static final int LITE_VERSION_DEVICES_LIMIT = 2;

	private Context context;
	private List<Device> devices;
	private boolean demoMode;
	private boolean itemsLimited = false;

	public DeviceGridAdapter(Context context, List<Device> devices, boolean demoMode) {
		this.context = context;
		this.demoMode = demoMode;
		this.devices = devices;
		// MainApplication.userSettings must be set before an adapter is built, or this line throws
		// a NullPointerException.
		if (!MainApplication.userSettings.isProVersion() && !demoMode && devices.size() > LITE_VERSION_DEVICES_LIMIT) {
			// subList is a view backed by the caller's list, not a copy. The caller's list must
			// not change in size while this adapter uses it.
			this.devices = devices.subList(0, LITE_VERSION_DEVICES_LIMIT);
			itemsLimited = true;
		}
	}

	/**
	 * True when the free version cut the list.
	 */
	public boolean liteVersionItemsLimited() {
		return itemsLimited;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id is not tied to a device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled tiles are refilled in full below, so every field, including the off overlay's
		// visibility, is set on each call.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_grid_device, parent, false);
		}
		final Device device = devices.get(position);
		// The name comes from the shared settings on every bind, so a renamed device shows its new
		// name the next time its tile is bound.
		String name = MainApplication.userSettings.getDeviceName(device.getNumber());
		String celsius = context.getString(R.string.symbol_celcius);

		((TextView) view.findViewById(R.id.item_grid_device_textview_name)).setText(name);
		((TextView) view.findViewById(R.id.item_grid_device_textview_offname)).setText(name);
		((TextView) view.findViewById(R.id.item_grid_device_textview_tempset)).setText(device.getSetTemperature() + celsius);
		((TextView) view.findViewById(R.id.item_grid_device_textview_tempcurrent)).setText(device.getActualTemperature() + celsius);
		((ImageView) view.findViewById(R.id.item_grid_device_imageview_mode)).setImageLevel(device.getMode());
		((ImageView) view.findViewById(R.id.item_grid_device_imageview_fanspeed)).setImageLevel(device.getFanSpeed());
		// The off overlay shows only while the device is disabled; INVISIBLE keeps its space in
		// the tile.
		view.findViewById(R.id.item_grid_device_layout_offschedule).setVisibility(device.isEnabled() ? View.INVISIBLE : View.VISIBLE);

		// A new listener is set on each bind, so a recycled tile opens the device it now shows,
		// captured in the final local.
		view.findViewById(R.id.item_grid_device_button_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DeviceDetailsActivity.class);
				intent.putExtra(DeviceDetailsActivity.INTENT_DEVICE_NUMBER, device.getNumber());
				intent.putExtra(DeviceDetailsActivity.INTENT_DEMO, demoMode);
				context.startActivity(intent);
			}
		});
		return view;
	}
}
