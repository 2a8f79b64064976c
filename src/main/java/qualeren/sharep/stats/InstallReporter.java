package qualeren.sharep.stats;

import android.content.Context;
import android.util.Log;

/**
 * Records the install's game id and channel; the SDK's report server is not reachable, so they
 * are logged.
 */
public class InstallReporter {

	public void report(Context context, String gameId, String channelId) {
		Log.d("InstallReporter", "gameid=" + gameId + " channel=" + channelId);
	}
}
