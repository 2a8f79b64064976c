package qualeren.sharep.whitelist;

import java.io.File;

import qualeren.sharep.download.FileDownloadTask;

class WhitelistFileCallback implements FileDownloadTask.DownloadCallback {
	final WhitelistFetcher owner;

	WhitelistFileCallback(WhitelistFetcher fetcher) {
		this.owner = fetcher;
	}

	@Override
	public void onDownloadComplete(int resultCode) {
		String tempPath = owner.toLocalPath(".tmp.json");
		String targetPath = owner.toLocalPath(".json");
		File tempFile = new File(tempPath);
		File targetFile = new File(targetPath);
		switch (resultCode) {
		case 1:
			if (owner.hasWhitelist(tempPath)) {
				tempFile.renameTo(targetFile);
				break;
			}
			// The file was no good, bin it.
			// no break statement
		case -1:
		case -2:
			// On failure, clean up the temp file.
			tempFile.delete();
			break;
		}
	}
}
