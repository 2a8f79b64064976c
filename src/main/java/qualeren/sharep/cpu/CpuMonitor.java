package qualeren.sharep.cpu;

/**
 * CpuInfo's monitor; created only when FreqReader.monitorEnabled is set, which nothing does.
 */
public class CpuMonitor {
}
