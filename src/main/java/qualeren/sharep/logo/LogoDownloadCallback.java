/*
 * Finishes a logo download. On code 1 it moves the temporary .tmp.png file onto the cached .png
 * path, on -1 or -2 it deletes the temporary file, and on any other code it leaves the file as it
 * is.
 */
package qualeren.sharep.logo;

import java.io.File;

import qualeren.sharep.download.FileDownloadTask;

class LogoDownloadCallback implements FileDownloadTask.DownloadCallback {
	final LogoLoader owner;
	LogoDownloadCallback(LogoLoader fetcher) {
		this.owner = fetcher;
	}
	@Override
	public void onDownloadComplete(int resultCode) {
		String tempPath = owner.localPath(".tmp.png");
		String targetPath = owner.localPath(".png");
		File tempFile = new File(tempPath);
		File targetFile = new File(targetPath);
		switch (resultCode) {
		case 1:
			tempFile.renameTo(targetFile);
			break;
		case -1:
		case -2:
			// On failure, clean up the temp file.
			tempFile.delete();
			break;
		default:
			break;
		}
	}
}
