/*
 * One checked update manifest: the offered version, the lowest Android API it runs on, and the
 * download link with its SHA-256 and size in bytes.
 */
package app.quiz;

public final class UpdateInfo {
    public final int versionCode, minSdk;
    public final String versionName, downloadUrl, sha256;
    public final long size;

    public UpdateInfo(int versionCode, int minSdk, String versionName, String downloadUrl, String sha256, long size) {
        this.versionCode = versionCode;
        this.minSdk = minSdk;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.size = size;
    }
}
