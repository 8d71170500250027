/*
 * Single-method callback contract, declared separately in package network, that receives a
 * download size as an int.
 */
package network;

public interface DownloadProgressListener {
    
    public void onDownloadSize(int size);

    
}
