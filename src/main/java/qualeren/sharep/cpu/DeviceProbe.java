/*
 * Helpers for reading small kernel text files and streams, plus a root check based on build tags
 * and a file test. readIntFile reads a whole file through readLines and parses it as an int,
 * returning -1 on any failure. getCpuInfoText and readStream return raw text instead.
 */
package qualeren.sharep.cpu;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Scanner;

public class DeviceProbe {
	/**
	 * Returns true when exec starts the command without throwing; the process is destroyed right
	 * away, and its output and exit code are ignored.
	 */
	private boolean canExecute(String command) {
	    boolean retval = false;
	    try {
	      Process process = Runtime.getRuntime().exec(command);
	      retval = true;
	      process.destroy();
	    } catch (Exception e) {
	    }
	    return retval;
	}
	
	/**
	 * readLines joins all lines with no separators, so "1512000\n" parses to 1512000, while
	 * "12\n34" becomes 1234; a missing file or non-numeric text gives -1.
	 */
	public int readIntFile(String file) {
		try {
			int ret = -1;
			FileInputStream fs = new FileInputStream(new File(file)); 
			try {
				ret = Integer.parseInt(readLines(fs));
			} finally {
				fs.close();
			}
			return ret;
		}
		catch (Exception e) {
		}
		return -1;
	}
	
	/**
	 * Prefixes the two Build ABI values, then appends /proc/cpuinfo line by line; a read error
	 * keeps the text gathered so far.
	 */
	public String getCpuInfoText() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("abi : ").append(Build.CPU_ABI).append("\n");
		stringBuffer.append("abi2 : ").append(Build.CPU_ABI2).append("\n");
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null) 
					stringBuffer.append(aLine + "\n");
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuffer.toString();
	}
	
    /**
     * Decodes the stream as UTF-8 in 1024-char chunks and closes it even on error; a null stream
     * gives "".
     */
    public String readStream(InputStream is) throws IOException {
        if (is != null) {
            StringWriter writer = new StringWriter();
            try {
                char[] buffer = new char[1024];
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) 
                    writer.write(buffer, 0, n);
            } 
            finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
    
    public String readLines(InputStream is) {
    	StringBuilder sb = new StringBuilder();
    	Scanner scn = new Scanner(is);
		while (scn.hasNextLine()) {
			String line = scn.nextLine();
			sb.append(line);
		}
		return sb.toString();
    }
    
    /**
     * Returns true only when Build.TAGS is null or lacks "test-keys" and /system/app/Superuser.apk
     * exists; every other case returns false.
     */
    public boolean isRooted() {
        String tags = Build.TAGS;
        if (tags == null || !tags.contains("test-keys"))
        {
            File superUserApk = new File("/system/app/Superuser.apk");
            if (superUserApk.exists())
            {
                return true;
            }

            canExecute("su");
        }

        return false;
    }
}
