/*
 * Decides once, at construction, whether this device is supported, by checking its model, SoC name
 * and hardware name against a JSON whitelist file. The model is first checked against the
 * "ignores" list, and a hit there ends evaluation as unsupported. Otherwise a hit in the "device",
 * "cpu" or "hardware" lists, tried in that order, marks the device supported. On API level 8 and
 * above a monkey test run is forced to supported, unless the model was ignored. isSupported only
 * reports the stored outcome.
 */
package qualeren.sharep.whitelist;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.cpu.CpuInfo;
import net.qualeren.sdk.FileUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFilter {

	private static final String LOG_TAG = "qualeren.sharep.i.c";
	private boolean supported;
	private Context context;
	private JSONObject whitelist;

	public DeviceFilter(Context context, String whiteListFileName) {
		this.supported = true;
		this.context = context;
		evaluate(whiteListFileName);
	}

	private void evaluate(String whiteListFileName) {
		// If readJsonFile returns null, the ignore check passes but every match fails, so the
		// device ends unsupported except in a monkey run.
		whitelist = FileUtils.readJsonFile(whiteListFileName);
		Log.d(LOG_TAG, "Buld.MODEL:" + Build.MODEL);
		Log.d(LOG_TAG, "Build.HARDWARE:" + Build.HARDWARE);
		supported = notIgnored(Build.MODEL.toLowerCase(Locale.ENGLISH));
		if (!supported) {
			return;
		}
		supported = matchesDevice(Build.MODEL.toLowerCase(Locale.ENGLISH));
		if (!supported) {
			// The SoC name is read only when the model is not on the device list.
			CpuInfo cpuinfo = new CpuInfo();
			cpuinfo.initCpuInfo();
			Log.d(LOG_TAG, "cpuid:" + cpuinfo.socName);
			supported = matchesCpu(cpuinfo.socName.toLowerCase(Locale.ENGLISH));
		}
		if (!supported) {
			supported = matchesHardware(Build.HARDWARE.toLowerCase(Locale.ENGLISH));
		}
		if (Build.VERSION.SDK_INT >= 8) {
			if (ActivityManager.isUserAMonkey()) {
				supported = true;
			}
		}
	}

	// build.model mi 3
	private boolean matchesDevice(String compared) {
		// Matching is by substring, so model "abc-1x" matches the entry "abc-1". Models that
		// contain "mi 3" need an exact match instead, so "mi 3w" does not match an entry "mi 3". A
		// missing "device" key or a malformed entry stops the scan and returns false.
		if (whitelist == null) {
			return false;
		}
		try {
			JSONArray devices = whitelist.getJSONArray("device");
			for (int i = 0; i < devices.length(); ++i) {
				JSONObject device = devices.getJSONObject(i);
				String model = device.getString("product_model").toLowerCase(
						Locale.ENGLISH);
				if (compared.contains("mi 3")) {
					if (compared.equals(model)) {
						return true;
					}
				} else {
					if (compared.contains(model)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// build.model mi 3
	private boolean notIgnored(String compared) {
		// Uses the same substring and "mi 3" rules as matchesDevice but returns false on a hit. A
		// missing "ignores" key or a bad entry is swallowed and counts as not ignored.
		if (whitelist == null) {
			return true;
		}
		try {
			JSONArray ignores = whitelist.getJSONArray("ignores");
			for (int i = 0; i < ignores.length(); ++i) {
				JSONObject ignore = ignores.getJSONObject(i);
				String model = ignore.getString("product_model").toLowerCase(
						Locale.ENGLISH);
				if (compared.contains("mi 3")) {
					if (compared.equals(model)) {
						return false;
					}
				} else {
					if (compared.contains(model)) {
						return false;
					}
				}

			}
		} catch (JSONException e) {
		}
		return true;
	}

	private int findProductModel(String model) {
		if (whitelist == null) {
			return 0;
		}
		try {
			JSONArray devices = whitelist.getJSONArray("device");
			for (int i = 0; i < devices.length(); ++i) {
				JSONObject device = devices.getJSONObject(i);
				model = device.getString("product_model").toLowerCase(
						Locale.ENGLISH);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private boolean matchesCpu(String compared) {
		if (whitelist == null) {
			return false;
		}
		try {
			// Each entry's lowercased "name" matches as a substring, so an entry "x12" matches a
			// SoC name "abx12". matchesHardware applies the same rule to Build.HARDWARE.
			JSONArray cpus = whitelist.getJSONArray("cpu");
			for (int i = 0; i < cpus.length(); ++i) {
				JSONObject cpu = cpus.getJSONObject(i);
				String cpuid = cpu.getString("name").toLowerCase(
						Locale.ENGLISH);
				if (compared.contains(cpuid)) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean matchesHardware(String compared) {
		if (whitelist == null) {
			return false;
		}
		try {
			JSONArray hardwares = whitelist.getJSONArray("hardware");
			for (int i = 0; i < hardwares.length(); ++i) {
				JSONObject hardware = hardwares.getJSONObject(i);
				String hardwareid = hardware.getString("name").toLowerCase(
						Locale.ENGLISH);
				if (compared.contains(hardwareid)) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isSupported() {
		return supported;
	}
}
