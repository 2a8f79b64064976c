/*
 * Gathers CPU facts from sysfs and /proc/cpuinfo into public fields that callers read directly.
 * initCpuInfo counts the cpuN directories, sizes coreFreqs, optionally creates a monitor, then
 * picks the ARM, x86 or MIPS parser from Build.CPU_ABI. The ARM parser packs the parsed register
 * fields into cpuId, then names the SoC from the implementer and part codes. It then applies
 * string checks on Build hardware, board and model values and the cpuinfo Hardware line, where
 * each later check can overwrite an earlier result. Fields are not reset between runs, so refresh
 * keeps old values that a new run does not overwrite.
 */
package qualeren.sharep.cpu;

import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

// CPU info class.
public class CpuInfo {
    // CPU name as reported by /proc/cpuinfo
    public String cpuName = "";
    // SoC name (i. e. "TI OMAP 4460")
    public String socName = "";
    // Precise platform name (i. e. "APQ8064")
    public String platform = "";
    // CPU core type (i. e. "Krait", "ARM Cortex-A15 + ARM Cortex-A7")
    public String coreType = "";
    // CPU revision string, "r<variant>p<revision>" (ARM only)
    public String revisionString = "";
    // Vendor id
    public String vendorId = "";
    // Hardware model
    public String hardwareModel = "";
    /**
     * The five ARM register fields below are parsed from /proc/cpuinfo by parseArmCpu; -1 means
     * the line was not found or not reached, and such fields are left out of cpuId and
     * revisionString.
     */
    public int implementer = -1;
    public int architecture = -1;
    public int variant = -1;
    public int partNumber = -1;
    public int cpuRevision = -1;
    // Number of CPU cores
    public int coreCount = 1;
    // Number of additional cores (ARM big.LITTLE, NVIDIA 4-PLUS-1)
    public int clusterCount = 0;
    /**
     * Min and max come from cpu0's cpuinfo_min_freq and cpuinfo_max_freq, in kHz as cpufreq
     * reports them; -1 means unreadable.
     */
    public int minFreq = -1;
    public int maxFreq = -1;
    /**
     * Set only by the hard-coded device matches in parseArmCpu; stays -1 when nothing matched.
     */
    public int processNm = -1;
    // SoC manufacturer
    // 0: unknown
    // 1: ARM
    // 2: MIPS
    // 3: x86
    // 4: ARM Cortex
    // 5: Qualcomm
    // 6: Samsung
    // 7: TI
    // 8: ST-Ericsson
    // 9: NVIDIA
    // 10: NVIDIA Tegra 3
    public int socFamily = 0;
    // Array with frequencies of CPU cores
    public int[] coreFreqs = null;
    // CPU load monitor for CPUs
    public CpuMonitor monitor = null;
    public int cpuFlags = 0;
    /**
     * Packed ARM id with implementer in bits 24-31, variant in 20-23, architecture in 16-19, part
     * in 4-15 and revision in 0-3; e.g. 0x41, 3, 7, 0xC09, 0 packs to 0x4137C090.
     */
    public int cpuId = 0;
    
    /**
     * Pattern.matches needs the whole name to match, so only cpu0 to cpu9 pass; cpufreq, cpuidle
     * and cpu10 or higher are not counted.
     */
    class CpuDirFilter implements FileFilter {
        @Override
        public boolean accept(File path) {
            return Pattern.matches("cpu[0-9]", path.getName());
        }
    }
    
    /**
     * Reads the live frequency of one core from its scaling_cur_freq file; only cores 0 to 7 are
     * handled, so any other number, or any exception, gives -1.
     */
    public int getScalingCurFreq(int cpuNum)
    {
    	int cpuFreq = -1;
    	
    	try {
    		switch (cpuNum)
    		{
    			case 0:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 1:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 2:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu2/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 3:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu3/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 4:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu4/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 5:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu5/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 6:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu6/cpufreq/scaling_cur_freq");
    				break;
    			}
    			case 7:
    			{
    				cpuFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu7/cpufreq/scaling_cur_freq");
    				break;
    			}
    		}
    		
    		return cpuFreq;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return -1;
    	}
    }
    
    /**
     * Returns the first line of cpu0's scaling_governor, or "" on IOException;
     * RandomAccessFile.readLine returns null for an empty file, so null is possible.
     */
    public String getScalingGovernor()
    {
    	String currGovernor = "";
    	
    	try {
    		RandomAccessFile governorFile = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", "r");
    		try {
    			currGovernor = governorFile.readLine();
    		} finally {
    			// Closing in finally releases the file even when readLine throws.
    			governorFile.close();
    		}
    		return currGovernor;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return currGovernor;
    	}
    }
    
    /**
     * Any exception from the read leaves the -1 default as the result.
     */
    public int getMaxFreq()
    {
    	int maxFreq = -1;
    	
    	try {
    		maxFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    		return maxFreq;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return maxFreq;
    	}
    }
    
    public int getMinFreq()
    {
    	int minFreq = -1;
    	
    	try {
    		minFreq = FreqReader.probe.readIntFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
    		return minFreq;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return minFreq;
    	}
    }
    
    /**
     * Counts the cpuN directories present; listFiles returns null when the directory cannot be
     * listed, and the resulting exception falls back to one core.
     */
    private int countCpuCores() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuDirFilter());
            return files.length;
        } catch (Exception e) {
        	return 1;
        }
    }
    
    /**
     * Checks run in this order on substrings, so "armeabi-v7a" takes the ARM path; an ABI matching
     * none of the three skips parsing and still returns true.
     */
    private boolean detectCpu() throws FileNotFoundException {
        boolean result = true;
        if (Build.CPU_ABI.contains("armeabi")) {
            result = parseArmCpu();
        } else if (Build.CPU_ABI.contains("x86")) {
            result = parseX86Cpu();
        } else if (Build.CPU_ABI.contains("mips")) {
            result = parseMipsCpu();
        }
        return result;
    }
    
    /**
     * Scans /proc/cpuinfo line by line. findInLine searches only the current line and consumes the
     * label it matches, so nextLine then yields the text after the colon and next() the first
     * token. Integer.decode accepts hex such as "0x41". Any parse exception ends the loop, and
     * fields read before it stay set.
     */
    private boolean parseArmCpu() throws FileNotFoundException {
        Scanner scanner = new Scanner(new FileInputStream("/proc/cpuinfo"));
        
        System.getProperty("line.separator");
        String hardwareString = "";
        // Lower-casing with a fixed Locale keeps the contains checks independent of the device
        // language.
        String hardware = Build.HARDWARE.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
        socFamily = 1;
        
        // Read before parsing because the 0x06f branch compares maxFreq against a threshold.
        minFreq = getMinFreq();
        maxFreq = getMaxFreq();

        try {
            while (scanner.hasNextLine())
            {
            	if(scanner.findInLine("Processor\t:") != null) {
            		cpuName = scanner.nextLine();
            	}
            	if(scanner.findInLine("model name\t:") != null) {
            		cpuName = scanner.nextLine();
            	}
            	if(scanner.findInLine("CPU implementer\t:") != null) {
            		String hexVal = scanner.next();
            		implementer = Integer.decode(hexVal);
            	}
                if(scanner.findInLine("CPU variant\t:") != null) {
                	String hexVar = scanner.next();
            		variant = Integer.decode(hexVar);
            	}
                if(scanner.findInLine("CPU architecture:") != null) {
                	String hexArc = scanner.next();
                	architecture = Integer.decode(hexArc);
            	}
                if(scanner.findInLine("CPU architecture\t:") != null) {
                	String hexArc = scanner.next();
                	architecture = Integer.decode(hexArc);
            	}
                if(scanner.findInLine("CPU part\t:") != null) {
                	String hexPrt = scanner.next();
                	partNumber = Integer.decode(hexPrt);
            	}
                if(scanner.findInLine("CPU revision\t:") != null) {
                	String hexRev = scanner.next();
                	cpuRevision = Integer.decode(hexRev);
            	}
                if(scanner.findInLine("Hardware\t:") != null) {
                	hardwareString = scanner.nextLine();
            	}
                
                // findInLine never crosses a line separator, so this advance is what moves the
                // scan to the next line.
                scanner.nextLine();
            }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        finally {
            // Closing in finally releases the file even when a value fails to decode.
            scanner.close();
        }
        
        // Reset before packing so a refresh does not OR new bits into the previous id.
        cpuId = 0;
        if(implementer >= 0) {
        	cpuId |= (implementer & 0xFF) << 24;
        }
        if(variant >= 0) {
        	cpuId |= (variant & 0xF) << 20;
        }
        if(architecture >= 0) {
        	cpuId |= (architecture & 0xF) << 16;
        }
        if(partNumber >= 0) {
        	cpuId |= (partNumber & 0xFFF) << 4;
        }
        if(cpuRevision >= 0) {
        	cpuId |= (cpuRevision & 0xF);
        }
        
        // Fallback name for implementer codes the switch does not handle.
        socName = cpuName;

        // Detect CPU manufacturer from the implementer code
        switch(implementer) {
        case 0x41: // ARM
        	socName = "ARM";
        	
        	// Builds a name from the part number; unknown parts get lower-case hex, e.g. part
        	// 0xd03 appends " 0xd03".
        	switch(partNumber) {
        	case 0x920:
                socName += " ARM920T";
                break;
        	case 0x926:
                socName += " ARM926EJ";
                break;
        	case 0xB36:
                socName += " ARM1136";
                break;
        	case 0xB56:
                socName += " ARM1156";
                break;
        	case 0xB76:
                socName += " ARM1176";
                break;
        	case 0xC05:
                socName += " Cortex-A5";
                break; 
        	case 0xC07:
                socName += " Cortex-A7";
                break;
			case 0xC08:
			    socName += " Cortex-A8";
			    break;
			case 0xC09:
			    socName += " Cortex-A9";
			    break;
			case 0xC0C:
			    socName += " Cortex-A12";
			    break;
			case 0xC0F:
			    socName += " Cortex-A15";
			    break;
			case 0xC10:
			    socName += " Cortex-R4";
			    break;
			case 0xC11:
			    socName += " Cortex-R5";
			    break;
			case 0xC20:
			    socName += " Cortex-M0";
			    break;
			case 0xC21:
			    socName += " Cortex-M1";
			    break;
			case 0xC23:
			    socName += " Cortex-M3";
			    break;
			case 0xC24:
			    socName += " Cortex-M4";
			    break;
		    default:
			    socName += " 0x" + Integer.toHexString(partNumber);
			    break;	
        	}
        	
        	// Parts listed here raise socFamily from 1 to 4; other parts under this implementer
        	// keep 1.
        	switch(partNumber) {
        	case 0xC05: // Cortex-A5
        	case 0xC07: // Cortex-A7
			case 0xC08: // Cortex-A8
			case 0xC09: // Cortex-A9
			case 0xC0C: // Cortex-A12
			case 0xC0F: // Cortex-A15
			case 0xC10: // Cortex-R4
			case 0xC11: // Cortex-R5
			case 0xC20: // Cortex-M0
			case 0xC21: // Cortex-M1
			case 0xC23: // Cortex-M3
			case 0xC24: // Cortex-M4
				socFamily = 4;
        	}
        	
        	// coreType keeps the generic name built above; later branches replace socName, and
        	// only some of them also replace coreType.
        	coreType = socName; // Temporary
        	
        	// Checks the Build hardware value first; the board, model and cpuinfo Hardware checks
        	// below run afterwards and overwrite socName when they match.
        	if(hardware.contains("smdkc210") || hardware.contains("smdk4210"))
        	{
        		socName = "Samsung Exynos 4210";
        		processNm = 45;
        		socFamily = 6;
        	}
        	else if (hardware.contains("smdk4x12")) {
        		// Relies on coreCount having been set by countCpuCores before detectCpu; with a
        		// count other than 4 or 2, socName keeps the generic name.
        		if(coreCount == 4) {
        			socName = "Samsung Exynos 4412";
        		} else if(coreCount == 2) {
        			socName = "Samsung Exynos 4212";
        		}
        		socFamily = 6;
        		processNm = 32;
        	}
        	else if (hardware.contains("universal5410")) {
        		// Provide info about big.LITTLE cores
        		socName = "Samsung Exynos Octa 5410";
        		coreType = "ARM Cortex-A15 + ARM Cortex-A7";
        		clusterCount = 4;
        		socFamily = 6;
        		processNm = 28;
        	}
        	else if (hardware.contains("sun4i")) {
        		socName = "Allwinner A10";
        		processNm = 55;
        	}
        	else if (hardware.contains("sun5i")) {
        		socName = "Allwinner A13";
        		processNm = 45;
        	}
        	else if (hardware.contains("sun7i")) {
        		socName = "Allwinner A20";
        	}
        	else if (hardware.contains("sun6i")) { 
        		socName = "Allwinner A31";
        		processNm = 40;
        	}
        	
        	// Board matches override any hardware match above.
        	if (board.contains("herring") || board.contains("aries"))
        	{
        		socName = "Samsung Exynos 3110";
        		socFamily = 6;
        		processNm = 45;
        	}
        	else if(board.contains("tuna"))
        	{
        		socName = "TI OMAP 4460";
        		socFamily = 7;
        		processNm = 45;
        	}
        	else if(board.contains("manta"))
        	{
        		socName = "Samsung Exynos 5250";
        		socFamily = 6;
        		processNm = 32;
        	}
        	else if(board.contains("piranha") || model.contains("gt-i9100g") || model.contains("xt910"))
        	{
        		socName = "TI OMAP 4430";
        		socFamily = 7;
        		processNm = 45;
        	}
        	else if(board.contains("capri"))
        	{
        		socName = "Broadcom BCM28155";
        		processNm = 40;
        	}
        	else if(board.contains("rhea"))
        	{
        		socName = "Broadcom BCM21654/G";
        		processNm = 40;
        	}
        	else if(board.contains("smdk4x12"))
        	{
        		if(coreCount == 4) {
        			socName = "Samsung Exynos 4412";
        		} else if(coreCount == 2) {
        			socName = "Samsung Exynos 4212";
        		}
        		socFamily = 6;
        		processNm = 32;
        	}
        	else if(board.contains("montblanc"))
        	{
        		socName = "STE NovaThor U8500";
        		socFamily = 8;
        		processNm = 45;
        	}
        	
        	// Model matches run last among the Build checks, so they win over board matches.
        	if(model.contains("gt-i9100g") || model.contains("xt910"))
        	{
        		socName = "TI OMAP 4430";
        		socFamily = 7;
        		processNm = 45;
        	}
        	else if(model.contains("gt-i8190l"))
        	{
        		socName = "STE NovaThor U8420";
        		socFamily = 8;
        		processNm = 45;
        	}
        	else if(model.contains("gt-i8190") || model.contains("gt-i9070p") || model.contains("st25i"))
        	{
        		socName = "STE NovaThor U8500";
        		socFamily = 8;
        		processNm = 45;
        	}
        	
        	// Uses the text of the cpuinfo Hardware line, lower-cased only for this test.
        	if(hardwareString.toLowerCase(Locale.ENGLISH).contains("universal5410")) {
        		socName = "Samsung Exynos Octa 5410";
        		coreType = "ARM Cortex-A15 + ARM Cortex-A7";
        		clusterCount = 4;
        		socFamily = 6;
        		processNm = 28;
        	}
        	
            if (vendorId.contains("NVIDIA Corporation"))
    		{
            	socName = hardwareModel; // Temporary
            	socFamily = 9;
            	
            	// matches needs the whole string to equal the pattern, unlike the substring tests
            	// with contains below.
            	if(hardwareModel.matches("NVIDIA Tegra"))
            	{
            		socName = "NVIDIA Tegra 2";
            	}
            	else if(hardwareModel.matches("NVIDIA Tegra 2"))
            	{
            		socName = "NVIDIA Tegra 2";
            	}
            	if(hardwareModel.contains("Tegra 3"))
            	{
            		clusterCount = 1; // NVIDIA 4-PLUS-1 Technology, 1 additional low-power core
            		processNm = 40;
            		socFamily = 10;
            	}
            	else if(hardwareModel.contains("Tegra 4"))
            	{
            		if(partNumber == 0xC0F) {
            			clusterCount = 1;
            		}
            		processNm = 28;
            	}
    		}
        	else if (vendorId.contains("Hisilicon")) {
        		if(partNumber == 0xC09) {
            		socName = "HiSilicon K3V2";
            	} else if(partNumber == 0xC0F) {
            		socName = "HiSilicon K3V3";
            	}
        	}
			// Ends implementer 0x41; the other implementer codes only add the part number in hex.
			break;
        case 0x4D: // Motorola
        	socName = "Motorola";
        	socName += " 0x" + Integer.toHexString(partNumber);
        	break;
        case 0x51: // Qualcomm
        	// Part numbers not listed leave socName as cpuName, but the board and Hardware checks
        	// below still apply.
        	switch(partNumber) {
        	case 0x00f: // Scorpion
        		coreType = "Scorpion";
        		socFamily = 5;
        		socName = "Qualcomm Snapdragon S1";
        		break;
        	case 0x02d: // Scorpion
        		coreType = "Scorpion";
        		socFamily = 5;
        		
        		if(hardwareModel.contains("205")) {
        			socName = "Qualcomm Snapdragon S2";
        			processNm = 45;
        		} else if(hardwareModel.contains("220")) {
        			socName = "Qualcomm Snapdragon S3";
        			processNm = 45;
        		}
        		
        		break;
        	case 0x04d: // Krait
        		coreType = "Krait";
        		socName = "Qualcomm Snapdragon S4";
        		socFamily = 5;
        		
        		if(hardwareModel.contains("203")) {
        			processNm = 45;
        		} else if(hardwareModel.contains("225") || hardwareModel.contains("305") || hardwareModel.contains("320")) {
        			processNm = 28;
        		}
        		
        		break;
        	case 0x06f: // Krait
        		socName = "Qualcomm Snapdragon";
        		coreType = "Krait";
        		processNm = 28;
        		socFamily = 5;
        		
        		if(hardwareModel.contains("330")) {
        			socName = "Qualcomm Snapdragon 800";
        			coreType = "Krait 400";
        		} else if(hardwareModel.contains("320")) {
        			// maxFreq is in kHz, so 1650000 is 1.65 GHz; e.g. 1512000 takes the first
        			// name, and 1890000 takes the second name and the other core type.
        			if(maxFreq <= 1650000) {
        				socName = "Qualcomm Snapdragon S4 Pro";
        			} else {
        				socName = "Qualcomm Snapdragon 600";
        				coreType = "Krait 300";
        			}
        		} else if(hardwareModel.contains("305")) {
        			socName = "Qualcomm Snapdragon 400";
        			if(maxFreq <= 1650000) {
        				coreType = "Krait 200";
        			} else {
        				coreType = "Krait 300";
        			}
        		} else if(hardwareModel.contains("203")) {
        			socName = "Qualcomm Snapdragon 200";
        			processNm = 45;
        		}
        		break;
        	}
        	
        	// Board checks run after the part switch and override its socName and coreType.
        	if(board.contains("mako")) {
        		socName = "Qualcomm Snapdragon S4 Pro";
        		coreType = "Krait";
        	} else if(board.contains("mahimahi")) {
        		platform = "QSD 8250";
        	}
        	
        	// Lower-cased only for matching; platform keeps the Hardware text as read, after the
        	// colon.
        	String hardwareStr = hardwareString.toLowerCase(Locale.ENGLISH);
        	if (hardwareStr.contains("qualcomm") || hardwareStr.contains("qct") || hardwareStr.contains("msm"))
        	{
        		platform = hardwareString;
        		
        		if(hardwareStr.contains("apq8064")) {
        			socName = "Qualcomm Snapdragon S4 Pro";
        			coreType = "Krait";
        			platform = "APQ8064";
        		}
        	}
        	
        	break;
        case 0x56: // Marvell
        	socName = "Marvell";
        	socName += " 0x" + Integer.toHexString(partNumber);
        	break;
        case 0x69: // Intel
        	socName = "Intel";
        	socName += " 0x" + Integer.toHexString(partNumber);
        	break;
        case 0x44: // Digital equipment
        	socName = "Digital";
        	socName += " 0x" + Integer.toHexString(partNumber);
        	break;
        }
        
        // Needs both values; e.g. variant 2 and revision 1 give "r2p1", printed in decimal.
        if(variant != -1 && cpuRevision != -1) {
        	revisionString = "r" + variant + "p" + cpuRevision;
        }

        return true;
    }
    
    /**
     * Reads each cpuinfo line whole; the text after ": " on a "cpu model" line becomes socName and
     * on a "processor" line becomes cpuName. Later lines overwrite earlier ones. A matching line
     * without ": " throws, and the empty catch stops the scan quietly. Only maxFreq is read here.
     */
    private boolean parseMipsCpu() throws FileNotFoundException {
        Scanner scanner = new Scanner(new FileInputStream("/proc/cpuinfo"));
        System.getProperty("line.separator");

        try {
            socFamily = 2;
            maxFreq = getMaxFreq();
        	
            while (scanner.hasNextLine()) {
                String info = scanner.nextLine();
                if(info.contains("cpu model"))
                {
                	socName = info;
                	socName = socName.split(": ")[1];
                }
                if(info.contains("processor"))
                {
                	cpuName = info;
                	cpuName = cpuName.split(": ")[1];
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            scanner.close();
        }

        coreType = "MIPS";
        // platform is taken from cpuName unless that value is exactly "0".
        if (!cpuName.equals("0")) {
            platform = cpuName;
        }
        
        return true;
    }
    
    /**
     * Takes the text after "model name\t:" as cpuName. It has no catch, so a scanner exception
     * passes through finally to initCpuInfo.
     */
    private boolean parseX86Cpu() throws FileNotFoundException {
        Scanner scanner = new Scanner(new FileInputStream("/proc/cpuinfo"));
        System.getProperty("line.separator");

        try {
            socFamily = 3;
            maxFreq = getMaxFreq();
        	
            while (scanner.hasNextLine()) {
            	if(scanner.findInLine("model name\t:") != null) {
            		cpuName = scanner.nextLine();
            	}
            	
                scanner.nextLine();
            }
        }
        finally {
            scanner.close();
        }
        
        socName = cpuName;
        // Drops the clock suffix, e.g. " Model X @ 1.60GHz" becomes " Model X"; without " @ " the
        // whole name is kept.
        socName = socName.split(" @ ")[0];
        coreType = "x86";
        
        return true;
    }
    
    /**
     * Order matters: coreCount must be set before detectCpu, because the ARM parser compares it.
     * coreFreqs gets a fresh zeroed array of coreCount entries, which this class does not fill. A
     * missing /proc/cpuinfo is caught here and leaves the parsed fields as they were.
     */
    public void initCpuInfo() {
    	coreCount = countCpuCores();
        coreFreqs = new int[coreCount];
        
        // When monitoring is off, any monitor from an earlier run is kept, not cleared.
        if(FreqReader.monitorEnabled) {
            monitor = new CpuMonitor();
        }
        
        try {
			detectCpu();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Reruns full detection, allocating a new frequency array and, if enabled, a new monitor.
     */
    public void refresh() {
    	initCpuInfo();
    }
}
