package qualeren.sharep.cpu;

/**
 * Shared reader of the /sys cpufreq files, and the switch for CpuInfo's monitor.
 */
public class FreqReader {
	public static DeviceProbe probe = new DeviceProbe();
	public static boolean monitorEnabled = false;
}
