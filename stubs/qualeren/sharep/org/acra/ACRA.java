// Stand-in for the crash reporter ACRA bundled under a renamed package: no reports are sent.
package qualeren.sharep.org.acra;

import android.app.Application;

import qualeren.sharep.config.AcraConfig;

public class ACRA {
    public static void init(Application app, AcraConfig config) {
    }
}
