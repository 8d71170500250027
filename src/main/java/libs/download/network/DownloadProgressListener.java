/*
 * Single-method callback contract through which an implementer receives a download size as an int.
 */
package libs.download.network;

public interface DownloadProgressListener {
    
    public void onDownloadSize(int size);

    
}
